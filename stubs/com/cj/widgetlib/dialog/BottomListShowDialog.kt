// Stand-in for the maker's widget library (com.cj.widgetlib), which no registry serves: only what this app calls.
package com.cj.widgetlib.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** A list of [data] at the bottom of the screen; a tap on an entry tells the listener its position and closes. */
open class BottomListShowDialog(context: Context) : Dialog(context) {

    interface BottomListDialogListener {
        fun clicked(pos: Int)
    }

    val data = ArrayList<String>()
    private var listener: BottomListDialogListener? = null

    fun setBottomListDialogListener(listener: BottomListDialogListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        data.forEachIndexed { pos, text ->
            list.addView(TextView(context).apply {
                this.text = text
                textSize = 18f
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
                setPadding(0, 32, 0, 32)
                setOnClickListener {
                    listener?.clicked(pos)
                    dismiss()
                }
            })
        }
        setContentView(list)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
