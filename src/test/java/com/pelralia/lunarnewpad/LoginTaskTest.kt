/*
 * Checks login and the task screen against the server data. It covers the no-task state before and
 * after a failed or empty fetch, a refused password, the grid after login, and which tasks open
 * the check screen with which extras.
 */
package com.pelralia.lunarnewpad

import android.view.View
import com.pelralia.lunarnewpad.buz.serial.HiroSerialManager
import com.pelralia.lunarnewpad.ui.DtuActivity
import com.pelralia.lunarnewpad.ui.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginTaskTest : AppTest() {

    @Test
    fun mainActivityStartsInTheNoTaskStateAndKeepsItWhenTheFetchFails() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The no-task views show before any answer arrives.
        assertEquals(View.VISIBLE, main.iv_notask_main.visibility)
        assertEquals(View.VISIBLE, main.tv_notask_main.visibility)
        assertEquals(View.GONE, main.rcv_main.visibility)
        // not logged in: the server refuses the fetch
        waitFor("tasks") { main.vm.taskGetActionLiveData.value != null }
        // Without a token the server refuses the fetch, and the failure leaves the no-task state
        // in place.
        assertFalse(main.vm.taskGetActionLiveData.value!!)
        assertEquals(View.VISIBLE, main.tv_notask_main.visibility)
    }

    @Test
    fun loginShowsTheServersTasks() {
        val login = login()
        // A successful login starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val main = openMain()
        // The server data holds three tasks.
        assertEquals(3, main.rcv_main.adapter!!.itemCount)
        assertEquals("智能工装检测-甲线", main.tv_title_main.text.toString())
        // The user name comes from what login saved in Hawk.
        assertEquals("admin", main.tv_name_title.text.toString())
        assertEquals(View.VISIBLE, main.rcv_main.visibility)
        assertEquals(View.GONE, main.iv_notask_main.visibility)
        // the first task's dtuType 2 opens the Hiro ports at 115200
        assertEquals(115200, HiroSerialManager.getHiroSerials()[0]!!.serial.baudRate)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val login = login(password = "bad")
        // A refused login keeps the form open, starts nothing and toasts the server's message.
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyTaskListShowsTheNoTaskState() {
        // Written before login so the first fetch gets an empty list.
        File(data, "tasks.json").writeText("[]")
        login()
        val main = openMain()
        // An empty list still counts as a successful fetch, yet the no-task state stays.
        assertTrue(main.vm.taskGetActionLiveData.value!!)
        assertEquals(View.VISIBLE, main.tv_notask_main.visibility)
        assertEquals(View.GONE, main.rcv_main.visibility)
    }

    @Test
    fun tapOpensDtuActivityForCheckTypeZeroOnly() {
        login()
        val main = openMain()
        // Task 0 opens DtuActivity with all three extras set.
        val intent = tapTask(main, 0)!!
        assertEquals(DtuActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra(DtuActivity.EXTRA_DTU_TYPE, -1))
        assertTrue(intent.getBooleanExtra(DtuActivity.EXTRA_NEED_MAJOR_MINOR, false))
        assertEquals("T001", intent.getStringExtra(DtuActivity.EXTRA_TASK_ID))
        val other = tapTask(main, 1)!!
        assertEquals(1, other.getIntExtra(DtuActivity.EXTRA_DTU_TYPE, -1))
        // Task 1 opens through the form of open that sets no task id.
        assertFalse(other.hasExtra(DtuActivity.EXTRA_TASK_ID))
        // Tapping task 2 starts nothing.
        assertNull(tapTask(main, 2))
    }
}
