/*
 * Login screen: the button shows a progress dialog and calls UserVM.login; on success it opens
 * MainActivity and finishes, and on failure it toasts the server's message.
 */
package com.pelralia.lunarnewpad.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelralia.lunarnewpad.R
import com.pelralia.lunarnewpad.vm.UserVM
import com.cj.base.base.CBaseActivity
import com.cj.base.utils.toast
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : CBaseActivity() {

    val vm: UserVM by lazy { ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(UserVM::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        btn_login.setOnClickListener {
            showDialog()
            // UserVM saves the token and the user name before it posts success, so MainActivity's
            // first task fetch already carries the token.
            vm.login(et_name_login.text.toString(), et_pwd_login.text.toString())
        }
        vm.resultLiveData.observe(this, Observer { result ->
            dismissDialog()
            result.onSuccess {
                MainActivity.open(this)
                // Finishing keeps Back from returning to the login form.
                finish()
            }.onFailure { toast(it.message ?: "") }
        })
    }

    companion object {
        @JvmStatic
        fun open(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }
}
