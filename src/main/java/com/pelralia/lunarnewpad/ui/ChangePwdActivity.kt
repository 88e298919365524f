/*
 * Password change screen: submit shows a progress dialog and calls UserVM, and the observed result
 * hides the dialog and then either toasts success and closes or toasts the server's message.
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
import kotlinx.android.synthetic.main.activity_change_pwd.*

class ChangePwdActivity : CBaseActivity() {

    // NewInstanceFactory needs UserVM's no-argument constructor; the ViewModel outlives rotations
    // of this activity.
    val vm: UserVM by lazy { ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(UserVM::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd)
        btn_submit_pwd.setOnClickListener {
            showDialog()
            vm.changePwd(et_old_pwd.text.toString(), et_new_pwd.text.toString())
        }
        // Every result, success or failure, hides the dialog shown at submit; a failure with no
        // message toasts an empty string.
        vm.resultLiveData.observe(this, Observer { result ->
            dismissDialog()
            result.onSuccess {
                toast(getString(R.string.change_pwd_success))
                finish()
            }.onFailure { toast(it.message ?: "") }
        })
    }

    companion object {
        @JvmStatic
        fun open(context: Context) {
            context.startActivity(Intent(context, ChangePwdActivity::class.java))
        }
    }
}
