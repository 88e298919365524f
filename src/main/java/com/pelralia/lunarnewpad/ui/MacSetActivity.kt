/*
 * Edits the saved MAC: shows the stored value, or an empty field when none is stored, and on save
 * stores the trimmed text and closes.
 */
package com.pelralia.lunarnewpad.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pelralia.lunarnewpad.R
import com.cj.base.base.CBaseActivity
import com.cj.base.utils.toast
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_mac_set.*

/** The MAC that PepsiColaVM.sendMac sends to the boards, kept as Hawk "send_mac". */
class MacSetActivity : CBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mac_set)
        et_mac.setText(Hawk.get("send_mac", ""))
        btn_save_mac.setOnClickListener {
            // Stored as typed apart from the trim; DtuCheckTest shows a form with colons, such as
            // 11:22:33:44:55:66, reaching the board as its twelve hex digits.
            Hawk.put("send_mac", et_mac.text.toString().trim())
            toast(getString(R.string.mac_saved))
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun open(context: Context) {
            context.startActivity(Intent(context, MacSetActivity::class.java))
        }
    }
}
