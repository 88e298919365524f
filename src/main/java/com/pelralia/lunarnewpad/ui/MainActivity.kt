/*
 * Shows the logged-in user's task grid, loads it through MainVM and pairs each load with a serial
 * setup chosen from the first task. Each onResume starts a pull-to-refresh, which calls
 * vm.getTask; the taskGetActionLiveData observer then swaps the grid or the empty-state views,
 * refills the adapter and opens a serial manager. The top-right menu opens password change,
 * logout, MAC setup, a version check and a protocol picker. The version check runs through
 * DownloadViewModel events, ending in a toast, an error or an install of the downloaded file.
 */
package com.pelralia.lunarnewpad.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.pelralia.lunarnewpad.R
import com.pelralia.lunarnewpad.adapter.MainAdapter
import com.pelralia.lunarnewpad.app.LoginController
import com.pelralia.lunarnewpad.buz.serial.HiroSerialManager
import com.pelralia.lunarnewpad.buz.serial.PtpSerialManager
import com.pelralia.lunarnewpad.vm.MainVM
import com.pelralia.lunarnewpad.widget.GridItemDecoration
import com.pelralia.lunarnewpad.widget.ListShowDialog
import com.pelralia.lunarnewpad.widget.LoginoutDialog
import com.cj.base.base.CBaseActivity
import com.cj.base.utils.download.AppInfoResultHaveUpdateVersionEvent
import com.cj.base.utils.download.AppInfoResultJumpToLoginEvent
import com.cj.base.utils.download.AppInfoResultNewestVersionEvent
import com.cj.base.utils.download.DownloadViewModel
import com.cj.base.utils.download.EventObserver
import com.cj.base.utils.download.installNormal
import com.cj.base.utils.logD
import com.cj.base.utils.toast
import com.cj.widgetlib.dialog.BottomListShowDialog
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : CBaseActivity() {

    // NewInstanceFactory builds MainVM through a no-argument constructor; lazy defers creation
    // until the first access in onCreate.
    val vm: MainVM by lazy { ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(MainVM::class.java)}
    val downloadVM: DownloadViewModel by lazy { ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(DownloadViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The empty-state views stay up until a load succeeds with at least one task.
        showTaskList(false)
        srl_main.apply {
            setEnableLoadMore(false)
            // The refresh itself only starts the request; the spinner is stopped in the
            // taskGetActionLiveData observer.
            setOnRefreshListener {
                vm.getTask()
            }
        }
        iv_more_main.setOnClickListener {
            showPersonDialog()
        }
        rcv_main.adapter = adapter
        rcv_main.addItemDecoration(GridItemDecoration(this, R.dimen.dp_20))
        // Three columns, so items fill rows left to right, e.g. the fourth task opens the second
        // row.
        rcv_main.layoutManager = GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
        adapter.setMainAdapterListener(object : MainAdapter.MainAdapterListener {
            override fun clicked(pos: Int) {
                // Taps on items whose checkType is not 0 do nothing; dtuType 2 or 3 also passes
                // needMajorMinor and the id.
                if(adapter.data[pos].checkType == 0){
                    if(adapter.data[pos].dtuType == 2 || adapter.data[pos].dtuType == 3) {
                        DtuActivity.open(this@MainActivity, adapter.data[pos].dtuType, adapter.data[pos].needMajorMinor, adapter.data[pos].id)
                    }
                    else{
                        DtuActivity.open(this@MainActivity, adapter.data[pos].dtuType)
                    }
                }
            }
        })
        // On a false result only the spinner and dialog are cleared, so the grid keeps whatever
        // the last successful load put in it.
        vm.taskGetActionLiveData.observe(this, Observer {
            if(srl_main.isRefreshing){
                srl_main.finishRefresh()
            }
            dismissDialog()
            if(it == true){
                if(vm.taskGetVo != null && vm.taskGetVo!!.size != 0){
                    showTaskList(true)
                }
                else{
                    showTaskList(false)
                }
                val taskGetVo = vm.taskGetVo
                if(taskGetVo != null){
                    // The list is replaced wholesale, and notifyDataSetChanged then redraws every
                    // cell.
                    adapter.data.clear()
                    adapter.data.addAll(taskGetVo)
                    adapter.notifyDataSetChanged()
                    if(taskGetVo.size > 0){
                        // Only the first task decides the serial setup, e.g. a first task with
                        // dtuType 3 gives HiroSerialManager at 115200 even if later tasks have
                        // other types.
                        if(taskGetVo[0].dtuType == 2 || taskGetVo[0].dtuType == 3) {
                            HiroSerialManager.createSerials(115200)
                        }
                        else{
                            PtpSerialManager.createSerials(9600)
                        }
                        // The title comes from the first task as well.
                        tv_title_main.text = taskGetVo[0].titleName
                    }
                }
            }
        })
        downloadVM.appInfoResultEventLiveData.observe(this, EventObserver {
            when (it) {
                is AppInfoResultJumpToLoginEvent -> {
                    "AppInfoResultJumpToLoginEvent".logD()
                    dismissDialog()
                }
                is AppInfoResultNewestVersionEvent -> { // 显示最新版本号
                    toast(StringUtils.getString(R.string.newestVersionTip) + downloadVM.getLocalVersionName(this))
                    dismissDialog()
                }
                is AppInfoResultHaveUpdateVersionEvent -> {
                    // No dismissDialog here, so the progress dialog from the menu stays until the
                    // finish event or an error arrives.
                    downloadVM.downloadApk(this, it.appInfo.downloadUrl, it.appInfo.versionCode)
                }
            }
        })
        // Any download or version-check error shows its message, when it has one, and closes the
        // dialog.
        downloadVM.toastErrorLiveData.observe(this, EventObserver {
            it.message?.let { it1 -> toast(it1) }
            dismissDialog()
        })
        downloadVM.progressLiveData.observe(this, Observer {
            "progressEvent = $it".logD()
        })
        downloadVM.finishEventLiveData.observe(this, EventObserver {
            dismissDialog()
            // The dialog is closed before installNormal gets the file that downloadApk wrote.
            installNormal(this, downloadVM.getFile(this))
        })
        // The user name is set once per creation and is not updated on resume.
        tv_name_title.text = vm.getUserName()
    }

    companion object{
        @JvmStatic
        fun open(context: Context){
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
    }

    override fun onResume() {
        super.onResume()
        // Reloads tasks every time the screen comes to the front, e.g. when returning from
        // DtuActivity.
        srl_main.autoRefresh()
    }

    // true shows the title, icon and grid and hides the empty-state image and hints; false does
    // the reverse.
    private fun showTaskList(isShowTaskList: Boolean){
        if(isShowTaskList){
            iv_notask_main.visibility = View.GONE
            tv_notask_main.visibility = View.GONE
            tv_refreshhint_main.visibility = View.GONE
            tv_title_main.visibility = View.VISIBLE
            iv_icon_main.visibility = View.VISIBLE
            rcv_main.visibility = View.VISIBLE
        }
        else{
            iv_notask_main.visibility = View.VISIBLE
            tv_notask_main.visibility = View.VISIBLE
            tv_refreshhint_main.visibility = View.VISIBLE
            iv_icon_main.visibility = View.GONE
            tv_title_main.visibility = View.GONE
            rcv_main.visibility = View.GONE
        }
    }

    private fun showPersonDialog(){
        val dialog = ListShowDialog(this)
        dialog.setListShowDialogListener(object : ListShowDialog.ListShowDialogListener {
            override fun clicked(pos: Int) {
                // Positions follow the order in which items are added below (0 password, 1 logout,
                // 2 MAC, 3 update, 4 protocol), not the order of these branches.
                when(pos){
                    0 ->ChangePwdActivity.open(this@MainActivity)
                    1 -> showLoginoutDialog()
                    3 -> {
                        showDialog()
                        // The dialog is shown first because every outcome observed in onCreate,
                        // except the update-available event, dismisses it.
                        downloadVM.getAppInfo(this@MainActivity)
                    }
                    2 -> {
                        MacSetActivity.open(this@MainActivity)
                    }
                    4 ->{
                        AlertDialog.Builder(this@MainActivity)
                            .setItems(arrayOf("甲品牌智能工装协议", "乙品牌智能工装协议", "丙品牌智能工装","丁品牌工装协议","27款丙品牌24V" ,"戊品牌", "己品牌", "庚品牌", "辛品牌")) { di, i ->
                                // the first six entries map to 0..5, the rest to 100 and up
                                if(i < 6){
                                    // For example the third entry stores 2, the seventh (i = 6)
                                    // stores 100 and the last (i = 8) stores 102.
                                    Hawk.put("set_smart_type", i)
                                }
                                else{
                                    Hawk.put("set_smart_type", i + 100 - 6)
                                }
                                toast(getString(R.string.protocol_has_set))
                                di.dismiss()
                            }.show()
                    }
                }
            }

        })
        // The dialog is anchored to the more button that opened it.
        dialog.setPositionView(iv_more_main)
        // Clearing first keeps the indexes exactly 0 to 4, matching the when branches above.
        dialog.data.clear()
        dialog.data.add(ListShowDialog.ListShowData(getString(R.string.change_pwd), R.mipmap.personal_icon_password))
        dialog.data.add(ListShowDialog.ListShowData(getString(R.string.loginout2), R.mipmap.personal_icon_sign_out))
        // Entries 2 to 4 reuse the password icon.
        dialog.data.add(ListShowDialog.ListShowData("设置MAC", R.mipmap.personal_icon_password))
        dialog.data.add(ListShowDialog.ListShowData("更新版本", R.mipmap.personal_icon_password))
        dialog.data.add(ListShowDialog.ListShowData("智能工装协议设置", R.mipmap.personal_icon_password))
        dialog.show()
    }

    fun showLoginoutDialog(){
        val dialog = LoginoutDialog(this)
        dialog.data.clear()
        // Entry 0 is the logout action and entry 1 is cancel, which is why only pos 0 is handled
        // below.
        dialog.data.add(getString(R.string.loginout))
        dialog.data.add(getString(R.string.cancel))
        dialog.setBottomListDialogListener(object : BottomListShowDialog.BottomListDialogListener {
            override fun clicked(pos: Int) {
                if(pos == 0){
                    // The view model logs out first, then the flag is raised and the login screen
                    // opens; this activity is not finished here.
                    vm.loginout()
                    // A direct value assignment, so this must run on the main thread, which holds
                    // inside a click callback.
                    LoginController.toLoginLiveData.value = true
                    LoginActivity.open(this@MainActivity)
                }
            }

        })
        dialog.show()
    }

    // Declared after onCreate but lazy, so the adapter is built on its first use in onCreate.
    private val adapter: MainAdapter by lazy { MainAdapter() }
}
