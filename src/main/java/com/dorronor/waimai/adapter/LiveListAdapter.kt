package com.dorronor.waimai.adapter

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dorronor.common.adapter.BaseRvAdapter
import com.dorronor.common.adapter.BaseViewHolder
import com.dorronor.waimai.R
import com.dorronor.waimai.activity.LiveReplayActivity
import com.dorronor.waimai.model.LiveListDataBean
import com.dorronor.waimai.widget.MyLiveListTagView

/**
 * Rows of the live lists: cover, title, shop, a tag that follows the live's status and a follow
 * button. The button reports ("tv_attention", shop_id, is_subscribe, callback) to the listener;
 * callback(true) flips the row's follow state. A row tap opens that shop's LiveReplayActivity.
 */
class LiveListAdapter(context: Context) :
        BaseRvAdapter<LiveListDataBean.DataBean.ItemsBean>(context) {

    private var onClickListener: ((String, String, String, (Boolean) -> Unit) -> Unit)? = null

    fun setOnClickListener(listener: (String, String, String, (Boolean) -> Unit) -> Unit) {
        onClickListener = listener
    }

    fun setData(items: List<LiveListDataBean.DataBean.ItemsBean>) {
        data.clear()
        addData(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = data[position]
        Glide.with(context).load(item.cover).into(holder.getView<ImageView>(R.id.iv_live_cover))
        holder.getView<TextView>(R.id.tv_live_title).text = item.title
        holder.getView<TextView>(R.id.tv_live_shop).text = item.shop_title
        val tagView = holder.getView<MyLiveListTagView>(R.id.mLiveTagView)
        tagView.setCurrentStatus(when (item.status) {
            "0" -> MyLiveListTagView.TagStatus.LIVING
            "1" -> MyLiveListTagView.TagStatus.NOSTART
            else -> MyLiveListTagView.TagStatus.REPLAY
        })
        tagView.setDescText(item.start_time_label)

        val attention = holder.getView<TextView>(R.id.tv_attention)
        val followed = "1" == item.is_subscribe
        attention.text = context.getString(if (followed) R.string.已关注 else R.string.关注)
        attention.setBackgroundResource(if (followed) R.drawable.attention_btn_shape_unsub else R.drawable.attention_btn_shape)
        attention.setOnClickListener {
            onClickListener?.invoke("tv_attention", item.shop_id ?: "", item.is_subscribe ?: "0") { success ->
                if (success) {
                    item.is_subscribe = if (followed) "0" else "1"
                    notifyItemChanged(position)
                }
            }
        }

        holder.itemView.setOnClickListener {
            val intent = Intent(context, LiveReplayActivity::class.java)
            intent.putExtra("title", item.shop_title ?: "")
            intent.putExtra("status", item.status ?: "")
            intent.putExtra("shop_id", item.shop_id ?: "")
            context.startActivity(intent)
        }
    }

    override fun getLayoutResourceId(viewType: Int): Int {
        return R.layout.live_list_item
    }
}
