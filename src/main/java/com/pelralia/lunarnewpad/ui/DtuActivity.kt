/*
 * Shows one card for each of the four boards and keeps each card in step with PepsiColaVM.
 * onCreate first hands the intent's Major/Minor flag and task id to the ViewModel. For each board
 * it binds the status LiveData to the status text and colour, and adds each new message as a
 * coloured line. It calls vm.startListener only after all observers are in place.
 */
package com.pelralia.lunarnewpad.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelralia.lunarnewpad.R
import com.pelralia.lunarnewpad.vm.PepsiColaVM
import com.cj.base.base.CBaseActivity
import kotlinx.android.synthetic.main.activity_dtu.*
import kotlinx.android.synthetic.main.item_board.view.*

/** The check of up to four boards: each board's status and messages. */
class DtuActivity : CBaseActivity() {

    val vm: PepsiColaVM by lazy { ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(PepsiColaVM::class.java) }

    // by status + 1 (-1 started, 0 failed, 1 passed, 2 testing), and by a message's type + 1
    private val colors = intArrayOf(R.color.status_started, R.color.msg_failed, R.color.msg_passed, R.color.msg_testing)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dtu)
        // Missing extras give false and null, which is what the two-argument open leaves them as.
        vm.needMajorMinor = intent.getBooleanExtra(EXTRA_NEED_MAJOR_MINOR, false)
        vm.taskId = intent.getStringExtra(EXTRA_TASK_ID)
        // Read at status + 1, so the array needs four entries, covering -1 to 2.
        val statusTexts = resources.getStringArray(R.array.dtu_status)
        for (i in 0..3) {
            val board = layoutInflater.inflate(R.layout.item_board, ll_boards_dtu, false)
            ll_boards_dtu.addView(board)
            board.tv_name_board.text = getString(R.string.board, i + 1)
            vm.statusBeans[i].observe(this, Observer {
                // For example, status 2 shows statusTexts[3] on colors[3], R.color.msg_testing.
                board.tv_status_board.text = statusTexts[it + 1]
                board.tv_status_board.setBackgroundColor(getColor(colors[it + 1]))
            })
            vm.msgBeans[i].observe(this, Observer {
                // Each message adds a new view, and this screen never removes one while it lives.
                board.ll_msg_board.addView(TextView(this).apply {
                    text = it.text
                    setTextColor(getColor(colors[it.type + 1]))
                })
            })
        }
        vm.startListener()
    }

    companion object {
        const val EXTRA_DTU_TYPE = "dtuType"
        const val EXTRA_NEED_MAJOR_MINOR = "needMajorMinor"
        const val EXTRA_TASK_ID = "taskId"

        @JvmStatic
        fun open(context: Context, dtuType: Int) {
            // Sets no Major/Minor flag and no task id, so the screen reads false and null.
            context.startActivity(Intent(context, DtuActivity::class.java).putExtra(EXTRA_DTU_TYPE, dtuType))
        }

        @JvmStatic
        fun open(context: Context, dtuType: Int, needMajorMinor: Boolean, id: String) {
            context.startActivity(Intent(context, DtuActivity::class.java).putExtra(EXTRA_DTU_TYPE, dtuType)
                .putExtra(EXTRA_NEED_MAJOR_MINOR, needMajorMinor).putExtra(EXTRA_TASK_ID, id))
        }
    }
}
