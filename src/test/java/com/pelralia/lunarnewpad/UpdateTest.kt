/*
 * Tests the update check that menu entry 3 of the main page starts. A newer release must be
 * downloaded and handed to the installer, while the current release only gives the "newest
 * version" toast. The server's release is described by the files written under data before the
 * check. checkUpdate logs in and empties the queue of started activities, so the next activity
 * seen is the installer.
 */
package com.pelralia.lunarnewpad

import android.content.Intent
import com.pelralia.lunarnewpad.ui.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {

    private fun checkUpdate(): MainActivity {
        login()
        val main = openMain()
        while (shadowOf(main).nextStartedActivity != null) Unit
        menu(main, 3)
        return main
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        // A fixed seed gives the same 200,000 bytes on every run, so the byte comparison below
        // checks that the whole file arrived.
        val apk = Random(11).nextBytes(200_000)
        File(data, "release/new.apk").writeBytes(apk)
        // This release is only taken as an update if versionCode 12 is higher than the installed
        // app's.
        File(data, "release/release.json").writeText("""{"versionCode": 12, "versionName": "1.12", "file": "new.apk"}""")
        val main = checkUpdate()
        var install: Intent? = null
        // The installer intent is looked for on the application, not on main, and is kept for the
        // checks below.
        waitFor("installer") { shadowOf(main.application).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertArrayEquals(apk, main.downloadVM.getFile(main).readBytes())
        // The URI's last segment must match the downloaded file's name, so the installer gets the
        // file whose bytes were checked.
        assertEquals(main.downloadVM.getFile(main).name, install!!.data!!.lastPathSegment)
    }

    @Test
    fun sameVersionSaysNewest() {
        val main = checkUpdate()
        waitFor("newest") { ShadowToast.getLatestToast() != null }
        // The expected text is the tip string followed directly by the app's own version name.
        assertEquals(main.getString(R.string.newestVersionTip) + "1.11_integration", ShadowToast.getTextOfLatestToast())
    }
}
