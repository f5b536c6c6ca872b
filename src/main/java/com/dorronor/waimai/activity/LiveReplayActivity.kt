/*
 * Shows a shop's live-replay list with a shop header card, loading it page by page through a
 * pull-to-refresh layout. initView wires a RecyclerView through a HeaderViewAdapter around
 * LiveReplayListAdapter and starts an automatic refresh. Refresh sets page to 1 and load-more
 * raises it; both then call requestData. On success, requestData replaces or appends the items,
 * fills the header and hooks its subscribe button to requestLiveSubscribe, which triggers a fresh
 * refresh when it succeeds. The page, shop id, live status and subscribe state live in the
 * companion object, so every instance of this activity shares them.
 */
package com.dorronor.waimai.activity

import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.donkingliang.headerviewadapter.adapter.HeaderViewAdapter
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.Gson
import com.dorronor.common.utils.HttpUtils
import com.dorronor.common.utils.OnRequestSuccessCallback
import com.dorronor.common.utils.ToastUtil
import com.dorronor.waimai.R
import com.dorronor.waimai.adapter.LiveReplayListAdapter
import com.dorronor.waimai.fragment.LivePageFragment
import com.dorronor.waimai.model.LiveListDataBean
import com.dorronor.waimai.model.OrderingPersonBean
import com.dorronor.waimai.widget.MyTitle
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import org.json.JSONObject

class LiveReplayActivity : BaseActivity() {
    private lateinit var headView: View
    private lateinit var mLiveReplayAdapter: LiveReplayListAdapter
    private var mLRvAdapter: LRecyclerViewAdapter? = null

    private lateinit var mShopLogo: ImageView// 门店图片
    private lateinit var mShopName: TextView // 门店
    private lateinit var mShopSubDesc: TextView // 门店关注文本
    private lateinit var mShopSubBtn: TextView // 门店关注按钮


    /**
     * Parses the response bodies of both the list request and the subscribe request into
     * LiveListDataBean.
     */
    val gson = Gson()


    override fun initView() {
        setContentView(R.layout.activity_live_replay)

        val title = intent.getStringExtra("title")
        status = intent.getStringExtra("status")

        // Kept in the companion object so that requestData and later refreshes read the same shop
        // id.
        shopId = intent.getStringExtra("shop_id")
        val mMyTitle = findViewById<MyTitle>(R.id.mTitle)
        mMyTitle.setTitle(title)

        val mRvReplayList = findViewById<RecyclerView>(R.id.mRvReplayList)
        mRvReplayList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mLiveReplayAdapter = LiveReplayListAdapter(this)
        mLRvAdapter = LRecyclerViewAdapter(mLiveReplayAdapter)

        // This header adapter, not mLRvAdapter, is the one attached to the list, so the shop
        // header appears as the first row above the replay items.
        val headerViewAdapter = HeaderViewAdapter(mLiveReplayAdapter)

        // Passing the content view as parent with attachToRoot false gives the header correct
        // layout params without adding it to the content view.
        headView =
            LayoutInflater.from(this).inflate(
                R.layout.live_replay_headview,
                findViewById<ViewGroup>(android.R.id.content),
                false
            )

        mShopLogo = headView.findViewById(R.id.mShopLogo)
        mShopName = headView.findViewById(R.id.mShopName)
        mShopSubDesc = headView.findViewById(R.id.mShopSubDesc)
        mShopSubBtn = headView.findViewById(R.id.mShopSubBtn)

        // The header stays hidden until a response supplies a shop with a non-empty shop_id.
        headView.visibility = View.GONE

        headerViewAdapter.addHeaderView(headView)
        mRvReplayList.adapter = headerViewAdapter

        // 设置刷新和加载更多
        val mRefreshLayout = findViewById<SmartRefreshLayout>(R.id.srlMain)
        mRefreshLayout.setOnRefreshListener { // 开始刷新
            page = 1
            logd("刷新 == page == ${page}")
            requestData()
        }
        mRefreshLayout.setOnLoadMoreListener { // 加载更多
            // The page is advanced before the request; the failure paths in requestData step it
            // back so a retry asks for the same page again.
            page += 1
            logd("加载更多 == page == ${page}")
            requestData()
        }

        // autoRefresh fires the refresh listener above, so the first load always goes out with
        // page 1.
        findViewById<SmartRefreshLayout>(R.id.srlMain).autoRefresh()
    }

    /**
     * 请求网络获取数据
     */
    fun requestData() {
        val json = JSONObject()
        json.put("shop_id", shopId)
        json.put("page", page)
        // The status field is sent only when status is "2"; for any other value the request
        // carries just shop_id and page.
        if ("2" == status) {
            json.put("status", status)
        }

        HttpUtils.postUrl(
            this,
            "client/live/index/shop",
            json.toString(),
            false,
            object : OnRequestSuccessCallback {
                override fun onSuccess(url: String?, s: String?) {
                    LivePageFragment.logd("获取数据成功 == $s")
                    // page 1 means the call came from a refresh, so the matching spinner is
                    // closed; any other page closes the load-more spinner.
                    if (1 == page) {
                        findViewById<SmartRefreshLayout>(R.id.srlMain).finishRefresh()
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.srlMain).finishLoadMore()
                    }

                    // An empty body ends here after the spinner is stopped, leaving the list and
                    // header as they were.
                    if (TextUtils.isEmpty(s)) {
                        return
                    }
                    val respBean = gson.fromJson(
                        s,
                        LiveListDataBean::class.java
                    )
                    if ("0" == respBean.error) {
                        // 设置店铺头部
                        val shopBean =
                            respBean.data.shop
                        val detailListBeans = respBean.data.items

                        // The logo, name and follower text open the shop only when a shop_id is
                        // present; goShop then also requires it to parse to a positive number.
                        if (null != shopBean && !TextUtils.isEmpty(shopBean.shop_id)) {
                            headView.visibility = View.VISIBLE
                            mShopLogo.setOnClickListener { goShop(shopBean.shop_id) }
                            mShopName.setOnClickListener { goShop(shopBean.shop_id) }
                            mShopSubDesc.setOnClickListener { goShop(shopBean.shop_id) }
                        } else {
                            headView.visibility = View.GONE
                        }

                        // Header contents are filled whenever a shop object exists, even if its
                        // shop_id is empty and the header stays hidden.
                        if (null != shopBean) {
                            Glide.with(this@LiveReplayActivity).load(shopBean.logo).into(mShopLogo)
                            mShopName.text = shopBean.title
                            mShopSubDesc.text = String.format(
                                getString(R.string.n人已关注),
                                shopBean.sub_count
                            )
                            // Any is_subscribe value other than "0" is treated as subscribed and
                            // stored as "1".
                            if ("0" == shopBean.is_subscribe) {
                                subStatus = "0"
                                mShopSubBtn.text = getString(R.string.关注)
                                mShopSubBtn.setBackgroundResource(R.drawable.attention_btn_shape)
                            } else {
                                subStatus = "1"
                                mShopSubBtn.text = getString(R.string.已关注)
                                mShopSubBtn.setBackgroundResource(R.drawable.attention_btn_shape_unsub)
                            }
                            // The listener reads the companion subStatus at click time; a
                            // successful toggle reloads from page 1 so the header shows the new
                            // follower count and button state.
                            mShopSubBtn.setOnClickListener {
                                requestLiveSubscribe(shopBean.shop_id, subStatus) { success ->
                                    if (success) {
                                        findViewById<SmartRefreshLayout>(R.id.srlMain).autoRefresh()
                                    }
                                }
                            }
                        }
                        // A first page replaces the adapter data, while later pages are appended,
                        // so a refresh discards previously loaded pages.
                        if (1 == page) {
                            mLiveReplayAdapter.setData(detailListBeans)
                        } else {
                            mLiveReplayAdapter.addData(detailListBeans)
                        }
                    } else {
                        // An error code from the server leaves the current list unchanged and
                        // shows the server's message; a failed load-more gives its page back.
                        ToastUtil.show(respBean.message)
                        if (page > 1) page -= 1
                    }
                }

                override fun onBeforeAnimate() {
                }

                // On a network failure the list stays as it is. A failed load-more steps the page
                // back, for example from 3 to 2, so the next load-more requests page 3 again.
                override fun onErrorAnimate() {
                    LivePageFragment.logd("获取数据失败...")
                    ToastUtil.show("获取数据失败")
                    if (1 == page) {
                        findViewById<SmartRefreshLayout>(R.id.srlMain).finishRefresh()
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.srlMain).finishLoadMore()
                        page -= 1
                    }
                }
            })
    }

    override fun initData() {
    }

    /**
     * These values are static, so they outlive a single activity instance and are overwritten by
     * whichever instance last ran initView or loaded data.
     */
    companion object {
        // 页码
        var page = 1
        var shopId = "" // 店铺id
        var status = "0" // 直播状态
        var subStatus = "0" // 0-未关注；1-已关注

        fun logd(msg: String) {
            Log.d("jyw", msg)
        }
    }


    /**
     * 跳转商家页
     */
    fun goShop(shopId: String) {
        // Only ids that parse to a number above zero open the shop; for example, "0" does nothing.
        if (!TextUtils.isEmpty(shopId) && shopId.toInt() > 0) {
            // The shop page is opened with a fresh, empty OrderingPersonBean.
            val intent = ShopActivity.buildMultiPersonOrderingIntent(
                this@LiveReplayActivity,
                shopId, OrderingPersonBean()
            )
            startActivity(intent)
        }
    }


    /**
     * 直播关注/取消关注
     */
    fun requestLiveSubscribe(
        shopId: String?,
        subStatus: String?,
        callback: ((Boolean) -> Unit)?
    ) {
        // 请求网络获取数据
        val json = JSONObject()
        json.put("shop_id", shopId)
        // The status sent is the opposite of the current state: "1" sends "0" to unsubscribe, and
        // any other value, including null, sends "1" to subscribe.
        json.put("status", if ("1" == subStatus) "0" else "1")

        HttpUtils.postUrl(
            this,
            "client/live/subscribe/subscribe",
            json.toString(),
            false,
            object : OnRequestSuccessCallback {
                override fun onSuccess(url: String?, s: String?) {
                    LivePageFragment.logd("获取数据成功 == $s")
                    // An empty body returns without invoking the callback, so the caller is told
                    // neither success nor failure.
                    if (TextUtils.isEmpty(s)) {
                        return
                    }
                    // Only the error code and the message of the parsed bean are used here.
                    val respBean = gson.fromJson(
                        s,
                        LiveListDataBean::class.java
                    )
                    if ("0" == respBean.error) {
                        callback?.invoke(true)
                    } else {
                        callback?.invoke(false)
                        ToastUtil.show(respBean.message)
                    }
                }

                override fun onBeforeAnimate() {
                }

                // A network failure reports false to the caller without showing a toast, so the
                // refresh is skipped silently.
                override fun onErrorAnimate() {
                    LivePageFragment.logd("获取数据失败...")
                    callback?.invoke(false)
                }
            })
    }

}
