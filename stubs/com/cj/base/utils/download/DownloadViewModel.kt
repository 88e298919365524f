// Stand-in for the maker's update library (com.cj.base.utils.download), which no registry serves: only what this
// app calls. It asks the app's server (serverUrl, with the login's token) for the newest version and downloads it.
package com.cj.base.utils.download

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cj.base.utils.logD
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

class DownloadViewModel : ViewModel() {

    companion object {
        /** The server's base address, ending in '/'; set by the app. */
        var serverUrl: () -> String = { "" }
        /** The login's token, sent as header "token"; set by the app. */
        var token: () -> String? = { null }
        private const val CODE_NOT_LOGGED_IN = 401
    }

    private class AppInfoResp(val code: Int, val msg: String?, val data: AppInfo?)

    private val client = OkHttpClient()

    val appInfoResultEventLiveData = MutableLiveData<Event<AppInfoResultEvent>>()
    val toastErrorLiveData = MutableLiveData<Event<Throwable>>()
    val progressLiveData = MutableLiveData<Int>()
    val finishEventLiveData = MutableLiveData<Event<File>>()

    fun getAppInfo(context: Context) {
        val localVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        viewModelScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    call(serverUrl() + "app/info").use { Gson().fromJson(it.body()!!.string(), AppInfoResp::class.java) }
                }
                val appInfo = resp.data
                val event = when {
                    resp.code == CODE_NOT_LOGGED_IN -> AppInfoResultJumpToLoginEvent
                    resp.code != 0 || appInfo == null -> throw IOException(resp.msg)
                    appInfo.versionCode > localVersionCode -> AppInfoResultHaveUpdateVersionEvent(appInfo)
                    else -> AppInfoResultNewestVersionEvent
                }
                appInfoResultEventLiveData.value = Event(event)
            } catch (e: Exception) {
                toastErrorLiveData.value = Event(e)
            }
        }
    }

    fun getLocalVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun getFile(context: Context) = File(context.getExternalFilesDir(null) ?: context.filesDir, "update.apk")

    /** Downloads [url] to [getFile], posting the percentage done, then the finish event. */
    fun downloadApk(context: Context, url: String, versionCode: Int) {
        "download $url versionCode $versionCode".logD()
        val file = getFile(context)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    call(url).use { resp ->
                        val body = resp.body()!!
                        val total = body.contentLength()
                        var done = 0L
                        val buffer = ByteArray(8192)
                        body.byteStream().use { input ->
                            file.outputStream().use { output ->
                                while (true) {
                                    val n = input.read(buffer)
                                    if (n < 0) break
                                    output.write(buffer, 0, n)
                                    done += n
                                    if (total > 0) progressLiveData.postValue((done * 100 / total).toInt())
                                }
                            }
                        }
                    }
                }
                finishEventLiveData.value = Event(file)
            } catch (e: Exception) {
                toastErrorLiveData.value = Event(e)
            }
        }
    }

    private fun call(url: String): Response {
        val request = Request.Builder().url(url)
        token()?.let { request.header("token", it) }
        val resp = client.newCall(request.build()).execute()
        if (!resp.isSuccessful) {
            resp.close()
            throw IOException("HTTP " + resp.code())
        }
        return resp
    }
}

/** Starts the system installer for [file]. */
fun installNormal(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    context.startActivity(Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
}
