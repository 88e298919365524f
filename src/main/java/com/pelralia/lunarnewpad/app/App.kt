/*
 * Sets up the process once: keeps the Application for global access, starts Hawk storage and
 * logging, and gives the download helper functions for the server and the token.
 */
package com.pelralia.lunarnewpad.app

import android.app.Application
import android.provider.Settings
import com.pelralia.lunarnewpad.net.Net
import com.cj.base.utils.download.DownloadViewModel
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Must run before any Hawk read, including the token lambda below and Net's interceptor.
        Hawk.init(this).build()
        Logger.clearLogAdapters()
        Logger.addLogAdapter(AndroidLogAdapter())
        // These are lambdas, so each download reads the current server URL and token, not values
        // fixed at startup.
        DownloadViewModel.serverUrl = { Net.baseUrl() }
        DownloadViewModel.token = { Hawk.get<String>(Net.KEY_TOKEN) }
    }

    companion object {
        lateinit var instance: App
            private set
    }
}

/** This pad's own identifier, sent with each DTU report. */
fun getPadCode(): String = Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
