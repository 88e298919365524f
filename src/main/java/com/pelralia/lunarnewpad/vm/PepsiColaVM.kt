/*
 * Runs a four-slot test station: each slot 0 to 3 has its own serial port, and the code parses the
 * frames that arrive on it, writes replies back and reports progress and results to the UI. parse
 * takes one frame for one slot and branches on the command byte at index 2. Each branch updates
 * that slot's entry in the parallel arrays (macs, autoProps, beans, majors, minors,
 * majorminorRemote, flags) and posts messages through sendToUI. The 0x0B branch ends the run by
 * sending autoProps[pos] to the server with reportToServer. An optional follow-up fetches a uid
 * and major/minor from the server, writes them to the device in 0x0F and 0x0D frames, and submits
 * them only when the device echoes matching values. startListener must run before any frame is
 * received, and a 0x01 frame resets a slot for a new run.
 */
package com.pelralia.lunarnewpad.vm

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.pelralia.lunarnewpad.R
import com.pelralia.lunarnewpad.app.getPadCode
import com.pelralia.lunarnewpad.bean.CmdBean
import com.pelralia.lunarnewpad.bean.DtuResultUpParam
import com.pelralia.lunarnewpad.bean.DtuResultUpProps
import com.pelralia.lunarnewpad.bean.MajorMinorPo
import com.pelralia.lunarnewpad.bean.MajorMinorValue
import com.pelralia.lunarnewpad.buz.DeviceBuz
import com.pelralia.lunarnewpad.buz.serial.HiroSerialManager
import com.cj.androidseriallibrary.Serial
import com.cj.base.base.CBaseViewModel
import com.cj.base.utils.ByteUtils
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger
import javax.inject.Inject
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps the state of all four slots in arrays of size four indexed by pos. Every method that takes
 * pos expects 0..3, and checkSerials, receivers, handlers and runnables use the same indexing, so
 * slot n always pairs with serial n, handler n and MTask(n).
 */
class PepsiColaVM : CBaseViewModel() {

    /**
     * Used only to resolve the string resources that the STR_ fields read during construction.
     */
    @Inject
    lateinit var application: Application
    /**
     * Makes the three server calls in the flow: reportDtuResult after 0x0B, getMajorMinor when a
     * major is missing, and submitMajorMinor once the device echoes the server's values.
     */
    @Inject
    lateinit var deviceBuz: DeviceBuz

    /**
     * When true, reportToServer does not post a final status for a slot whose 0x0B frame gave
     * major 0. It starts the server major/minor exchange through getMajorMinor instead.
     */
    var needMajorMinor = false
    /**
     * Passed unchanged to reportDtuResult, getMajorMinor and submitMajorMinor. It may be null if
     * nobody sets it.
     */
    var taskId:String? = null

    /**
     * Must stay above the property initializers below. Kotlin runs init blocks and initializers in
     * declaration order, and the STR_ fields read the lateinit application, which throws
     * UninitializedPropertyAccessException if it has not been filled yet.
     */
    init {
        getVmaComponent().bind(this)
    }

    /**
     * Entries can be null, so every use goes through ?.serial, and a missing port silently skips
     * the write or the registration.
     */
    internal val checkSerials = HiroSerialManager.getHiroSerials()
    /**
     * Resolved once at construction, so these texts do not follow a later locale change.
     */
    private val STR_SERIAL_NOMAL = application.getString(R.string.serial_check_normal)
    private val STR_REPORT_SUCCESS = application.getString(R.string.report_success)
    internal val STR_REPORT_FAILED = application.getString(R.string.report_failed)

    /**
     * Built on first access only, by createMsgBeans and createStatusBeans.
     */
    val msgBeans by lazy {
        createMsgBeans()
    }
    val statusBeans by lazy {
        createStatusBeans()
    }

    /**
     * Per-slot MAC text, taken from the eleventh segment of the 0x0B frame. It is cleared on 0x01
     * and sent both in the report and in submitMajorMinor.
     */
    var macs = arrayOf("", "", "", "")
    /**
     * Reset to empty by the 0x01 branch and sent as the software version in reportToServer.
     */
    var versions = arrayOf("", "", "", "")
    /**
     * Collects report properties from the 0x10, 0x0E, 0x12 and 0x0B branches, and reportToServer
     * sends the whole list. Only the 0x01 branch clears it, so a run started without that frame
     * appends to the previous run's entries.
     */
    var autoProps = arrayOf(ArrayList<DtuResultUpProps>(), ArrayList(), ArrayList(), ArrayList())

    /**
     * Tick counter for each slot's MTask. It is set back to 0 when the button check passes, when
     * it times out, and on 0x01.
     */
    private var currentIndexes = arrayOf(0, 0, 0, 0)
    /**
     * Button flags for each slot, set by 0x0C frames and read through getBeansState. Both must be
     * true before the 0x0B frame is accepted.
     */
    private val beans = arrayOf(ButtonBean(false, false), ButtonBean(false, false), ButtonBean(false, false), ButtonBean(false, false))
    /**
     * Filled from the last two segments of the 0x0B frame. A value of 0 means none was parsed, and
     * a zero major is what triggers the server fetch in reportToServer.
     */
    private var majors = intArrayOf(0, 0, 0, 0)
    private var minors = intArrayOf(0, 0, 0, 0)
    /**
     * Server answer from getMajorMinor. It stays null until that call returns, and while it is
     * null the 0x0D and 0x0F branches cannot compare anything.
     */
    private var majorminorRemote = arrayOfNulls<MajorMinorPo>(4)
    /**
     * True after a 0x01 reset. resetDtu sets it to false, so the device's next 0x0D reply is
     * reported as a failure rather than compared against the server again.
     */
    private var needAcceptLocalMajorMinorDataFlag = booleanArrayOf(true, true, true, true)

    /**
     * Registers each slot's receiver on its serial port. Without this call no frame reaches this
     * class, and onCleared undoes it.
     */
    fun startListener() {
        for (i in 0..3) {
            checkSerials[i]?.serial?.register(receivers[i])
        }
    }

    /**
     * Lazy, so the receivers are created on first use by startListener or onCleared, after the
     * whole object is constructed.
     */
    private val receivers by lazy { createReceivers(this) }

    /**
     * Checks a 0x21 frame for the device type stored under set_smart_type and returns true only
     * when it passes. Every failing path sends a status-0 message before returning false, and
     * parse then stops processing this frame.
     */
    private fun parse21(data: ByteArray, serial: Serial, pos: Int): Boolean {
        // The type is read again on every frame, so changing the setting takes effect on the next
        // frame without rebuilding the view model.
        when(Hawk.get("set_smart_type", 0)){
            0->{
                // Type 0 accepts a frame longer than 9 bytes with 3 at index 4 and 1 at index 8,
                // then reads two length-prefixed text fields from index 9.
                if (data.size > 9 && data[4] == 3.toByte() && data[8] == 1.toByte()) {
                    // Layout: data[9] is the length of the first field, which starts at 10; the
                    // next byte is the length of the second field, which follows it. Example:
                    // data[9]=3 and "4.0" at 10..12, then data[13]=4 and "12.0" at 14..17.
                    val len1 = data[9].toInt()
                    val temp = String(data, 10, len1)
                    val voltage = String(data, 10 + data[9] + 1, data[10 + data[9]].toInt())
                    // Text that does not parse becomes -100, which fails both ranges. The first
                    // field must lie in 3.5..4.5 and the second in 11.5..13.0. The traced example
                    // (4.0, 12.0) passes, while 4.0 with 13.5 fails.
                    if ((temp.toFloatOrNull() ?: (-100.0f)) >= 3.5f && (temp.toFloatOrNull() ?: (-100.0f)) <= 4.5f
                            && (voltage.toFloatOrNull() ?: (-100.0f)) >= 11.5f && (voltage.toFloatOrNull() ?: (-100.0f)) <= 13.0f) {
                        // Passing case: the raw hex and both values go out with status 1, and the
                        // return of true lets parse call afterCmd21.
                        sendToUI(CmdBean("" + ByteUtils.byteToHex(data) + "" + temp + "" + voltage, 1), pos)
                        return true
                    }
                    // Failing values: the raw hex is sent first, then the values separated by a
                    // comma, then the slot status 0.
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                    sendToUI(CmdBean("" + temp + "," + voltage, 0), pos)
                    sendToUI(0, pos)
                    return false
                }
                // The frame shape did not match, so only the raw hex and the slot status 0 are
                // sent.
                sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                sendToUI(0, pos)
                return false
            }
            1->{
                //温度，电压
                if (data.size > 9 && data[4] == 3.toByte() && data[6] == 1.toByte() && data[8] == 1.toByte()) {
                    val len1 = data[9].toInt()
                    val temp = String(data, 10, len1)
                    val voltage = String(data, 10 + data[9] + 1, data[10 + data[9]].toInt())
                    if ((temp.toFloatOrNull() ?: (-100.0f)) >= 3.5f && (temp.toFloatOrNull() ?: (-100.0f)) <= 4.5f
                            && (voltage.toFloatOrNull() ?: (-100.0f)) >= 11.5f && (voltage.toFloatOrNull() ?: (-100.0f)) <= 13.0f) {
                        sendToUI(CmdBean("" + ByteUtils.byteToHex(data) + "" + temp + "" + voltage, 1), pos)
                        return true
                    }
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                    sendToUI(CmdBean("" + temp + "," + voltage, 0), pos)
                    sendToUI(0, pos)
                    return false
                } else {
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                    sendToUI(0, pos)
                    return false
                }
            }
            2->{
                // Type 2 differs from type 1 only by requiring 3 at index 6.
                if (data.size > 9 && data[4] == 3.toByte()
                        && data[6] == 3.toByte() && data[8] == 1.toByte()) {
                    val len1 = data[9].toInt()
                    val temp = String(data, 10, len1)
                    val voltage = String(data, 10 + data[9] + 1, data[10 + data[9]].toInt())
                    if ((temp.toFloatOrNull() ?: (-100.0f)) >= 3.5f && (temp.toFloatOrNull() ?: (-100.0f)) <= 4.5f
                            && (voltage.toFloatOrNull() ?: (-100.0f)) >= 11.5f && (voltage.toFloatOrNull() ?: (-100.0f)) <= 13.0f) {
                        sendToUI(CmdBean("" + ByteUtils.byteToHex(data) + "" + temp + "" + voltage, 1), pos)
                        return true
                    }
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                    sendToUI(CmdBean("" + temp + "," + voltage, 0), pos)
                    sendToUI(0, pos)
                    return false
                } else {
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                    sendToUI(0, pos)
                    return false
                }
            }
            3->{
                // Type 3 reads no values: a frame longer than 9 bytes passes when indexes 4, 6 and
                // 8 hold 3, 1 and 7.
                if (data.size > 9 && data[4] == 3.toByte() && data[6] == 1.toByte() && data[8] == 7.toByte()) {
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 1), pos)
                    return true
                } else if (data[4] == 3.toByte() && data[6] == 1.toByte() && data[8] != 7.toByte()) {
                    when (data[8]) {
                        1.toByte(), 5.toByte() -> sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                        0.toByte(), 2.toByte(), 4.toByte(), 6.toByte() -> sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                        3.toByte() -> sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                        else -> sendToUI(CmdBean("门开关,系统开关,系统开关灯检测失败." + "原始值:" + ByteUtils.byteToHex(data), 0), pos)
                    }
                } else if (data[4] == 3.toByte() && data[6] != 1.toByte()) {
                    if (data[6] == 0x00.toByte()) {
                        sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                    } else {
                        sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                    }
                    return false
                } else if (data[4] == 3.toByte() && data[6] == 1.toByte()) {
                    sendToUI(CmdBean("", 0), pos)
                    return false
                } else if (data[4] == 0x00.toByte()) {
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                    return false
                } else if (data[4] == 0x01.toByte()) {
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                    return false
                } else if (data[4] == 0x02.toByte()) {
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                    return false
                } else {
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                    return false
                }
            }
            4->{
                // Type 4 passes when the frame is longer than 9 bytes with 3 at both index 4 and
                // index 6.
                if (data.size > 9 && data[4] == 3.toByte() && data[6] == 3.toByte()) {
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 1), pos)
                    return true
                }
                // On failure, extra status-0 messages are added for a wrong index 4 or a wrong
                // index 6 before the raw hex and the slot status 0.
                if (data.size >= 5 && data[4] != 3.toByte()) {
                    when (data[4]) {
                        0.toByte(), 2.toByte() -> sendToUI(CmdBean("", 0), pos)
                        1.toByte() -> sendToUI(CmdBean("", 0), pos)
                        else -> {
                        }
                    }
                }
                if (data.size >= 7 && data[6] != 3.toByte()) {
                    sendToUI(CmdBean("", 0), pos)
                }
                sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                sendToUI(0, pos)
                return false
            }
            5->{
                // Type 5 passes when the frame is longer than 9 bytes and index 4 holds 7. Nothing
                // else is checked.
                if(data.size>9&&data[4]==7.toByte()){
                    // 系统正常
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 1), pos)
                    return true
                } else if(data.size>=5&&data[4]!=7.toByte()){
                    when(data[4]){
                        0.toByte(),2.toByte(),
                        4.toByte(),6.toByte()->{
                            sendToUI(CmdBean("", 0), pos)
                        }
                        1.toByte(),5.toByte()->{
                            sendToUI(CmdBean("", 0), pos)
                        }
                        3.toByte()->{
                            sendToUI(CmdBean("", 0), pos)
                        }
                        else->{

                        }
                    }
                }
                sendToUI(CmdBean("" + ByteUtils.byteToHex(data), 0), pos)
                sendToUI(0, pos)
                return false
            }
            else->{
                // For a type outside 0..5 two messages and a status-0 update are sent, and the
                // method returns false below.
                sendToUI(CmdBean("", 0), pos)
                sendToUI(0, pos)
                sendToUI(CmdBean("", 0), pos)
            }
        }
        // Reached only by type 3's second branch and by unknown types, since every other branch
        // returns on its own.
        return false
    }

    /**
     * Runs after a 0x21 frame has passed. Types 3, 4 and 5 get an empty write and a status-1
     * message; every other type goes on to the MAC frame from sendMac.
     */
    private fun afterCmd21(serial:Serial, pos:Int){
        when(Hawk.get("set_smart_type", 0)){
            3,4,5->{ // 这几种类型不用下发mac
                serial.write(byteArrayOf())
                sendToUI(CmdBean("", 1), pos)
            }
            else->{
                sendMac(serial, pos)
            }
        }
    }

    /**
     * Checks a 0x13 key-status frame and returns true only when the required bits are set, which
     * makes parse send the MAC next. Every type outside 3, 4 and 5 returns false, so 0x13 never
     * leads to sendMac for them.
     */
    private fun parse13(data: ByteArray, serial: Serial, pos: Int):Boolean{
        when(Hawk.get("set_smart_type", 0)){
            3->{
                // Requires more than 4 bytes with 0 at index 3. Bit 0 of data[4] must be set: 0x01
                // passes and 0x02 fails.
                if (data.size > 4 && data[3] == 0x00.toByte()) {
                    val data4 = data[4].toInt()
                    //按键1状态 BIT0
                    val b1: Int = 0x01 and (data4 shr 0)
                    if (b1 == 1) {
                        sendToUI(CmdBean("", 1), pos)
                        return true
                    } else {
                        sendToUI(CmdBean("" + ByteUtils.byteToHex(data, " "), 0), pos)
                    }
                } else {
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data, " "), 0), pos)
                }
            }
            4->{
                //返回按键状态
                if (data.size > 4 && data[3] == 0x00.toByte()) {
                    val data4 = data[4].toInt()
                    //按键1状态 BIT0
                    val b1: Int = 0x01 and (data4 shr 0)
                    //左指示灯 BIT2
                    val b3: Int = 0x01 and (data4 shr 2)
                    // Types 4 and 5 need bit 0 and bit 2. Example: 0x05 passes; 0x04 sends one
                    // failure message for bit 0; 0x00 sends two.
                    if (b1 == 1 && b3 == 1) {
                        sendToUI(CmdBean("", 1), pos)
                        return true
                    } else {
                        if (b1 == 0) {
                            sendToUI(CmdBean("" + ByteUtils.byteToHex(data, " "), 0), pos)
                        }
                        if (b3 == 0) {
                            sendToUI(CmdBean("" + ByteUtils.byteToHex(data, " "), 0), pos)
                        }
                    }
                } else {
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data, " "), 0), pos)
                }
            }
            5->{
                //返回按键状态
                if (data.size > 4 && data[3] == 0x00.toByte()) {
                    val data4 = data[4].toInt()
                    //按键1状态 BIT0
                    val b1: Int = 0x01 and (data4 shr 0)
                    //左指示灯 BIT2
                    val b3: Int = 0x01 and (data4 shr 2)
                    if (b1 == 1 && b3 == 1) {
                        sendToUI(CmdBean("", 1), pos)
                        return true
                    } else {
                        if (b1 == 0) {
                            sendToUI(CmdBean("" + ByteUtils.byteToHex(data, " "), 0), pos)
                        }
                        if (b3 == 0) {
                            sendToUI(CmdBean("" + ByteUtils.byteToHex(data, " "), 0), pos)
                        }
                    }
                } else {
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data, " "), 0), pos)
                }
            }
            else->{
                // 其他类型只在数据格式不符时提示
                if (!(data.size > 4 && data[3] == 0x00.toByte())) {
                    // Only a malformed frame gets a message here. A well-formed one returns false
                    // silently.
                    sendToUI(CmdBean("" + ByteUtils.byteToHex(data, " "), 0), pos)
                }
            }
        }

        return false
    }

    /**
     * Builds a MAC frame from the value stored under send_mac and writes it to this slot's port,
     * then marks the slot as testing with status 2.
     */
    private fun sendMac(serial:Serial, pos: Int){
        // A null stored value becomes empty. Colons and dashes are removed, so "AA:BB:CC:DD:EE:FF"
        // and "AA-BB-CC-DD-EE-FF" both become "AABBCCDDEEFF".
        val mac = (Hawk.get<String>("send_mac") ?: "").replace(":", "").replace("-", "")
        // Anything that is not exactly 12 characters after stripping is replaced by an empty
        // payload. It is not padded or cut to fit.
        val macStr = if (mac.length == 12) mac else ""
        // This local shadows the macs field, so the slot's MAC array is not touched here.
        val macs = macStr.toCharArray()
        // Frame layout: 0x55, total length, 0x0A, payload length, one ASCII byte per character,
        // checksum. Twelve characters give a 17-byte frame; an empty payload gives 5 bytes with a
        // payload length of 0.
        val macc = ByteArray(macs.size + 5)
        macc[0] = 0x55.toByte()
        macc[1] = macc.size.toByte()
        macc[2] = 0x0A.toByte()
        macc[3] = macs.size.toByte()
        for (i in macs.indices) {
            macc[i + 4] = macs[i].code.toByte()
        }
        // The last byte is left at 0 until here, and getXorByte skips it anyway.
        macc[macc.size - 1] = getXorByte(macc)
        serial.write(macc)
        sendToUI(CmdBean("开始下发MAC地址", 2), pos)
    }

    /**
     * Handles one frame for slot pos by testing the command byte at index 2 against each branch in
     * turn. Most branches return, but 0x21, 0x13, 0x12 and 0x0D fall through to the later tests,
     * which cannot match the same byte. CmdBean messages use the same 0/1/2 codes as their second
     * argument.
     */
    internal fun parse(data: ByteArray, serial: Serial, pos: Int) {//-1初始化  0 异常，1 正常 2测试中
        Logger.d(ByteUtils.byteToHex(data))
        // Start of a run: all slot state is cleared, so values from the previous device cannot
        // leak into this slot's report or major/minor comparison.
        if (data.size >= 3 && data[2] == 0x01.toByte()) {// 开启测试
            macs[pos] = ""
            versions[pos] = ""
            autoProps[pos].clear()
            beans[pos].clear()
            majors[pos] = 0
            minors[pos] = 0
            currentIndexes[pos] = 0
            majorminorRemote[pos] = null
            needAcceptLocalMajorMinorDataFlag[pos] = true
            // Cancels a pending MTask for this slot, so polling left over from an earlier run
            // cannot fire during the new one.
            handlers[pos].removeCallbacksAndMessages(null)
            serial.write(byteArrayOf())
            // Status -1 marks the slot as initialised. The method returns so no other branch runs
            // on this frame.
            sendToUI(-1, pos)
            return
        }
        if (data.size >= 3 && data[2] == 0x21.toByte()) {
            sendToUI(CmdBean("收到0x21指令，开始解析数据", 1), pos)
            // A failed 0x21 check ends handling here, because parse21 has already sent the failure
            // messages.
            if(!parse21(data, serial, pos)) return
            afterCmd21(serial, pos)
        }

        if (data.size >= 3 && data[2] == 0x13.toByte()) {
            sendToUI(CmdBean("收到0x13指令，开始解析数据", 1), pos)
            // Only types 3, 4 and 5 can pass parse13, so only they reach sendMac from a 0x13
            // frame.
            if(!parse13(data, serial, pos)) return
            sendMac(serial, pos)
        }
        if (data.size >= 3 && data[2] == 0x02.toByte()) {
            // 0x02 reports the serial link as normal, answers with an empty write and stops.
            sendToUI(CmdBean(STR_SERIAL_NOMAL, 1), pos)
            serial.write(byteArrayOf())
            sendToUI(CmdBean("", 1), pos)
            return
        }

        // 0x0A follows the MAC frame from sendMac. It is answered with an empty write and handled
        // no further.
        if (data.size > 3 && data[2] == 0x0A.toByte()) {
            sendToUI(CmdBean("MAC地址下发成功", 1), pos)
            serial.write(byteArrayOf())
            return
        }
        if (data.size > 3 && data[2] == 0x10.toByte()) {//获取图片数量
            // The length byte is masked with 0xFF, so it is read unsigned from 0 to 255. Example:
            // data[3]=2 and "15" at 4..5 give "15".
            val pictures = String(data, 4, data[3].toInt() and 0xFF)
            sendToUI(CmdBean("" + pictures, 1), pos)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "PicNumber"
                this.name = "PicNumber"
                this.reportValue = pictures
            })
            sendToUI(CmdBean("", 2), pos)
            sendToUI(CmdBean("正在获取按键信息,请按下按键1，2", 2), pos)
            // Starts this slot's MTask about one second later. It keeps rescheduling itself until
            // both buttons have been seen or 30 ticks have passed.
            handlers[pos].postDelayed(runnables[pos], 1000)
            return
        }
        if (data.size > 3 && data[2] == 0x0B.toByte()) {//获取模块信息
            //每一段前一个字节是该段的长度，需要逐段取出
            Logger.d(ByteUtils.byteToHex(data))
            // The module frame is ignored without any message unless both button flags were set by
            // 0x0C frames, so the report can never run before the button check.
            if (!getBeansState(pos)) {
                return
            }

            // Segments are length-prefixed: the length byte sits at startIndex - 1 and each step
            // jumps past the text and the next length byte. Example: data[3]=2 with "OK" at 4..5
            // and data[6]=3 moves startIndex from 4 to 7.
            var startIndex = 4
            //发送flash
            val sf = String(data, startIndex, data[startIndex - 1].toInt())
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Flash"
                this.name = "Flash"
                this.reportValue = sf
            })
            // The same step repeats for each of the eighteen fixed segments, so their order in the
            // frame must match the order of these reads exactly.
            startIndex += data[startIndex - 1] + 1
            //发送gsensor
            val si = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("gensor:$si")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Gsensor"
                this.name = "Gsensor"
                this.reportValue = si
            })
            sendToUI(CmdBean("Flash:" + sf + "  Gsensor:" + si, 1), pos)
            startIndex += data[startIndex - 1] + 1
            //gprs状态
            val gprs = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + gprs)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = ""
                this.name = ""
                this.reportValue = gprs
            })
            sendToUI(CmdBean("" + gprs, 1), pos)
            //电池开机状态
            startIndex += data[startIndex - 1] + 1

            val ba = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("baton:$ba")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Battery_On"
                this.name = "Battery_On"
                this.reportValue = ba
            })
            //电池关机状态
            startIndex += data[startIndex - 1] + 1
            val bo = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("batoff:$bo")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Battery_Off"
                this.name = "Battery_Off"
                this.reportValue = bo
            })
            sendToUI(CmdBean("Battery_on:" + ba + "Battery_off:" + bo, 1), pos)
            startIndex += data[startIndex - 1] + 1
            //wifi_mac
            val wf = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + "wifi_mac:" + wf)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Wifi_Mac"
                this.name = "Wifi_Mac"
                this.reportValue = wf
            })
            sendToUI(CmdBean("Wifi_MAC:" + wf, 1), pos)
            startIndex += data[startIndex - 1] + 1
            //wifi 密码
            val wp = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + wp)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = ""
                this.name = ""
                this.reportValue = wp
            })
            sendToUI(CmdBean("" + wp, 1), pos)
            startIndex += data[startIndex - 1] + 1
            //wifi 信号
            val wr = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + "wifi_rssi:" + wr)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Wifi_Rssi"
                this.name = "Wifi_Rssi"
                this.reportValue = wr
            })
            sendToUI(CmdBean("Wifi_Rssi:" + wr, 1), pos)
            startIndex += data[startIndex - 1] + 1
            //wifi search mac
            val ws = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + "wifi_search_mac:" + ws)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Search_Mac"
                this.name = "Search_Mac"
                this.reportValue = ws
            })
            sendToUI(CmdBean("Wifi_Search_MAC:" + ws, 1), pos)
            startIndex += data[startIndex - 1] + 1
            //gprs

            val g_v = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + "" + g_v)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = ""
                this.reportValue = g_v
            })
            sendToUI(CmdBean("Gsm_Version:" + g_v, 1), pos)
            startIndex += data[startIndex - 1] + 1
            //mac地址
            val ma = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + "" + ma)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = ""
                this.reportValue = ma
            })
            // This segment is the only place in the shown code that sets macs[pos], and it is used
            // both in the report and in submitMajorMinor.
            macs[pos] = ma
            sendToUI(CmdBean("" + ma, 1), pos)
            startIndex += data[startIndex - 1] + 1
            val gi = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + "gsm_iccid:" + gi)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Gsm_Iccid"
                this.reportValue = gi
            })
            sendToUI(CmdBean("Gsm_Iccid:" + gi, 1), pos)
            startIndex += data[startIndex - 1] + 1
            //信号强度
            val gr = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + "" + gr)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = ""
                this.reportValue = gr
            })
            sendToUI(CmdBean("" + gr, 1), pos)
            startIndex += data[startIndex - 1] + 1
            //sim卡
            val si_ = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + "" + si_)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = ""
                this.reportValue = si_
            })
            sendToUI(CmdBean("" + si_, 1), pos)
            startIndex += data[startIndex - 1] + 1
            //imei
            val imei = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + "" + imei)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = ""
                this.reportValue = imei
            })
            sendToUI(CmdBean("" + imei, 1), pos)
            startIndex += data[startIndex - 1] + 1
            //socket
            val so = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("socket:$so")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Socket"
                this.reportValue = so
            })
            sendToUI(CmdBean("Socket:$so", 1), pos)
            startIndex += data[startIndex - 1] + 1
            //blueTooth
            val bl = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("bluetooth:$bl")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Bluetooth_Mac"
                this.reportValue = bl
            })
            sendToUI(CmdBean("Bluetooth_Mac:$bl", 1), pos)
            startIndex += data[startIndex - 1] + 1
            //感应版软件版本
            val mun = String(data, startIndex, data[startIndex - 1].toInt())
            Logger.d("" + mun)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = ""
                this.reportValue = mun
            })
            sendToUI(CmdBean("Mcu_Version:" + mun, 1), pos)
            // The uuid segment is optional. If the frame ends first, the exception is caught and
            // the report still goes out without it.
            try {
                //uuid
                startIndex += data[startIndex - 1] + 1
                val uuid = String(data, startIndex, data[startIndex - 1].toInt())
                Logger.d("uuid:$uuid")
                autoProps[pos].add(DtuResultUpProps().apply {
                    this.code = "UUID"
                    this.reportValue = uuid
                })
                sendToUI(CmdBean("UUID:$uuid", 1), pos)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Major and minor are two more optional segments. Text that is not a number throws and
            // is caught, and since both are stored only after both parse, majors[pos] keeps 0 and
            // can trigger the server fetch.
            try {
                //major---minor
                startIndex += data[startIndex - 1] + 1
                val maj = String(data, startIndex, data[startIndex - 1].toInt()).toInt()
                startIndex += data[startIndex - 1] + 1
                val min = String(data, startIndex, data[startIndex - 1].toInt()).toInt()
                Logger.d("major", maj)
                Logger.d("minor", min)
                majors[pos] = maj
                minors[pos] = min
                autoProps[pos].add(DtuResultUpProps().apply {
                    this.code = "major"
                    this.reportValue = maj.toString()
                })
                autoProps[pos].add(DtuResultUpProps().apply {
                    this.code = "minor"
                    this.reportValue = min.toString()
                })
                sendToUI(CmdBean("Major:$maj Minor:$min", 1), pos)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            sendToUI(CmdBean("开始上报服务器", 2), pos)
            // Reporting runs in a coroutine, and the method returns right away without waiting for
            // the server.
            reportToServer(pos)
            return
        }
        // Parses forty length-prefixed setting values with the same stepping as the 0x0B branch.
        // Here nothing is caught, so a frame shorter than its length bytes claim throws out of
        // parse before anything is sent afterwards.
        if (data.size > 4 && data[2] == 0x0E.toByte()) {
            val b = data[3].toInt()
            val s = String(data, 4, b)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Sensor_Measure_Stability"
                this.reportValue = s
            })
            Logger.d("" + s)
            sendToUI(CmdBean("" + s, 1), pos)
            // Example: data[3]=2 puts the second length byte at 4+2=6 and its text at 7. Each
            // later t adds that segment's length plus one.
            val t = 4 + data[3]
            val l = data[t].toInt()
            val s1 = String(data, t + 1, l)
            Logger.d("" + s1)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "LibraryTemp_Sensor_Offset"
                this.reportValue = s1
            })
            sendToUI(CmdBean("" + s1, 1), pos)
            val t1 = t + data[t] + 1
            val l1 = data[t1].toInt()
            val s2 = String(data, t1 + 1, l1)
            Logger.d("" + s2)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Defrost_Sensor_Offset"
                this.reportValue = s2
            })
            sendToUI(CmdBean("" + s2, 1), pos)
            val t2 = t1 + data[t1] + 1
            val l2 = data[t2].toInt()
            val s3 = String(data, t2 + 1, l2)
            Logger.d("" + s3)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Temp_Transfer"
                this.reportValue = s3
            })
            sendToUI(CmdBean("" + s3, 1), pos)
            val t3 = t2 + data[t2] + 1
            val l3 = data[t3].toInt()
            val s4 = String(data, t3 + 1, l3)
            Logger.d("" + s4)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "TempController_Offset"
                this.reportValue = s4
            })
            sendToUI(CmdBean("" + s4, 1), pos)
            val t4 = t3 + data[t3] + 1
            val l4 = data[t4].toInt()
            val s5 = String(data, t4 + 1, l4)
            Logger.d("" + s4)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "Temp_Set"
                this.reportValue = s5
            })
            sendToUI(CmdBean("" + s5, 1), pos)
            val t5 = t4 + data[t4] + 1
            val l5 = data[t5].toInt()
            val s6 = String(data, t5 + 1, l5)
            Logger.d("" + s6)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "MinumumTemp_set"
                this.reportValue = s6
            })
            sendToUI(CmdBean("" + s6, 1), pos)
            val t6 = t5 + data[t5] + 1
            val l6 = data[t6].toInt()
            val s7 = String(data, t6 + 1, l6)
            Logger.d("" + s7)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "MaxTemp_Set"
                this.reportValue = s7
            })
            sendToUI(CmdBean("" + s7, 1), pos)
            val t7 = t6 + data[t6] + 1
            val l7 = data[t7].toInt()
            val s8 = String(data, t7 + 1, l7)
            Logger.d("压缩机上电后的延时:$s8")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "PowerOn_Dalay"
                this.reportValue = s8
            })
            sendToUI(CmdBean("压缩机上电后的延时:$s8", 1), pos)
            val t8 = t7 + data[t7] + 1
            val l8 = data[t8].toInt()
            val s9 = String(data, t8 + 1, l8)
            Logger.d("压机最短停机时间:$s9")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "MinumumShutdownTime"
                this.reportValue = s9
            })
            sendToUI(CmdBean("压机最短停机时间:$s9", 1), pos)
            val t9 = t8 + data[t8] + 1
            val l9 = data[t9].toInt()
            val s10 = String(data, t9 + 1, l9)
            Logger.d("" + s10)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "FaultRefrigerationTime"
                this.reportValue = s10
            })
            sendToUI(CmdBean("" + s10, 1), pos)
            val t10 = t9 + data[t9] + 1
            val l10 = data[t10].toInt()
            val s11 = String(data, t10 + 1, l10)
            Logger.d("强制制冷持续时间:$s11")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "ForceRefrigerationTime"
                this.reportValue = s11
            })
            sendToUI(CmdBean("强制制冷持续时间:$s11", 1), pos)
            val t11 = t10 + data[t10] + 1
            val l11 = data[t11].toInt()
            val s12 = String(data, t11 + 1, l11)
            Logger.d("强制制冷后跳过温度报警:$s12")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "ForceRefrigerationAlarm"
                this.reportValue = s12
            })
            sendToUI(CmdBean("强制制冷后跳过温度报警:$s12", 1), pos)
            val t12 = t11 + data[t11] + 1
            val l12 = data[t12].toInt()
            val s13 = String(data, t12 + 1, l12)
            Logger.d("" + s12)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DefrostType"
                this.reportValue = s13
            })
            sendToUI(CmdBean("" + s13, 1), pos)
            val t13 = t12 + data[t12] + 1
            val l13 = data[t13].toInt()
            val s14 = String(data, t13 + 1, l13)
            Logger.d("" + s14)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DefrostInterval"
                this.reportValue = s14
            })
            sendToUI(CmdBean("" + s14, 1), pos)
            val t14 = t13 + data[t13] + 1
            val l14 = data[t14].toInt()
            val s15 = String(data, t14 + 1, l14)
            Logger.d("" + s15)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DefrostEndTemp"
                this.reportValue = s15
            })
            sendToUI(CmdBean("" + s15, 1), pos)
            val t15 = t14 + data[t14] + 1
            val l15 = data[t15].toInt()
            val s16 = String(data, t15 + 1, l15)
            Logger.d("最长除霜持续时间:$s16")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "MaxDefrostDuration"
                this.reportValue = s16
            })
            sendToUI(CmdBean("最长除霜持续时间:$s16", 1), pos)
            val t16 = t15 + data[t15] + 1
            val l16 = data[t16].toInt()
            val s17 = String(data, t16 + 1, l16)
            Logger.d("除霜开始延时:$s17")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DefrostStartDelay"
                this.reportValue = s17
            })
            sendToUI(CmdBean("除霜开始延时:$s17", 1), pos)
            val t17 = t16 + data[t16] + 1
            val l17 = data[t17].toInt()
            val s18 = String(data, t17 + 1, l17)
            Logger.d("" + s18)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DefrostShowTemp"
                this.reportValue = s18
            })
            sendToUI(CmdBean("" + s18, 1), pos)
            val t18 = t17 + data[t17] + 1
            val l18 = data[t18].toInt()
            val s19 = String(data, t18 + 1, l18)
            Logger.d("除霜后的排水时间:$s19")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DefrostedDewaterTime"
                this.reportValue = s19
            })
            sendToUI(CmdBean("除霜后的排水时间:$s19", 1), pos)
            val t19 = t18 + data[t18] + 1
            val l19 = data[t19].toInt()
            val s20 = String(data, t19 + 1, l19)
            Logger.d("除霜后的报警忽略:$s20")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DeFrostIgnoreAlarm"
                this.reportValue = s20
            })
            sendToUI(CmdBean("除霜后的报警忽略:$s20", 1), pos)
            val t20 = t19 + data[t19] + 1
            val l20 = data[t20].toInt()
            val s21 = String(data, t20 + 1, l20)
            Logger.d("" + s21)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "LowTempAlarmTemp"
                this.reportValue = s21
            })
            sendToUI(CmdBean("" + s21, 1), pos)

            val t21 = t20 + data[t20] + 1
            val l21 = data[t21].toInt()
            val s22 = String(data, t21 + 1, l21)
            Logger.d("" + s22)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "HighTempAlarmTemp"
                this.reportValue = s22
            })
            sendToUI(CmdBean("" + s22, 1), pos)
            val t22 = t21 + data[t21] + 1
            val l22 = data[t22].toInt()
            val s23 = String(data, t22 + 1, l22)
            Logger.d("上电温度报警延迟:$s23")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "PowerOnTempAlarmDelay"
                this.reportValue = s23
            })
            sendToUI(CmdBean("上电温度报警延迟:$s23", 1), pos)


            val t23 = t22 + data[t22] + 1
            val l23 = data[t23].toInt()
            val s24 = String(data, t23 + 1, l23)
            Logger.d("" + s24)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "TempAlarmDelay"
                this.reportValue = s24
            })
            sendToUI(CmdBean("" + s24, 1), pos)

            val t24 = t23 + data[t23] + 1
            val l24 = data[t24].toInt()
            val s25 = String(data, t24 + 1, l24)
            Logger.d("门开1功能开启:$s25")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorOpen1_FuncOn"
                this.reportValue = s25
            })
            sendToUI(CmdBean("门开1功能开启:$s25", 1), pos)

            val t25 = t24 + data[t24] + 1
            val l25 = data[t25].toInt()
            val s26 = String(data, t25 + 1, l25)
            Logger.d("门开2功能开启:$s26")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorOpen2_FuncOn"
                this.reportValue = s26
            })
            sendToUI(CmdBean("门开2功能开启:$s26", 1), pos)

            val t26 = t25 + data[t25] + 1
            val l26 = data[t26].toInt()
            val s27 = String(data, t26 + 1, l26)
            Logger.d("门开1开始计时:$s27")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorOpen1_TimeCalc"
                this.reportValue = s27
            })
            sendToUI(CmdBean("门开1开始计时:$s27", 1), pos)

            val t27 = t26 + data[t26] + 1
            val l27 = data[t27].toInt()
            val s28 = String(data, t27 + 1, l27)
            Logger.d("门开2开始计时:$s28")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorOpen2_TimeCalc"
                this.reportValue = s28
            })
            sendToUI(CmdBean("门开2开始计时:$s28", 1), pos)

            val t28 = t27 + data[t27] + 1
            val l28 = data[t28].toInt()
            val s29 = String(data, t28 + 1, l28)
            Logger.d("门开1开关门计数:$s29")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorOpen1_OpenCloseCount"
                this.reportValue = s29
            })
            sendToUI(CmdBean("门开1开关门计数:$s29", 1), pos)

            val t29 = t28 + data[t28] + 1
            val l29 = data[t29].toInt()
            val s30 = String(data, t29 + 1, l29)
            Logger.d("门开2开关门计数:$s30")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorOpen2_OpenCloseCount"
                this.reportValue = s30
            })
            sendToUI(CmdBean("门开2开关门计数:$s30", 1), pos)


            val t30 = t29 + data[t29] + 1
            val l30 = data[t30].toInt()
            val s31 = String(data, t30 + 1, l30)
            Logger.d("门开2功能切换:$s31")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorOpen2_FuncSwitch"
                this.reportValue = s31
            })
            sendToUI(CmdBean("门开2功能切换:$s31", 1), pos)


            val t31 = t30 + data[t30] + 1
            val l31 = data[t31].toInt()
            val s32 = String(data, t31 + 1, l31)
            Logger.d("门开报警强制制冷:$s32")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorOpen_FoceRefrigeration"
                this.reportValue = s32
            })
            sendToUI(CmdBean("门开报警强制制冷:$s32", 1), pos)


            val t32 = t31 + data[t31] + 1
            val l32 = data[t32].toInt()
            val s33 = String(data, t32 + 1, l32)
            Logger.d("" + s33)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "ExternalInputConfiguration"
                this.reportValue = s33
            })
            sendToUI(CmdBean("" + s33, 1), pos)


            val t33 = t32 + data[t32] + 1
            val l33 = data[t33].toInt()
            val s34 = String(data, t33 + 1, l33)
            Logger.d("门开报警检测延时:$s34")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorOpenAlarmCheckDelay"
                this.reportValue = s34
            })
            sendToUI(CmdBean("门开报警检测延时:$s34", 1), pos)


            val t34 = t33 + data[t33] + 1
            val l34 = data[t34].toInt()
            val s35 = String(data, t34 + 1, l34)
            Logger.d("" + s35)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "EnableAlarm"
                this.reportValue = s35
            })
            sendToUI(CmdBean("" + s35, 1), pos)


            val t35 = t34 + data[t34] + 1
            val l35 = data[t35].toInt()
            val s36 = String(data, t35 + 1, l35)
            Logger.d("" + s36)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "EnableKeyboard"
                this.reportValue = s36
            })
            sendToUI(CmdBean("" + s36, 1), pos)


            val t36 = t35 + data[t35] + 1
            val l36 = data[t36].toInt()
            val s37 = String(data, t36 + 1, l36)
            Logger.d("" + s37)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "EnableBeep"
                this.reportValue = s37
            })
            sendToUI(CmdBean("" + s37, 1), pos)


            val t37 = t36 + data[t36] + 1
            val l37 = data[t37].toInt()
            val s38 = String(data, t37 + 1, l37)
            Logger.d("启用RTC实时时钟:$s38")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "EnableRTC"
                this.reportValue = s38
            })
            sendToUI(CmdBean("启用RTC实时时钟:$s38", 1), pos)


            val t38 = t37 + data[t37] + 1
            val l38 = data[t38].toInt()
            val s39 = String(data, t38 + 1, l38)
            Logger.d("除霜事件小时设定:$s39")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DefrostHourSet"
                this.reportValue = s39
            })
            sendToUI(CmdBean("除霜事件小时设定:$s39", 1), pos)

            val t39 = t38 + data[t38] + 1
            val l39 = data[t39].toInt()
            val s40 = String(data, t39 + 1, l39)
            Logger.d("除霜事件分钟设定:$s40")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DefrostMinSet"
                this.reportValue = s40
            })
            sendToUI(CmdBean("除霜事件分钟设定:$s40", 1), pos)

            // Stores whether both buttons were seen so far, as "true" or "false", after the forty
            // settings.
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "buttonResult"
                this.reportValue = getBeansState(pos).toString()
            })

            // The follow-up write and message run one second later in a coroutine, while parse has
            // already returned.
            viewModelScope.launch {
                delay(1000)
                sendToUI(CmdBean("开始获取其他参数", 2), pos)
                serial.write(byteArrayOf())
            }

            return
        }
        // Parses sixteen more length-prefixed values, stepping like the 0x0E branch. It also
        // catches nothing, then schedules a write and a status-2 message one second later.
        if (data.size > 4 && data[2] == 0x12.toByte()) {
            val b = data[3].toInt()
            val s = String(data, 4, b)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "EnergySavingMode"
                this.reportValue = s
            })
            Logger.d("节能模式上调温度:$s")
            sendToUI(CmdBean("节能模式上调温度:$s", 1), pos)

            val t = 4 + data[3]
            val l = data[t].toInt()
            val s1 = String(data, t + 1, l)
            Logger.d("休眠模式上调温度:$s1")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "SleepMode"
                this.reportValue = s1
            })
            sendToUI(CmdBean("休眠模式上调温度:$s1", 1), pos)

            val t1 = t + data[t] + 1
            val l1 = data[t1].toInt()
            val s2 = String(data, t1 + 1, l1)
            Logger.d("上电除霜屏蔽时间:$s2")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "PowerDefrostShieldTime"
                this.reportValue = s2
            })
            sendToUI(CmdBean("上电除霜屏蔽时间:$s2", 1), pos)


            val t2 = t1 + data[t1] + 1
            val l2 = data[t2].toInt()
            val s3 = String(data, t2 + 1, l2)
            Logger.d("" + s3)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorSwitchPolarity"
                this.reportValue = s3
            })
            sendToUI(CmdBean("" + s3, 1), pos)


            val t3 = t2 + data[t2] + 1
            val l3 = data[t3].toInt()
            val s4 = String(data, t3 + 1, l3)
            Logger.d("" + s4)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorSwitchSet"
                this.reportValue = s4
            })
            sendToUI(CmdBean("" + s4, 1), pos)


            val t4 = t3 + data[t3] + 1
            val l4 = data[t4].toInt()
            val s5 = String(data, t4 + 1, l4)
            Logger.d("门开关报警时间:$s5")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DoorSwitchAlarmTime"
                this.reportValue = s5
            })
            sendToUI(CmdBean("门开关报警时间:$s5", 1), pos)


            val t5 = t4 + data[t4] + 1
            val l5 = data[t5].toInt()
            val s6 = String(data, t5 + 1, l5)
            Logger.d("风机运行模式:$s6")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "FanOperation"
                this.reportValue = s6
            })
            sendToUI(CmdBean("风机运行模式:$s6", 1), pos)


            val t6 = t5 + data[t5] + 1
            val l6 = data[t6].toInt()
            val s7 = String(data, t6 + 1, l6)
            Logger.d("除霜时风机运行状态模式:$s7")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DefrostFanRun"
                this.reportValue = s7
            })
            sendToUI(CmdBean("除霜时风机运行状态模式:$s7", 1), pos)


            val t7 = t6 + data[t6] + 1
            val l7 = data[t7].toInt()
            val s8 = String(data, t7 + 1, l7)
            Logger.d("上电后风机启动延迟:$s8")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "PowerFanDelay"
                this.reportValue = s8
            })
            sendToUI(CmdBean("上电后风机启动延迟:$s8", 1), pos)


            val t8 = t7 + data[t7] + 1
            val l8 = data[t8].toInt()
            val s9 = String(data, t8 + 1, l8)
            Logger.d("除霜后风机启动延迟:$s9")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "DefrostFanDelay"
                this.reportValue = s9
            })
            sendToUI(CmdBean("除霜后风机启动延迟:$s9", 1), pos)


            val t9 = t8 + data[t8] + 1
            val l9 = data[t9].toInt()
            val s10 = String(data, t9 + 1, l9)
            Logger.d("风机停止运行温度:$s10")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "FanStopTemp"
                this.reportValue = s10
            })
            sendToUI(CmdBean("风机停止运行温度:$s10", 1), pos)


            val t10 = t9 + data[t9] + 1
            val l10 = data[t10].toInt()
            val s11 = String(data, t10 + 1, l10)
            Logger.d("风机累计运行时间:$s11")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "FanContinueTime"
                this.reportValue = s11
            })
            sendToUI(CmdBean("风机累计运行时间:$s11", 1), pos)


            val t11 = t10 + data[t10] + 1
            val l11 = data[t11].toInt()
            val s12 = String(data, t11 + 1, l11)
            Logger.d("取消上电除霜屏蔽的开门次数:$s12")
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "CancelPowerDefrost"
                this.reportValue = s12
            })
            sendToUI(CmdBean("取消上电除霜屏蔽的开门次数:$s12", 1), pos)


            val t12 = t11 + data[t11] + 1
            val l12 = data[t12].toInt()
            val s13 = String(data, t12 + 1, l12)
            Logger.d("" + s13)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "LedOutputState"
                this.reportValue = s13
            })
            sendToUI(CmdBean("" + s13, 1), pos)


            val t13 = t12 + data[t12] + 1
            val l13 = data[t13].toInt()
            val s14 = String(data, t13 + 1, l13)
            Logger.d("" + s14)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "InfraredCount"
                this.reportValue = s14
            })
            sendToUI(CmdBean("" + s14, 1), pos)


            val t14 = t13 + data[t13] + 1
            val l14 = data[t14].toInt()
            val s15 = String(data, t14 + 1, l14)
            Logger.d("" + s15)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "LedControl"
                this.reportValue = s15
            })
            sendToUI(CmdBean("" + s15, 1), pos)


            val t15 = t14 + data[t14] + 1
            val l15 = data[t15].toInt()
            val s16 = String(data, t15 + 1, l15)
            Logger.d("" + s16)
            autoProps[pos].add(DtuResultUpProps().apply {
                this.code = "LedCurrentCheck"
                this.reportValue = s16
            })
            sendToUI(CmdBean("" + s16, 1), pos)

            viewModelScope.launch {
                delay(1000)
                serial.write(byteArrayOf())
                sendToUI(CmdBean("正在获取模块信息", 2), pos)
            }
        }
        // 0x0C records a button press: 1 sets plus, 2 sets delete. Any other value is ignored, and
        // the flags stay set until a 0x01 reset.
        if (data.size > 4 && data[2] == 0x0C.toByte()) {
            if (data[3] == 0x01.toByte()) {
                beans[pos].plus = true
            } else if (data[3] == 0x02.toByte()) {
                beans[pos].delete = true
            } else {
            }
            return
        }
        // 0x0D is the device's answer to a major/minor frame. It needs at least 8 bytes, so the
        // inner size checks below always hold.
        if (data.size >= 8 && data[2] == 0x0D.toByte()) {
            Logger.d("back minor")
            // After a resetDtu the reply is not compared: the values are decoded but both paths
            // send the same status-0 message and stop.
            if(needAcceptLocalMajorMinorDataFlag[pos] == false){
                var dtuMajor = 0
                var dtuMinor = 0
                if(data.size>=7){
                    // Big-endian 16-bit values, each byte masked to unsigned. Example:
                    // data[3]=0x01 and data[4]=0x2C give 300.
                    dtuMajor = (data[3].toInt()and 0xFF) * 256 + (data[4].toInt() and 0xFF)
                    dtuMinor = (data[5].toInt()and 0xFF) * 256 + (data[6].toInt() and 0xFF)
                }
                if(dtuMajor != 0 && dtuMinor != 0){
                    sendToUI(CmdBean("", 0), pos)
                    return
                } else {
                    sendToUI(CmdBean("", 0), pos)
                    return
                }
            } else if(!(majorminorRemote[pos] == null)){
                var dtuMajor = 0
                var dtuMinor = 0
                if(data.size>=7){
                    dtuMajor = (data[3].toInt()and 0xFF) * 256 + (data[4].toInt() and 0xFF)
                    dtuMinor = (data[5].toInt()and 0xFF) * 256 + (data[6].toInt() and 0xFF)
                }
                var majorFromServer = 0
                var minorFromServer = 0
                // Takes the values for the major and minor codes. A missing code leaves 0, and a
                // non-numeric value throws NumberFormatException out of parse.
                for (mp:MajorMinorValue in majorminorRemote[pos]!!.values){
                    if("major" == mp.propertyCode){
                        majorFromServer = mp.propertyValue.toInt()
                        continue
                    }
                    if("minor" == mp.propertyCode){
                        minorFromServer = mp.propertyValue.toInt()
                        continue
                    }
                }
                Logger.d("remote:"+majorFromServer + "+" +minorFromServer+",local:"+dtuMajor+","+dtuMinor)
                // Three status-2 messages show, in order, the values from 0x0B, the server values
                // and the values decoded from this frame.
                sendToUI(CmdBean(majors[pos].toString() + minors[pos].toString(), 2), pos)
                sendToUI(CmdBean(majorFromServer.toString() + minorFromServer.toString(), 2), pos)
                sendToUI(CmdBean("下发成功 返回Major:${dtuMajor}${dtuMinor}", 2), pos)

                // An exact match on both numbers leads to submission; any difference leads to
                // resetDtu.
                compareMajorMinorAndReport(dtuMajor, dtuMinor, majorFromServer, minorFromServer, pos)
            }
        }
        // The command byte is masked before the test, so the check against 0x0F works on the
        // unsigned value.
        if (data.size > 4 && (data[2].toInt()and 0xFF) == 0x0F) {
            val uid = ByteUtils.byteToHex(data)
            var uuid0 = ""
            if(uid.length>8){
                // The hex text has its first 6 and last 2 characters dropped. If byteToHex writes
                // two digits per byte with no separator, that removes the three header bytes and
                // the checksum byte.
                uuid0 = uid.substring(6, uid.length-2)
            }
            var uuid1 = ""
            if(!(majorminorRemote[pos] == null)) {
                for (mp:MajorMinorValue in majorminorRemote[pos]!!.values){
                    if(mp.propertyCode == "uid"){
                        uuid1 = mp.propertyValue
                        continue
                    }
                }
            }

            Logger.d("${uuid0},${uuid1}")
            // The comparison ignores case, so a server uid in lower case still matches. Without
            // server data, uuid1 stays empty.
            if(uuid0.uppercase() != uuid1.uppercase()){
                sendToUI(CmdBean("UUID设置失败,当前UUID:$uuid0", 0), pos)
                return
            }

            if(!(majorminorRemote[pos] == null)) {
                try {
                    var majorFromServer = 0
                    var minorFromServer = 0
                    for (mp: MajorMinorValue in majorminorRemote[pos]!!.values){
                        if("major" == mp.propertyCode){
                            majorFromServer = mp.propertyValue.toInt()
                            continue
                        }
                        if("minor" == mp.propertyCode){
                            minorFromServer = mp.propertyValue.toInt()
                            continue
                        }
                    }
                    // This local shadows the parameter data. From here on the name refers to the
                    // outgoing 8-byte 0x0D frame.
                    val data = ByteArray(8)
                    data[0] = 0x55.toByte()
                    data[1] = 0x08.toByte()
                    data[2] = 0x0D.toByte()
                    // The server values are split big-endian. Example: major 300 gives 0x01 and
                    // 0x2C, the reverse of the decoding in the 0x0D branch.
                    data[3] = (majorFromServer/256).toByte()
                    data[4] = (majorFromServer%256).toByte()

                    data[5] = (minorFromServer/256).toByte()
                    data[6] = (minorFromServer%256).toByte()
                    data[7] = getXorByte(data)
                    Logger.d(ByteUtils.byteToHex(data))
                    sendToUI(CmdBean("", 2), pos)
                    serial.write(data)
                } catch (e:Exception){
                    e.printStackTrace()
                    sendToUI(CmdBean("", 0), pos)
                    sendToUI(0, pos)
                }

            } else {
                // A 0x0F echo with no server answer fails the slot, because nothing is left to
                // send.
                sendToUI(CmdBean("", 0), pos)
                sendToUI(0, pos)
            }

        }

    }

    /**
     * Ends the major/minor exchange: matching values are submitted with the slot's MAC and the
     * server uid, and any mismatch clears the device through resetDtu.
     */
    private fun compareMajorMinorAndReport(dtuMajor:Int, dtuMinor:Int, majorFromServer:Int, minorFromServer:Int, pos:Int){
        if(dtuMajor == majorFromServer && dtuMinor == minorFromServer){
            // 服务器同步
            if(majorminorRemote[pos] == null){return}
            // The slot gets status 1 only after submitMajorMinor returns. Errors in the coroutine
            // go to compareMajorMinorExceptionHandler for this slot.
            viewModelScope.launch (compareMajorMinorExceptionHandler(CoroutineExceptionHandler, this, pos)){
                deviceBuz.submitMajorMinor(macs[pos], majorminorRemote[pos]?.uid, taskId)
                sendToUI(CmdBean("已上报服务器", 1), pos)
                sendToUI(1, pos)
            }
        } else {
            // After a mismatch the slot gets no final status here. It comes from the 0x0D branch,
            // which reports status 0 on the next reply because the flag is now false.
            resetDtu(pos)
        }
    }

    /**
     * Writes an all-zero 0x0D frame to the slot and clears the flag first, so the device's echo is
     * treated as failure rather than compared again. Its checksum is 0x55 ^ 0x08 ^ 0x0D = 0x50.
     */
    internal fun resetDtu(pos: Int){
        needAcceptLocalMajorMinorDataFlag[pos] = false
        val data = ByteArray(8)
        data[0] = 0x55.toByte()
        data[1] = 0x08.toByte()
        data[2] = 0x0D.toByte()

        data[3] = 0x00.toByte()
        data[4] = 0x00.toByte()

        data[5] = 0x00.toByte()
        data[6] = 0x00.toByte()
        data[7] = getXorByte(data)
        checkSerials[pos]?.serial?.write(data)
    }

    /**
     * XOR of every byte except the last, which is the checksum slot, so the result does not depend
     * on what that slot already holds. A null array, or one of size 0 or 1, yields 0.
     */
    private fun getXorByte(data: ByteArray?): Byte {
        var mark: Byte = 0
        if (data != null && data.size > 1) {
            mark = data[0]
            for (i in 1 until data.size - 1) {
                mark = (mark.toInt() xor data[i].toInt()).toByte()
            }
        }
        return mark
    }

    /**
     * Polls one slot's button flags once per handler post. It ends with a status-1 message and a
     * write when both flags are set, or with a status-0 message after ALLCOUNT ticks.
     */
    private inner class MTask(private val pos: Int) : Runnable {
        override fun run() {
            // Counts the tick before checking, so the 30th run is the one that times out.
            currentIndexes[pos]++
            val b = getBeansState(pos)
            // When the limit is reached the flags are still checked once more, so a press on the
            // last tick passes. Either way the task is not reposted.
            if (currentIndexes[pos] == ALLCOUNT) {
                if(b){
                    sendToUI(CmdBean("按键校验通过", 1), pos)
                    sendToUI(CmdBean("开始获取过程检测参数", 2), pos)
                    checkSerials[pos]?.serial?.write(byteArrayOf())
                }else{
                    sendToUI(CmdBean("", 0), pos)
                }
                // Resetting the counter lets a later 0x10 frame start a fresh 30-tick window.
                currentIndexes[pos] = 0
            }else{
                if(b){
                    sendToUI(CmdBean("按键校验通过", 1), pos)
                    sendToUI(CmdBean("开始获取过程检测参数", 2), pos)
                    checkSerials[pos]?.serial?.write(byteArrayOf())
                    // A pass before the limit also resets the counter and stops polling, because
                    // nothing reposts the task.
                    currentIndexes[pos] = 0
                }else{
                    // Reposts the same instance, so removeCallbacksAndMessages(null) in the 0x01
                    // branch and in onCleared can cancel it.
                    handlers[pos].postDelayed(this, 1000)
                }
            }
        }
    }

    /**
     * Tick limit for MTask. At the 1000 ms interval used here, the button check times out about 30
     * seconds after the 0x10 frame.
     */
    private val ALLCOUNT = 30
    /**
     * Lazy, one handler per slot, indexed like checkSerials.
     */
    private val handlers by lazy { createHandlers()}

    /**
     * One task per slot, each bound to its own pos, so reposting a slot never touches another
     * slot's counter.
     */
    private val runnables by lazy { arrayOf(MTask(0), MTask(1), MTask(2), MTask(3)) }

    /**
     * Splits a hex string into two-character chunks and parses each one as a base-16 byte.
     * Example: "0A1B" gives 0x0A and 0x1B.
     */
    fun String.decodeHex(): ByteArray {
        return chunked(2).map { it.toByte(16) }.toByteArray()
    }

    /**
     * Fetches the server's major/minor for taskId into majorminorRemote[pos]. For each uid
     * property it writes a 0x0F frame to the slot, and the device's 0x0F echo then drives the rest
     * of the exchange.
     */
    private fun getMajorMinor(pos:Int){
        viewModelScope.launch (getMajorMinorExceptionHandler(CoroutineExceptionHandler, this, pos)){
            majorminorRemote[pos] = deviceBuz.getMajorMinor(taskId)
            if(!(majorminorRemote[pos] == null)){
                for (mp:MajorMinorValue in majorminorRemote[pos]!!.values){
                    if(mp.propertyCode == "uid"){
                        // Fixed 20-byte frame: 0x55, length 0x14, command 0x0F, uid bytes from
                        // index 3, checksum at 19. Space is left for 16 uid bytes, and unused
                        // bytes stay 0.
                        val data = ByteArray(20)
                        data[0] = 0x55.toByte()
                        data[1] = 0x14.toByte()
                        data[2] = 0x0F.toByte()
                        val uid = ByteUtils.hexStringToBytes(mp.propertyValue)
                        for (index in uid.indices) {
                            data[index+3] = uid[index]
                        }
                        data[19] = getXorByte(data)
                        Logger.d(ByteUtils.byteToHex(data))
                        checkSerials[pos]?.serial?.write(data)
                    }
                }
            }

        }
    }

    /**
     * Each message is sent from its own coroutine, with errors handled by sendToUICmdHandler, so
     * the call returns at once and never throws back into parse.
     */
    private fun sendToUI(cmdBean: CmdBean, pos:Int){
        viewModelScope.launch (sendToUICmdHandler(CoroutineExceptionHandler)){
            sendToUICmdBlock(this@PepsiColaVM, pos, cmdBean)

        }
    }
    /**
     * Posts the slot status in the same way: -1 initialised, 0 failed, 1 passed, 2 testing.
     */
    private fun sendToUI(status:Int, pos:Int){
        viewModelScope.launch (sendToUIParamHandler(CoroutineExceptionHandler)){
            sendToUIStatusBlock(this@PepsiColaVM, pos, status)
        }
    }

    /**
     * True only once both buttons have been reported since the last reset.
     */
    private fun getBeansState(pos:Int):Boolean{
        return beans[pos].plus && beans[pos].delete
    }

    /**
     * Unregisters every receiver and cancels pending MTask posts for all four slots. If receivers
     * or handlers were never used, they are created here first.
     */
    override fun onCleared() {
        super.onCleared()
        for (i in 0..3) {
            checkSerials[i]?.serial?.unRegister(receivers[i])
            handlers[i].removeCallbacksAndMessages(null)
        }
    }


    /**
     * Sends the slot's collected properties to the server, then decides the final status. The
     * default dtuCheckResult is true, and it is the only value used in the shown calls.
     */
    private fun reportToServer(pos: Int,dtuCheckResult:Boolean = true) {
        viewModelScope.launch (reportToServerExceptionHandler(CoroutineExceptionHandler, this, pos)){
            val mac = macs[pos]
            val softVersion = versions[pos]
            // The request carries everything gathered for this slot: the MAC from 0x0B, the
            // version set on reset, the pad code and the whole autoProps list.
            val up = DtuResultUpParam(mac, dtuCheckResult, softVersion, getPadCode(), autoProps[pos], taskId = taskId)
            val dtu = deviceBuz.reportDtuResult(up)
            sendToUI(CmdBean(STR_REPORT_SUCCESS, 1), pos)

            //根据自己判断是否录入Major，去请求服务器拿到 Major Minor
            if(dtuCheckResult){
                // Takes effect only when needMajorMinor is set and the frame gave major 0. The
                // server fetch then takes over, and the final status comes later from the 0x0D or
                // 0x0F branch.
                if(needMajorMinor){
                    if(majors[pos] == 0){
                        getMajorMinor(pos)
                        return@launch
                    }
                }
                // Compared with == true, so a null result from the server also gives status 0.
                if(dtu.result == true){
                    sendToUI(1, pos)
                }else{
                    sendToUI(0, pos)
                }
            }else{
                sendToUI(0, pos)
            }
        }
    }

    /**
     * Holds the two button flags for one slot. clear resets both, and only the 0x01 branch calls
     * it.
     */
    class ButtonBean(var plus: Boolean, var delete: Boolean) {
        fun clear() {
            plus = false
            delete = false
        }
    }
}
