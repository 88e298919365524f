// Stand-in for the maker's base library (com.cj.base), which no registry serves: only what this app calls.
package com.cj.base.base

import android.app.Dialog
import android.widget.ProgressBar
import androidx.activity.ComponentActivity

open class CBaseActivity : ComponentActivity() {

    private var loadingDialog: Dialog? = null

    /** Shows a loading dialog until [dismissDialog]. */
    fun showDialog() {
        if (loadingDialog?.isShowing == true) return
        loadingDialog = Dialog(this).apply {
            setContentView(ProgressBar(context))
            setCancelable(false)
            show()
        }
    }

    fun dismissDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
    }
}
