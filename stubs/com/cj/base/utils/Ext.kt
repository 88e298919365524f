// Stand-in for the maker's base library (com.cj.base), which no registry serves: only what this app calls.
package com.cj.base.utils

import android.content.Context
import android.widget.Toast
import com.orhanobut.logger.Logger

fun String.logD() = Logger.d(this)

fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
