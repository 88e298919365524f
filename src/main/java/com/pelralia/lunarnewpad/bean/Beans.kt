/*
 * Shapes of the data sent to and from the server as JSON through Gson, plus the message type each
 * board's list shows.
 */
package com.pelralia.lunarnewpad.bean

/** A message for a board's list; type 0 failed, 1 passed, 2 testing. */
class CmdBean(val text: String, val type: Int)

class TaskVo(val id: String, val titleName: String?, val checkType: Int, val dtuType: Int, val needMajorMinor: Boolean)

class LoginVo(val token: String, val userName: String?)

class DtuResultUpProps {
    var code: String? = null
    var name: String? = null
    var reportValue: String? = null
}

/**
 * One board's check report; taskId stays null when no task id is given.
 */
class DtuResultUpParam(
    val mac: String,
    val dtuCheckResult: Boolean,
    val softVersion: String,
    val padCode: String,
    val props: List<DtuResultUpProps>,
    val taskId: String? = null
)

/** The server's judgement of a report. */
class DtuResultVo(val result: Boolean?)

class MajorMinorValue(val propertyCode: String, val propertyValue: String)

/**
 * uid may be null; DeviceBuz.submitMajorMinor sends it on as given.
 */
class MajorMinorPo(val uid: String?, val values: List<MajorMinorValue>)
