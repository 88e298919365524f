package com.pelralia.lunarnewpad.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/** Half the given dimen on each side of an item, so that grid items stand the whole dimen apart. */
class GridItemDecoration(context: Context, @DimenRes space: Int) : RecyclerView.ItemDecoration() {

    private val half = context.resources.getDimensionPixelSize(space) / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(half, half, half, half)
    }
}
