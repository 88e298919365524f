/*
 * Robolectric tests that open the main page's person menu after a login and check what each entry
 * leaves behind: the activity it starts, the values kept in Hawk, the latest toast and whether the
 * page it opens finishes. loggedInMain empties the queue of started activities, so the next
 * nextStartedActivity seen is the one the menu entry started. The password test needs the server
 * to keep its state between calls, because a later login must fail with the old password and pass
 * with the new one.
 */
package com.pelralia.lunarnewpad

import android.app.AlertDialog
import com.pelralia.lunarnewpad.app.LoginController
import com.pelralia.lunarnewpad.ui.ChangePwdActivity
import com.pelralia.lunarnewpad.ui.LoginActivity
import com.pelralia.lunarnewpad.ui.MacSetActivity
import com.pelralia.lunarnewpad.ui.MainActivity
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_change_pwd.*
import kotlinx.android.synthetic.main.activity_mac_set.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PersonMenuTest : AppTest() {

    private fun loggedInMain(): MainActivity {
        login()
        // nextStartedActivity removes one intent from the queue on each call, so looping until it
        // gives null empties the queue.
        return openMain().also { while (shadowOf(it).nextStartedActivity != null) Unit }
    }

    @Test
    fun logoutReturnsToLoginAndForgetsIt() {
        val main = loggedInMain()
        menu(main, 1)
        tapDialogRow(0)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(LoginController.toLoginLiveData.value!!)
        assertNull(Hawk.get<String>("token"))
        // Logging out must also clear the name that the main view model reports, not only the
        // stored token.
        assertEquals("", main.vm.getUserName())
    }

    private fun changePassword(main: MainActivity, old: String, new: String): ChangePwdActivity {
        menu(main, 0)
        // The intent the menu started is passed to buildActivity so the page gets the same extras
        // as in the app, and setup() takes it through create, start and resume.
        val page = Robolectric.buildActivity(ChangePwdActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        page.et_old_pwd.setText(old)
        page.et_new_pwd.setText(new)
        page.btn_submit_pwd.performClick()
        // The server's answer arrives later, so the method waits until resultLiveData holds a
        // value before callers check isFinishing or the toast.
        waitFor("password answer") { page.vm.resultLiveData.value != null }
        return page
    }

    @Test
    fun passwordChangeTakesTheOldOneThroughTheServer() {
        val main = loggedInMain()
        val refused = changePassword(main, "wrong", "654321")
        // A refused change keeps the page open and shows the server's message instead.
        assertFalse(refused.isFinishing)
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast())
        assertTrue(changePassword(main, "123456", "654321").isFinishing)
        // The page finishing alone does not prove the change, so both passwords are tried at
        // login: the old one must now fail and the new one must pass.
        assertFalse(login(password = "123456").isFinishing)
        assertTrue(login(password = "654321").isFinishing)
    }

    @Test
    fun savedMacIsWhatSendMacReads() {
        val main = loggedInMain()
        menu(main, 2)
        val page = Robolectric.buildActivity(MacSetActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        page.et_mac.setText("AA:BB:CC:DD:EE:FF")
        page.btn_save_mac.performClick()
        // The MAC is stored under "send_mac" exactly as it was typed.
        assertEquals("AA:BB:CC:DD:EE:FF", Hawk.get<String>("send_mac"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun protocolEntriesStoreTheirType() {
        val main = loggedInMain()
        // Each pair is a dialog row and the type it must store: row 7 stores 101 and row 1 stores
        // 1. Because row 7 and type 101 differ, storing the row instead of the type would fail.
        for ((entry, type) in listOf(7 to 101, 1 to 1)) {
            menu(main, 4)
            val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
            shadowOf(dialog).clickOnItem(entry)
            assertEquals(type, Hawk.get<Int>("set_smart_type"))
        }
    }
}
