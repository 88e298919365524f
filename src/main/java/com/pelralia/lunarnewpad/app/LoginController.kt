package com.pelralia.lunarnewpad.app

import androidx.lifecycle.MutableLiveData

object LoginController {
    /** true once the user has logged out and the login screen is to show. */
    val toLoginLiveData = MutableLiveData<Boolean>()
}
