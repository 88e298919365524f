/*
 * Shows each task's title in a RecyclerView row and passes taps, by adapter position, to the one
 * listener set on it; with no listener set, taps do nothing.
 */
package com.pelralia.lunarnewpad.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelralia.lunarnewpad.R
import com.pelralia.lunarnewpad.bean.TaskVo

class MainAdapter : RecyclerView.Adapter<MainAdapter.Holder>() {

    interface MainAdapterListener {
        fun clicked(pos: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Filled by the host; the list shows changes only after one of the adapter's notify calls.
     */
    val data = ArrayList<TaskVo>()
    private var listener: MainAdapterListener? = null

    fun setMainAdapterListener(listener: MainAdapterListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_main, parent, false))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        (holder.itemView as TextView).text = data[position].titleName
        // The position is read at tap time, not at bind time, so it stays right after rows move;
        // it is -1 while the row is being removed.
        holder.itemView.setOnClickListener { listener?.clicked(holder.bindingAdapterPosition) }
    }
}
