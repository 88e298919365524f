package com.pelralia.lunarnewpad.widget

import android.content.Context
import com.cj.widgetlib.dialog.BottomListShowDialog

/** The log-out choice at the bottom of the task screen. */
class LoginoutDialog(context: Context) : BottomListShowDialog(context)
