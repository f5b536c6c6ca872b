/*
 * Shows a paged list of live streams under four tabs and lets the user follow or unfollow a host
 * from a list item. Tapping a tab sets the shared status, resets page to 1 and reloads. The
 * refresh and load-more listeners set page and call requestLiveList, which picks the endpoint from
 * status, posts status and page, and either replaces or appends the adapter's items depending on
 * whether page is 1. A follow tap from the adapter goes to requestLiveSubscribe, which reports the
 * outcome through the adapter's callback and then reloads page 1. Requests must start only after
 * onActivityCreated has set up srlMain and liveListAdapter, because their replies touch both.
 */
package com.dorronor.waimai.fragment

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.dorronor.common.utils.HttpUtils
import com.dorronor.common.utils.OnRequestSuccessCallback
import com.dorronor.common.utils.ToastUtil
import com.dorronor.waimai.R
import com.dorronor.waimai.adapter.LiveListAdapter
import com.dorronor.waimai.model.LiveListDataBean
import com.dorronor.waimai.widget.LivelistItemDecoration
import com.liaoinstan.springview.utils.DensityUtil
import kotlinx.android.synthetic.main.fragment_live_page.*
import org.json.JSONObject

class LivePageFragment : LiveBaseFragment() {

    /**
     * page and status live in the companion object, so every instance of this fragment shares one
     * current page and one tab status. Each request reads them when it is built and reads page
     * again when its reply arrives.
     */
    companion object {
        var page = 1
        var status = "0"
        /**
         * Writes debug-level log lines under a fixed tag; every trace in this class goes through
         * here.
         */
        fun logd(msg: String) {
            Log.d("jyw", msg)
        }
    }

    private val gson = Gson()
    /**
     * Filled from the "from" argument; the value "main" hides the title's back button.
     */
    private var from = ""
    /**
     * Set to the host activity in onActivityCreated and used for colors, drawables and the
     * dp-to-px conversion.
     */
    lateinit var mContext: Context
    lateinit var liveListAdapter: LiveListAdapter

    /**
     * When the fragment is shown again, autoRefresh runs the refresh listener, which reloads page
     * 1 of whichever tab status currently holds. The tab highlight is left as it was.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            srlMain.autoRefresh()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_live_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A missing argument turns into the text "null" through toString, so from is never null
        // and the "main" check simply fails.
        from = arguments?.getString("from").toString()
        logd("直播页面的from == $from")
        if ("main" == from) {
            mTitle.setChangTitleHideBack()
        }
        // Both are reset on every creation, so the first automatic refresh asks for page 1 with
        // status "0".
        page = 1
        status = "0"
        mContext = requireActivity()

        mRvList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        liveListAdapter = LiveListAdapter(context!!)
        // Item spacing is 8dp, converted to pixels for the current screen density before it
        // reaches the decoration.
        mRvList.addItemDecoration(
            LivelistItemDecoration(
                DensityUtil.dip2px(mContext, 8.0f),
                mRvList
            )
        )
        mRvList.adapter = liveListAdapter

        // The adapter passes the tapped view's action type, the shop id, the current subscription
        // state and a callback for the result. Only "tv_attention" leads to a request; every other
        // type is ignored.
        liveListAdapter.setOnClickListener { actionType, shopId, subStatus, callback ->
            logd("点击了 $actionType")
            when (actionType) {
                // 点击关注
                "tv_attention" -> {
                    requestLiveSubscribe(shopId, subStatus,callback)
                }
                else -> {
                }
            }
        }

        // The four tabs map to the numbers 1 to 4 that setTitleNav uses to choose the highlight
        // and the status.
        tv_living.setOnClickListener {
            setTitleNav(1)
        }

        tv_well_live.setOnClickListener {
            setTitleNav(2)
        }

        tv_replay.setOnClickListener {
            setTitleNav(3)
        }

        tv_subscribe.setOnClickListener {
            setTitleNav(4)
        }

        // A refresh always starts again from page 1, so its reply replaces the list through
        // setData.
        srlMain.setOnRefreshListener {
            page = 1
            requestLiveList()
            logd("刷新...")
        }
        srlMain.setOnLoadMoreListener {
            logd("加载更多...")
            // page is raised before the request, so the call asks for the next page. For example,
            // with pages 1 and 2 loaded, page becomes 3. If that load fails, the reply handlers
            // set page back to 2.
            page += 1
            requestLiveList()
        }
        // This starts the refresh indicator and fires the refresh listener, so the first load goes
        // through the same path as a pull-down.
        srlMain.autoRefresh()
    }

    /**
     * Highlights the chosen tab at 18sp bold in the darker color with an oval under its text. It
     * resets the other three to 14sp normal in the lighter color with no drawable. Then it sets
     * status for that tab and reloads from page 1, which replaces the list.
     */
    private fun setTitleNav(selected: Int) {
        when (selected) {
            // 直播中
            1 -> {
                tv_living.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
                tv_living.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                tv_living.setTextColor(ContextCompat.getColor(mContext, R.color.color_333333))
                val drawable =
                    mContext.getDrawable(R.drawable.bottom_shape_oval)!!
                // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds
                // are set to its minimum size first.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                tv_living.setCompoundDrawables(null, null, null, drawable)

                tv_well_live.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_well_live.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_well_live.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_well_live.setCompoundDrawables(null, null, null, null)

                tv_replay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_replay.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_replay.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_replay.setCompoundDrawables(null, null, null, null)

                tv_subscribe.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_subscribe.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_subscribe.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_subscribe.setCompoundDrawables(null, null, null, null)

                // Status "0" with page 1 makes requestLiveList post to the index endpoint, and the
                // reply replaces the list.
                status = "0"
                page = 1
                requestLiveList()

            }
            // 精彩推荐
            2 -> {
                tv_well_live.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
                tv_well_live.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                tv_well_live.setTextColor(ContextCompat.getColor(mContext, R.color.color_333333))
                val drawable =
                    mContext.getDrawable(R.drawable.bottom_shape_oval)!!
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                tv_well_live.setCompoundDrawables(null, null, null, drawable)

                tv_living.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_living.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_living.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_living.setCompoundDrawables(null, null, null, null)

                tv_replay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_replay.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_replay.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_replay.setCompoundDrawables(null, null, null, null)

                tv_subscribe.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_subscribe.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_subscribe.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_subscribe.setCompoundDrawables(null, null, null, null)

                status = "1"
                page = 1
                requestLiveList()
            }
            // 回放
            3 -> {
                tv_replay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
                tv_replay.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                tv_replay.setTextColor(ContextCompat.getColor(mContext, R.color.color_333333))
                val drawable =
                    mContext.getDrawable(R.drawable.bottom_shape_oval)!!
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                tv_replay.setCompoundDrawables(null, null, null, drawable)

                tv_well_live.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_well_live.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_well_live.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_well_live.setCompoundDrawables(null, null, null, null)

                tv_living.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_living.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_living.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_living.setCompoundDrawables(null, null, null, null)

                tv_subscribe.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_subscribe.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_subscribe.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_subscribe.setCompoundDrawables(null, null, null, null)

                // The same steps as the other tabs, with status "2".
                status = "2"
                page = 1
                requestLiveList()
            }
            // 订阅
            4 -> {
                tv_subscribe.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
                tv_subscribe.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                tv_subscribe.setTextColor(ContextCompat.getColor(mContext, R.color.color_333333))
                val drawable =
                    mContext.getDrawable(R.drawable.bottom_shape_oval)!!
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                tv_subscribe.setCompoundDrawables(null, null, null, drawable)

                tv_well_live.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_well_live.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_well_live.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_well_live.setCompoundDrawables(null, null, null, null)

                tv_replay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_replay.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_replay.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_replay.setCompoundDrawables(null, null, null, null)

                tv_living.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
                tv_living.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
                tv_living.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))
                tv_living.setCompoundDrawables(null, null, null, null)
                // Status "-1" sends requestLiveList to the subscription endpoint, and no status
                // field is posted.
                status = "-1"
                page = 1
                requestLiveList()
            }
            else -> {
                page = 1
                requestLiveList()
            }
        }
    }

    /**
     * 点击主播关注按钮
     */
    private fun requestLiveSubscribe(
        shopId: String,
        subStatus: String,
        callback: (Boolean) -> Unit
    ) {
        // Requests the opposite of the item's current state. For example, subStatus "1" posts
        // status "0", and any other value, such as "0" or "", posts "1".
        val jo = JSONObject()
        jo.put("shop_id", shopId)
        jo.put("status", if ("1" == subStatus) "0" else "1")
        HttpUtils.postUrl(
            context, "client/live/subscribe/subscribe",
            jo.toString(), false, object : OnRequestSuccessCallback {
                override fun onSuccess(requestAPIName: String?, result: String?) {
                    logd("获取数据成功 == $result")
                    // If the reply body is empty, neither branch runs, so the callback gets
                    // neither true nor false.
                    if (!TextUtils.isEmpty(result)) {
                        // Only error and message are read from the parsed reply; an error of "0"
                        // counts as success.
                        val bean = gson.fromJson(result, LiveListDataBean::class.java)
                        if ("0" == bean.error) {
                            // The caller is told of success before the current tab is reloaded
                            // from page 1, which replaces the list.
                            callback(true)
                            page = 1
                            requestLiveList()
                        }else{
                            callback(false)
                            ToastUtil.show(bean.message)
                        }
                    }
                }

                // On a network failure the callback gets false, with no toast and no reload.
                override fun onErrorAnimate() {
                    logd("获取数据失败...")
                    callback(false)
                }

                override fun onBeforeAnimate() {

                }
            }
        )
    }

    /**
     * Loads one page for the current tab. The endpoint and body come from status and page, and the
     * reply either replaces the list (page 1) or appends to it.
     */
    private fun requestLiveList() {
        val jo = JSONObject()
        var api = ""
        // Only the subscription tab uses a separate endpoint; the other tabs share one endpoint
        // and are told apart by the status field.
        if ("-1" == status) {
            api = "client/live/subscribe/index"
        } else {
            // 直播状态：0=直播中 1=精彩推荐 2=精彩回放
            jo.put("status", status)
            api = "client/live/index/index"
        }
        // page is sent for every tab, including the subscription list.
        jo.put("page", page)
        HttpUtils.postUrl(
            context, api, jo.toString(), false, object : OnRequestSuccessCallback {
                override fun onSuccess(requestAPIName: String?, result: String?) {
                    logd("获取数据成功 == $result")
                    // Which indicator to close is chosen from page, and this happens before the
                    // body is checked, so an empty reply still stops the spinner.
                    if (page == 1) {
                        srlMain.finishRefresh()
                    } else {
                        srlMain.finishLoadMore()
                    }
                    if (!TextUtils.isEmpty(result)) {
                        val bean = gson.fromJson(result, LiveListDataBean::class.java)
                        if ("0" == bean.error) {
                            // Only the items list is used; with a success code, data is expected
                            // to be present.
                            val items = bean.data!!.items
                            // Page 1 replaces the adapter's items; any later page is added after
                            // the ones already shown.
                            if (page == 1) {
                                liveListAdapter.setData(items)
                            } else {
                                liveListAdapter.addData(items)
                            }
                        } else {
                            ToastUtil.show(bean.message)
                            // A failed load-more gives its page back, so the next one asks again.
                            if (page > 1) page -= 1
                        }
                    }

                }

                // On failure the indicator is closed and the list keeps what it had. A failed
                // load-more gives its page back, so the next one asks for the same page again.
                override fun onErrorAnimate() {
                    logd("获取数据失败...")
                    if (page == 1) {
                        srlMain.finishRefresh()
                    } else {
                        srlMain.finishLoadMore()
                        page -= 1
                    }

                }

                override fun onBeforeAnimate() {

                }
            }
        )
    }
}
