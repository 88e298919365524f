package com.pelralia.lunarnewpad.buz.serial

import com.cj.androidseriallibrary.Serial

class HiroSerial(val serial: Serial)

/** The four board ports of a fixture. Opening them again closes the ones opened before. */
open class SerialManager(private val paths: Array<String>) {

    protected val serials = arrayOfNulls<HiroSerial>(paths.size)

    fun createSerials(baudRate: Int) {
        for (i in paths.indices) {
            serials[i]?.serial?.close()
            serials[i] = HiroSerial(Serial(paths[i], baudRate))
        }
    }
}

object HiroSerialManager : SerialManager(arrayOf("/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4")) {
    fun getHiroSerials() = serials
}

object PtpSerialManager : SerialManager(arrayOf("/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyUSB2", "/dev/ttyUSB3"))
