// Stand-in for the maker's base library (com.cj.base), which no registry serves: only what this app calls.
package com.cj.base.utils.download

import androidx.lifecycle.Observer

/** A value that is handed to an observer once. */
open class Event<out T>(private val content: T) {
    private var handled = false

    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(value: Event<T>) {
        value.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}

class AppInfo(val versionCode: Int, val versionName: String?, val downloadUrl: String)

sealed class AppInfoResultEvent
class AppInfoResultHaveUpdateVersionEvent(val appInfo: AppInfo) : AppInfoResultEvent()
object AppInfoResultNewestVersionEvent : AppInfoResultEvent()
object AppInfoResultJumpToLoginEvent : AppInfoResultEvent()
