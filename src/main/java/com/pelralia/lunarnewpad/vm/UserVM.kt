/*
 * Each call is launched in viewModelScope and posts one Result; when two calls are in flight, only
 * the later answer stays in the LiveData.
 */
package com.pelralia.lunarnewpad.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.pelralia.lunarnewpad.net.Net
import com.cj.base.base.CBaseViewModel
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.launch

/** Log in and change password through the server; each answer arrives in [resultLiveData]. */
class UserVM : CBaseViewModel() {

    val resultLiveData = MutableLiveData<Result<Any?>>()

    fun login(userName: String, password: String) = call {
        val vo = Net.api().login(mapOf("userName" to userName, "password" to password)).result()
        Hawk.put(Net.KEY_TOKEN, vo.token)
        // Falls back to the typed name when the server sends none.
        Hawk.put(MainVM.KEY_USER_NAME, vo.userName ?: userName)
    }

    fun changePwd(oldPassword: String, newPassword: String) = call {
        Net.api().changePwd(mapOf("oldPassword" to oldPassword, "newPassword" to newPassword)).result()
    }

    private fun call(block: suspend () -> Any?) {
        // runCatching turns a ServerException or a network error into a failure Result;
        // viewModelScope runs on the main thread, so setting value directly is allowed.
        viewModelScope.launch { resultLiveData.value = runCatching { block() } }
    }
}
