package com.pelralia.lunarnewpad

import android.app.Dialog
import android.os.Looper
import android.view.ViewGroup
import com.pelralia.lunarnewpad.ui.DtuActivity
import com.pelralia.lunarnewpad.ui.LoginActivity
import com.pelralia.lunarnewpad.ui.MainActivity
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Runs the app against the backend stand-in (stubs/server), started once on a free port of this machine, its data
 *  laid anew from stubs/server/data before each test. */
abstract class AppTest {

    companion object {
        val data: File by lazy { File(System.getProperty("java.io.tmpdir"), "lunarnewpad-backend-" + ProcessHandle.current().pid()) }

        private fun startServer() {
            if (System.getProperty("server.url") != null) return
            data.mkdirs()
            val server = ProcessBuilder("python3", "../stubs/server/backend.py", "--port", "0", "--data", data.path)
                .redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            val port = server.inputStream.bufferedReader().readLine().substringAfter("listening on ")
            System.setProperty("server.url", "http://127.0.0.1:$port/")
        }
    }

    @Before
    fun resetServer() {
        data.deleteRecursively()
        File("../stubs/server/data").copyRecursively(data)
        startServer()
    }

    /** Runs the main looper, its clock moving on, until [done]. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Logs in through LoginActivity; the server's answer is in. */
    fun login(name: String = "admin", password: String = "123456"): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.et_name_login.setText(name)
        activity.et_pwd_login.setText(password)
        activity.btn_login.performClick()
        waitFor("login") { activity.vm.resultLiveData.value != null }
        return activity
    }

    /** MainActivity once its first fetch of the tasks is in. */
    fun openMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("tasks") { main.vm.taskGetActionLiveData.value != null }
        return main
    }

    /** Taps task [pos] of the grid and returns the intent that it started, or null. */
    fun tapTask(main: MainActivity, pos: Int): android.content.Intent? {
        waitFor("grid") { main.rcv_main.findViewHolderForAdapterPosition(pos) != null }
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.rcv_main.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        return shadowOf(main).nextStartedActivity
    }

    fun openTask(pos: Int): DtuActivity {
        login()
        val intent = tapTask(openMain(), pos)!!
        return Robolectric.buildActivity(DtuActivity::class.java, intent).setup().get()
    }

    /** Taps row [pos] of the list dialog shown last. */
    fun tapDialogRow(pos: Int): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.window!!.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        list.getChildAt(pos).performClick()
        return dialog
    }

    fun menu(main: MainActivity, pos: Int) {
        main.iv_more_main.performClick()
        tapDialogRow(pos)
    }
}
