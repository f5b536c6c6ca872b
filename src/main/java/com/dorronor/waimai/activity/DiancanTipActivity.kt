/*
 * Shows the user's meal reminders fetched from the server and lets them add, delete or switch
 * reminders on and off, and put the list into an edit mode. Every request is sent with this
 * activity as its callback, so onSuccess tells the replies apart by request path. A successful
 * create, delete or status change triggers refreshRemindList, and the list reply then feeds the
 * adapter and the title's edit button. onCreate must build the adapter before the first refresh,
 * because onSuccess writes to that lateinit adapter.
 */
package com.dorronor.waimai.activity

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.dorronor.common.utils.HttpUtils
import com.dorronor.common.utils.OnRequestSuccessCallback
import com.dorronor.common.utils.ToastUtil
import com.dorronor.waimai.R
import com.dorronor.waimai.adapter.MyDiancanTipAdapter
import com.dorronor.waimai.fragment.AddTipDialogFragment
import com.dorronor.waimai.model.RemindListBean
import com.dorronor.waimai.widget.AddClockView
import kotlinx.android.synthetic.main.activity_diancan_tip.*
import org.json.JSONArray
import org.json.JSONObject

class DiancanTipActivity : BaseActivity() ,OnRequestSuccessCallback {
    var allTips: ArrayList<AddClockView.ClockBean>? = null
    lateinit var diancanTipAdapter: MyDiancanTipAdapter
    /**
     * True while the adapter is in edit mode; it is forced back to false whenever a refresh
     * returns an empty list.
     */
    var isEditStatus=false
    companion object {
        fun logd(msg: String) {
            Log.d("jyw", msg)
        }
    }

    /**
     * Shared parser, used only to read the "message" field of a create reply.
     */
    val jsonParser = JsonParser()
    val gson = Gson()
    /**
     * Paths not matched below are ignored, so a reply for any other request has no effect here.
     */
    override fun onSuccess(url: String?, s: String?) {
        when (url) {
            "client/waimai/remind/items" -> {
                logd("获取列表成功 " + s)
                val bean = gson.fromJson(s, RemindListBean::class.java)
                // If the bean, its data or its items are null, both the adapter and the title are
                // left as they were.
                if (bean != null && bean.data != null && bean.data.items != null) {
                    // The title is updated before the new items reach the adapter, so an empty
                    // list also resets the adapter to normal status.
                    onEditTitleIsShow(bean.data.items.size)

                    diancanTipAdapter.setData(bean.data.items)
                }
            }
            "client/waimai/remind/create" -> {
                logd("添加提醒成功" + s)
                // A reply that is not a JSON object, or has no "message", throws here; the error
                // is swallowed and the list is not refreshed.
                try {
                    val jsonObject = jsonParser.parse(s).asJsonObject


                    val message = jsonObject.get("message")
                    ToastUtil.show(message.asString)
                    refreshRemindList()
                }catch (e:Exception){}
            }
            "client/waimai/remind/del" -> {
                logd("删除提醒成功 " + s)
                // The list is fetched again from the server rather than changed locally.
                refreshRemindList()
            }
            "client/waimai/remind/changestatus" -> {
                logd("修改提醒状态成功 " + s)
                refreshRemindList()
            }
        }
    }

    /**
     * Each non-empty refresh sets a new click listener. The text follows the current isEditStatus,
     * so a refresh while editing keeps the finish text. Each click flips isEditStatus and the
     * adapter's status together.
     */
    private fun onEditTitleIsShow(size: Int) {
        if(size>0){
            mTitleView.setRightTitleVisiblity(View.VISIBLE)
            mTitleView.setRightTitleText(getString(if (isEditStatus) R.string.完成 else R.string.编辑))
            mTitleView.setRightTitleListener(View.OnClickListener {
                logd("点击了编辑...")
                isEditStatus=!isEditStatus
                if (isEditStatus){
                    diancanTipAdapter.setStatus(MyDiancanTipAdapter.editStatus)
                    mTitleView.setRightTitleText(getString(R.string.完成))
                }else{
                    mTitleView.setRightTitleText(getString(R.string.编辑))

                    diancanTipAdapter.setStatus(MyDiancanTipAdapter.normalStatus)
                }
            })
        }else{
            // With no items left there is nothing to edit, so edit mode ends and a later non-empty
            // list starts in normal status.
            mTitleView.setRightTitleVisiblity(View.GONE)
            isEditStatus = false
            mTitleView.setRightTitleText(getString(R.string.编辑))
            diancanTipAdapter.setStatus(MyDiancanTipAdapter.normalStatus)
        }
    }

    /**
     * The request body is an empty JSON object "{}".
     */
    private fun refreshRemindList() {
        val headJson = JSONObject()
        HttpUtils.postUrl(this@DiancanTipActivity, "client/waimai/remind/items", headJson.toString(), false, this@DiancanTipActivity)
    }

    /**
     * Failures are only logged; the list and the title keep their last state.
     */
    override fun onErrorAnimate() {
        logd("操作失败")
    }

    override fun onBeforeAnimate() {}
    override fun initView() {}
    override fun initData() {


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diancan_tip)
        allTips = ArrayList()
        diancanTipAdapter = MyDiancanTipAdapter(this)
        diancanTipAdapter.setStatus(MyDiancanTipAdapter.normalStatus)
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mRvTips.setLayoutManager(linearLayoutManager)
        mRvTips.setAdapter(diancanTipAdapter)
        // remindBean can be null, and then a null id or status is sent on.
        diancanTipAdapter.onDiancanTipListener = { actionFlag, remindBean ->
            if (actionFlag == MyDiancanTipAdapter.ADD_TIPS) {
                logd("添加一项tip")
                addTips()
            } else if (actionFlag == MyDiancanTipAdapter.DIANCAN_TIP_DELETE) {
                logd("删除一项tip" + remindBean?.remind_id)
                deleteTips(remindBean?.remind_id)
            } else if (actionFlag == MyDiancanTipAdapter.DIANCAN_TIP_OPEN) {
                openTips(remindBean?.remind_id, remindBean?.status)
            }
        }
        refreshRemindList()
    }

    /**
     * Sends the opposite state: "1" becomes "0", and anything else, including null or empty,
     * becomes "1"; for example status "0" sends "1".
     */
    private fun openTips(remind_id: String?, status: String?) {
        var status = status
        if (!TextUtils.isEmpty(status) && status == "1") {
            status = "0"
        } else {
            status = "1"
        }
        val headJson = JSONObject()
        headJson.put("remind_id", remind_id)
        headJson.put("status", status)
        HttpUtils.postUrl(this, "client/waimai/remind/changestatus", headJson.toString(), false, this)
    }

    private fun deleteTips(remind_id: String?) {
        val headJson = JSONObject()
        headJson.put("remind_id", remind_id)
        HttpUtils.postUrl(this, "client/waimai/remind/del", headJson.toString(), false, this)
    }

    private fun addTips() {
        val addTipDialogFragment = AddTipDialogFragment.newInstance()
        addTipDialogFragment.setOnAddTipListener { clockBean ->
            val headJson = JSONObject()
            val posis = clockBean.allSelectedWeekPosi
            // Sorted in place, so the week array is sent in ascending order.
            posis.sort()
            logd(posis.toString())
            val weekJsonArray = JSONArray()
            for (i in posis) {
                weekJsonArray.put(i)
            }
            // The values are joined by a colon with no zero padding, so 8 and 5 give "8:5".
            headJson.put("remind_time", clockBean.hour.toString() + ":" + clockBean.minute.toString())
            headJson.put("remind_week", weekJsonArray)
            HttpUtils.postUrl(this@DiancanTipActivity, "client/waimai/remind/create", headJson.toString(), false, this@DiancanTipActivity)
        }
        addTipDialogFragment.show(supportFragmentManager, "add_tip_dialog")
    }


}
