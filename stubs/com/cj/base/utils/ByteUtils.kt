// Stand-in for the maker's base library (com.cj.base), which no registry serves: only what this app calls.
package com.cj.base.utils

object ByteUtils {

    /** The bytes as upper-case hex digits, two a byte, with [separator] between bytes. */
    @JvmStatic
    @JvmOverloads
    fun byteToHex(bytes: ByteArray, separator: String = ""): String =
        bytes.joinToString(separator) { String.format("%02X", it.toInt() and 0xFF) }

    /** The bytes that a string of hex digits (two a byte, any case) stands for. */
    @JvmStatic
    fun hexStringToBytes(hex: String): ByteArray =
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
