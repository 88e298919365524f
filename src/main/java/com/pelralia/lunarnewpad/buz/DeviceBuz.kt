package com.pelralia.lunarnewpad.buz

import com.pelralia.lunarnewpad.bean.DtuResultUpParam
import com.pelralia.lunarnewpad.net.Net
import javax.inject.Inject

class DeviceBuz @Inject constructor() {

    suspend fun reportDtuResult(param: DtuResultUpParam) = Net.api().reportDtuResult(param).result()

    /** The UID and Major/Minor that the server allots to the next board of the task. */
    suspend fun getMajorMinor(taskId: String?) = Net.api().getMajorMinor(taskId).result()

    /** Binds an allotted UID to the board's MAC at the server. */
    suspend fun submitMajorMinor(mac: String, uid: String?, taskId: String?) {
        Net.api().submitMajorMinor(mapOf("mac" to mac, "uid" to uid, "taskId" to taskId)).result()
    }
}
