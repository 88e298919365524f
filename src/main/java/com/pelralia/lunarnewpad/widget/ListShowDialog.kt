/*
 * Builds its rows from data and places itself only in onCreate, which a Dialog runs on its first
 * show, so the list and the anchor must be set before then.
 */
package com.pelralia.lunarnewpad.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.pelralia.lunarnewpad.R
import kotlinx.android.synthetic.main.item_list_show.view.*

/** A popup list under the view given by [setPositionView]; a tap on a row tells the listener its position and closes. */
class ListShowDialog(context: Context) : Dialog(context) {

    // icon is a drawable resource id, passed to setImageResource.
    class ListShowData(val text: String, val icon: Int)

    interface ListShowDialogListener {
        fun clicked(pos: Int)
    }

    val data = ArrayList<ListShowData>()
    private var listener: ListShowDialogListener? = null
    private var positionView: View? = null

    fun setListShowDialogListener(listener: ListShowDialogListener) {
        this.listener = listener
    }

    fun setPositionView(view: View) {
        positionView = view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        // Each row keeps its own index in pos, and that index is what the listener receives.
        data.forEachIndexed { pos, item ->
            val row = LayoutInflater.from(context).inflate(R.layout.item_list_show, list, false)
            row.iv_icon_item.setImageResource(item.icon)
            row.tv_text_item.text = item.text
            row.setOnClickListener {
                // The listener runs before the dialog closes.
                listener?.clicked(pos)
                dismiss()
            }
            list.addView(row)
        }
        setContentView(list)
        // Without an anchor, the window keeps its default placement.
        positionView?.let { anchor ->
            val location = IntArray(2)
            anchor.getLocationOnScreen(location)
            window?.attributes = window?.attributes?.apply {
                // TOP or START makes x and y offsets from the screen's top-left corner; for
                // example, an anchor at (40, 100) with height 48 puts the dialog at x 40, y 148,
                // just below it.
                gravity = Gravity.TOP or Gravity.START
                x = location[0]
                y = location[1] + anchor.height
            }
        }
    }
}
