package com.dorronor.waimai.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dorronor.common.adapter.BaseRvAdapter
import com.dorronor.common.adapter.BaseViewHolder
import com.dorronor.waimai.R
import com.dorronor.waimai.model.LiveListDataBean

/**
 * Rows of a shop's replays: cover, title and time.
 */
class LiveReplayListAdapter(context: Context) :
        BaseRvAdapter<LiveListDataBean.DataBean.ItemsBean>(context) {

    fun setData(items: List<LiveListDataBean.DataBean.ItemsBean>) {
        data.clear()
        addData(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = data[position]
        Glide.with(context).load(item.cover).into(holder.getView<ImageView>(R.id.iv_replay_cover))
        holder.getView<TextView>(R.id.tv_replay_title).text = item.title
        holder.getView<TextView>(R.id.tv_replay_time).text = item.start_time_label
    }

    override fun getLayoutResourceId(viewType: Int): Int {
        return R.layout.live_replay_item
    }
}
