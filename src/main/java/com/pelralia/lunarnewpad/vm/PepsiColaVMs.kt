/*
 * Builds PepsiColaVM's per-board state, four of each: message and status LiveData, main-looper
 * handlers and serial receivers. Also provides the coroutine exception handlers and the Dagger
 * component that fills the ViewModel's injected fields. The server-call handlers turn an error
 * into a failed message and a failed status for that board; the sendToUI handlers only log.
 */
package com.pelralia.lunarnewpad.vm

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.pelralia.lunarnewpad.app.App
import com.pelralia.lunarnewpad.bean.CmdBean
import com.cj.androidseriallibrary.Serial
import com.orhanobut.logger.Logger
import dagger.BindsInstance
import dagger.Component
import kotlinx.coroutines.CoroutineExceptionHandler

/** Fills PepsiColaVM's @Inject fields. */
@Component
interface VmaComponent {
    fun bind(vm: PepsiColaVM)

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): VmaComponent
    }
}

/**
 * Builds a new component on each call.
 */
fun getVmaComponent(): VmaComponent = DaggerVmaComponent.factory().create(App.instance)

/** Receiver i hands what board i sends to vm.parse. */
fun createReceivers(vm: PepsiColaVM) = Array(4) { i -> Serial.SerialReceiver { data, serial -> vm.parse(data, serial, i) } }

fun createMsgBeans() = Array(4) { MutableLiveData<CmdBean>() }

/** Each board's status: -1 started, 0 failed, 1 passed, 2 testing. */
fun createStatusBeans() = Array(4) { MutableLiveData<Int>() }

/**
 * These handlers use the main looper, so work posted to them, delayed or not, runs on the UI
 * thread.
 */
fun createHandlers() = Array(4) { Handler(Looper.getMainLooper()) }

fun sendToUICmdBlock(vm: PepsiColaVM, pos: Int, cmdBean: CmdBean) {
    // This is LiveData.setValue, so callers must be on the main thread.
    vm.msgBeans[pos].value = cmdBean
}

fun sendToUIStatusBlock(vm: PepsiColaVM, pos: Int, status: Int) {
    vm.statusBeans[pos].value = status
}

/** A failed server call for board pos: its message, and the board failed. */
private fun serverFailedHandler(vm: PepsiColaVM, pos: Int) = CoroutineExceptionHandler { _, e ->
    Logger.e(e, "board $pos")
    // For example, an error message "timeout" gives STR_REPORT_FAILED followed by ":timeout", and
    // a null message gives the bare text; type 0 marks the message as failed.
    sendToUICmdBlock(vm, pos, CmdBean(vm.STR_REPORT_FAILED + (e.message?.let { ":$it" } ?: ""), 0))
    sendToUIStatusBlock(vm, pos, 0)
}

/**
 * key is not used; all three server handlers build the same handler that fails the board.
 */
fun reportToServerExceptionHandler(key: CoroutineExceptionHandler.Key, vm: PepsiColaVM, pos: Int) = serverFailedHandler(vm, pos)

fun getMajorMinorExceptionHandler(key: CoroutineExceptionHandler.Key, vm: PepsiColaVM, pos: Int) = serverFailedHandler(vm, pos)

fun compareMajorMinorExceptionHandler(key: CoroutineExceptionHandler.Key, vm: PepsiColaVM, pos: Int) = serverFailedHandler(vm, pos)

/**
 * One shared handler serves both sendToUI kinds.
 */
private val logHandler = CoroutineExceptionHandler { _, e -> Logger.e(e, "sendToUI") }

fun sendToUICmdHandler(key: CoroutineExceptionHandler.Key) = logHandler

fun sendToUIParamHandler(key: CoroutineExceptionHandler.Key) = logHandler
