/*
 * Shows a paged list of subscribed live entries in a RecyclerView inside a pull-to-refresh layout,
 * and lets the user toggle a subscription from a list item. Refresh and load-more both go through
 * requestLiveList, which posts the current page number and then either replaces the list (page 1)
 * or appends to it. A successful subscription toggle resets to page 1 and reloads. The page
 * counter lives in the companion object, so every instance of this fragment shares it.
 */
package com.dorronor.waimai.fragment

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.dorronor.common.utils.HttpUtils
import com.dorronor.common.utils.OnRequestSuccessCallback
import com.dorronor.common.utils.ToastUtil
import com.dorronor.waimai.R
import com.dorronor.waimai.adapter.LiveListAdapter
import com.dorronor.waimai.model.LiveListDataBean
import com.dorronor.waimai.widget.LivelistItemDecoration
import com.liaoinstan.springview.utils.DensityUtil
import kotlinx.android.synthetic.main.fragment_live_attentionlist_page.*
import org.json.JSONObject

class LiveAttentionListFragment : LiveBaseFragment() {
    private val gson = Gson()
    lateinit var liveListAdapter: LiveListAdapter
    lateinit var mContext: Context
    companion object {
        /**
         * Shared by every instance of the fragment; it is set to 1 before each first-page request
         * and rolled back when a later page fails.
         */
        var page = 1
        fun logd(msg: String) { Log.d("jyw", msg) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return  inflater.inflate(R.layout.fragment_live_attentionlist_page, container, false)
    }

    /**
     * Showing the fragment again runs the refresh listener, which resets page to 1 and reloads the
     * list.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden) {
            srlMain.autoRefresh()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        page = 1
        // Throws if the fragment is not attached to an activity; the context is kept for the
        // dp-to-px conversion below.
        mContext = activity ?: throw NullPointerException()
        mRvList.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        liveListAdapter = LiveListAdapter(context!!)
        // The 8 dp spacing is converted to pixels for the current screen density before it is
        // passed to the decoration.
        mRvList.addItemDecoration(
                LivelistItemDecoration(
                        DensityUtil.dip2px(mContext, 8F), mRvList
                ))
        mRvList.adapter = liveListAdapter
        // The adapter reports the action, shop id, current status and a callback; only
        // "tv_attention" is handled, and any other action type is ignored.
        liveListAdapter.setOnClickListener { actionType: String, shopId: String, subStatus: String, callback: (Boolean) -> Unit ->
            logd("点击了 $actionType")
            when (actionType) {
                "tv_attention" -> {
                    requestLiveSubscribe(shopId,subStatus,callback)
                }
            }
        }
        srlMain.setOnRefreshListener {
            page = 1
            requestLiveList()
            logd("刷新...")
        }

        srlMain.setOnLoadMoreListener {
            logd("加载更多...")
            // The page is advanced before the request so that requestLiveList posts the next one,
            // e.g. 2 after the first load.
            page++
            requestLiveList()
        }

        //初始化请求
        srlMain.autoRefresh()
    }

    /**
     * Posts the opposite of the current status: subStatus "1" sends status "0", and any other
     * value sends "1". The callback gets true only for error "0", and with an empty response it is
     * not called at all.
     */
    private fun requestLiveSubscribe(shopId: String, subStatus: String, callback: (Boolean) -> Unit) {
        val jsonObject = JSONObject()
        jsonObject.put("shop_id", shopId)
        jsonObject.put("status", if ("1" == subStatus) "0" else "1")

        HttpUtils.postUrl(context, "client/live/subscribe/subscribe",
                jsonObject.toString(), false, object : OnRequestSuccessCallback {
            override fun onSuccess(url: String?, response: String?) {
                logd("获取数据成功 == $response")
                if (!TextUtils.isEmpty(response)) {
                    val bean = gson.fromJson(response, LiveListDataBean::class.java)
                    if ("0" == bean.error) {
                        callback.invoke(true)
                        // Reloads from page 1, which replaces the list.
                        page = 1
                        requestLiveList()
                    } else {
                        callback.invoke(false)
                        ToastUtil.show(bean.message)
                    }
                }

            }

            override fun onErrorAnimate() {
                logd("获取数据失败...")
                callback.invoke(false)
            }

            override fun onBeforeAnimate() {
            }
        })
    }

    private fun requestLiveList() {
        val jsonObject = JSONObject()
        jsonObject.put("page", page)

        HttpUtils.postUrl(context, "client/live/subscribe/index",
                jsonObject.toString(), false, object : OnRequestSuccessCallback {
            override fun onSuccess(url: String?, response: String?) {
                logd("获取数据成功 == $response")
                // The indicator to stop is chosen from page at response time: 1 ends the refresh,
                // and anything higher ends load-more.
                if (page == 1) {
                    srlMain.finishRefresh()
                } else {
                    srlMain.finishLoadMore()
                }
                if (!TextUtils.isEmpty(response)) {
                    val bean = gson.fromJson(response, LiveListDataBean::class.java)
                    if ("0" == bean.error) {
                        val data = bean.data
                        val items = data.items
                        // Page 1 replaces the adapter data and later pages append, so a refresh
                        // does not stack the new items on the old ones.
                        if (page == 1) {
                            liveListAdapter.setData(items)
                        } else {
                            liveListAdapter.addData(items)
                        }
                    } else {
                        ToastUtil.show(bean.message)
                        // A failed load-more gives its page back, so the next one asks again.
                        if (page > 1) page--
                    }
                }

            }

            override fun onErrorAnimate() {
                logd("获取数据失败...")
                // On a network failure only a later page is given back, e.g. page 3 fails and
                // drops to 2, so the next load-more asks for 3 again; page 1 stays as it is.
                if (page == 1) {
                    srlMain.finishRefresh()
                } else {
                    srlMain.finishLoadMore()
                    page--
                }
            }

            override fun onBeforeAnimate() {
            }
        })
    }
}
