/*
 * Fetches the task list for the main screen and reads or clears the login kept in Hawk. getTask
 * sets taskGetVo first and only then signals, so an observer that sees true can read the list.
 */
package com.pelralia.lunarnewpad.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.pelralia.lunarnewpad.bean.TaskVo
import com.pelralia.lunarnewpad.net.Net
import com.cj.base.base.CBaseViewModel
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger
import kotlinx.coroutines.launch

class MainVM : CBaseViewModel() {

    /** true when a fetch of the tasks has put them in [taskGetVo], false when it failed. */
    val taskGetActionLiveData = MutableLiveData<Boolean>()
    var taskGetVo: List<TaskVo>? = null

    fun getTask() {
        viewModelScope.launch {
            try {
                taskGetVo = Net.api().getTasks().result()
                taskGetActionLiveData.value = true
            } catch (e: Exception) {
                Logger.e(e, "getTask")
                // A failed fetch leaves any earlier list in taskGetVo.
                taskGetActionLiveData.value = false
            }
        }
    }

    fun getUserName(): String = Hawk.get(KEY_USER_NAME, "")

    fun loginout() {
        // Net's interceptor reads the token on each call, so later calls go out without the header
        // straight away.
        Hawk.delete(Net.KEY_TOKEN)
        Hawk.delete(KEY_USER_NAME)
    }

    companion object {
        const val KEY_USER_NAME = "user_name"
    }
}
