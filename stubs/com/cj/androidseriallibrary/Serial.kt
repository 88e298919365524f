// Stand-in for the maker's serial port library (com.cj.androidseriallibrary), which no registry serves. The port is
// a device: here nothing is opened; what the app writes is kept in order in [written], and the board's side is
// played by calling [receive], which hands the bytes to every registered receiver.
package com.cj.androidseriallibrary

class Serial(val path: String, val baudRate: Int) {

    fun interface SerialReceiver {
        fun onReceive(data: ByteArray, serial: Serial)
    }

    private val receivers = ArrayList<SerialReceiver>()
    val written = ArrayList<ByteArray>()
    var isOpen = true
        private set

    fun register(receiver: SerialReceiver) {
        if (receiver !in receivers) receivers.add(receiver)
    }

    fun unRegister(receiver: SerialReceiver) {
        receivers.remove(receiver)
    }

    fun write(data: ByteArray) {
        if (isOpen) written.add(data)
    }

    /** The board's side: bytes that arrive on this port. */
    fun receive(data: ByteArray) {
        if (isOpen) receivers.toList().forEach { it.onReceive(data, this) }
    }

    fun close() {
        isOpen = false
        receivers.clear()
    }
}
