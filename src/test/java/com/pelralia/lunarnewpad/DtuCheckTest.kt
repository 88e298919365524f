/*
 * Drives whole board checks from the pad's side: logs in, opens a task, and feeds frames into
 * board 0's Serial as if the board had sent them. It then checks the bytes written back, the
 * status and messages in PepsiColaVM, and the JSON files the server kept. Each test starts from
 * fresh server data that AppTest lays down.
 */
package com.pelralia.lunarnewpad

import android.os.Looper
import com.pelralia.lunarnewpad.buz.serial.HiroSerialManager
import com.pelralia.lunarnewpad.ui.DtuActivity
import com.cj.androidseriallibrary.Serial
import com.orhanobut.hawk.Hawk
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Board 0 played through the Serial stand-in, frames built as PepsiColaVM reads them: 0x55, length, command, body. */
@RunWith(RobolectricTestRunner::class)
class DtuCheckTest : AppTest() {

    /**
     * The length counts the three header bytes plus the body; for example, frame(0x0C, 1, 0) gives
     * 55 05 0C 01 00.
     */
    private fun frame(command: Int, vararg body: Int) =
        (intArrayOf(0x55, body.size + 3, command) + body).map { it.toByte() }.toByteArray()

    /** Each value as its length, then its bytes. */
    private fun fields(vararg values: String) = values.flatMap { listOf(it.length) + it.map(Char::code) }.toIntArray()

    /**
     * Non-null only once the ports are open, which happens when a task is opened or createSerials
     * is called.
     */
    private val board: Serial get() = HiroSerialManager.getHiroSerials()[0]!!.serial

    @Test
    fun openingThePortsAgainClosesTheOldOnes() {
        HiroSerialManager.createSerials(115200)
        val old = board
        HiroSerialManager.createSerials(115200)
        assertFalse(old.isOpen)
        assertTrue(board.isOpen)
    }

    private fun play(vararg frames: ByteArray) = frames.forEach { board.receive(it) }

    /** 0x01 to 0x0C: the start, the serial check, temperature 4.0 and [voltage], the MAC, the pictures and both keys. */
    private fun checkUpToKeys(voltage: String) = play(
        frame(0x01), frame(0x02), frame(0x21, 0, 3, 0, 0, 0, 1, *fields("4.0", voltage)),
        frame(0x0A, 0), frame(0x10, *fields("5")), frame(0x0C, 1, 0), frame(0x0C, 2, 0))

    /** Module info: 18 fields, the 11th the board's MAC; no Major/Minor of its own. */
    private val moduleInfo = frame(0x0B, *fields("8M", "OK", "GPRS", "1", "0", "A0:B1", "pwd", "-50", "C2:D3", "G1",
        "AABBCCDDEEFF", "8986", "20", "SIM", "8612", "OK", "E4:F5", "M1"))

    /**
     * Null when the board's status was never posted.
     */
    private fun statusOf(dtu: DtuActivity, pos: Int) = dtu.vm.statusBeans[pos].value

    /**
     * Reads the first record of a JSON array file in the server's data directory.
     */
    private fun json(name: String) = JSONArray(File(data, name).readText()).getJSONObject(0)

    @Test
    fun oneBoardPassesAndIsReported() {
        Hawk.put("send_mac", "11:22:33:44:55:66")
        val dtu = openTask(1)
        checkUpToKeys("12.0")
        // After the keys, the pad writes a 17-byte 0x0A frame whose 12 bytes from index 4 are the
        // saved MAC without its colons.
        assertTrue(board.written.any { it.size == 17 && it[2] == 0x0A.toByte() && String(it, 4, 12) == "112233445566" })
        play(moduleInfo)
        // Waits past started (-1) and testing (2) for a final result.
        waitFor("status") { statusOf(dtu, 0) != 2 && statusOf(dtu, 0) != -1 }
        assertEquals(1, statusOf(dtu, 0))
        // Only board 0 was played, so the other three never got a status.
        for (pos in 1..3) assertNull(statusOf(dtu, pos))
        val report = json("reports.json")
        // The reported MAC is the module info's 11th field, not the MAC that was sent.
        assertEquals("AABBCCDDEEFF", report.getString("mac"))
        assertTrue(report.getBoolean("passed"))
    }

    /** Task T001, which needs Major/Minor: the whole check, until the server's UID is written to board 0. */
    private fun checkUntilTheUidIsWritten(): DtuActivity {
        val dtu = openTask(0)
        checkUpToKeys("12.0")
        play(moduleInfo)
        waitFor("UID frame") { board.written.lastOrNull()?.getOrNull(2) == 0x0F.toByte() }
        return dtu
    }

    @Test
    fun majorMinorIsWrittenAndConfirmed() {
        val dtu = checkUntilTheUidIsWritten()
        play(board.written.last())  // the board answers with the UID it was given
        val majorMinor = board.written.last()
        assertEquals(0x0D.toByte(), majorMinor[2])
        // Bytes 3 to 6 of the 0x0D frame must match the allotment in the server's data.
        assertEquals(listOf(0, 101, 0, 1), (3..6).map { majorMinor[it].toInt() })
        // Echoing the frame back confirms it, and the test then expects a final status and a
        // recorded binding.
        play(majorMinor)
        waitFor("status") { statusOf(dtu, 0) == 1 || statusOf(dtu, 0) == 0 }
        assertEquals(1, statusOf(dtu, 0))
        // The server's first allotment now holds the board's MAC and the task id.
        val allotment = json("allotments.json")
        assertEquals("AABBCCDDEEFF", allotment.getString("mac"))
        assertEquals("T001", allotment.getString("taskId"))
    }

    @Test
    fun refusedReportFailsTheBoard() {
        val dtu = openTask(1)
        checkUpToKeys("12.0")
        // With the token gone, the report goes out without the header and the server refuses it,
        // so the board fails through serverFailedHandler.
        Hawk.delete("token")
        play(moduleInfo)
        waitFor("status") { statusOf(dtu, 0) == 0 }
        assertTrue(dtu.vm.msgBeans[0].value!!.text.startsWith(dtu.getString(R.string.report_failed)))
        // The refused report leaves no reports file behind.
        assertFalse(File(data, "reports.json").exists())
    }

    @Test
    fun wrongUidFromTheBoardIsNotConfirmed() {
        val dtu = checkUntilTheUidIsWritten()
        // Byte 3 is changed so the answer no longer matches the UID that was written.
        val answer = board.written.last().copyOf().also { it[3] = 0x7F }
        val writes = board.written.size
        play(answer)
        // No Major/Minor frame follows a mismatched answer.
        assertEquals(writes, board.written.size)
        assertEquals(0, dtu.vm.msgBeans[0].value!!.type)
        // The allotment stays unbound: its mac is still null.
        assertTrue(json("allotments.json").isNull("mac"))
    }

    @Test
    fun closedScreenLeavesTheKeyCheckUnwritten() {
        login()
        // Keeps the controller so the test can drive the activity through its lifecycle.
        val dtu = Robolectric.buildActivity(DtuActivity::class.java, tapTask(openMain(), 1)!!).setup()
        checkUpToKeys("12.0")  // both keys are in; the key check is due in a second
        val writes = board.written.size
        dtu.pause().stop().destroy()
        // Moves the clock past the second at which the key check was due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(writes, board.written.size)
    }

    @Test
    fun protocolFiveSendsNoMac() {
        Hawk.put("set_smart_type", 5)
        val dtu = openTask(1)
        play(frame(0x01), frame(0x21, 0, 7, 0, 0, 0, 0, 0))
        // The board stays at started (-1), and no frame with command 0x0A is written.
        assertEquals(-1, statusOf(dtu, 0))
        assertFalse(board.written.any { it.size > 2 && it[2] == 0x0A.toByte() })
    }

    @Test
    fun voltageOutOfRangeFailsWithoutSendingTheMac() {
        val dtu = openTask(1)
        play(frame(0x01), frame(0x02), frame(0x21, 0, 3, 0, 0, 0, 1, *fields("4.0", "14.0")))
        // A voltage of 14.0 fails the board at once, before any MAC is sent.
        assertEquals(0, statusOf(dtu, 0))
        assertFalse(board.written.any { it.size > 2 && it[2] == 0x0A.toByte() })
    }
}
