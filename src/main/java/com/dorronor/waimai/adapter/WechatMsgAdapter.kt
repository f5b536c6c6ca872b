/*
 * Binds each message to a row that shows the shop name, the formatted content, the time label and
 * the shop logo drawn with rounded corners. A tap on a row passes its position and message to the
 * listener inherited from the base adapter, if one has been set.
 */
package com.dorronor.waimai.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import com.dorronor.common.adapter.BaseRvAdapter
import com.dorronor.common.adapter.BaseViewHolder
import com.dorronor.common.utils.Utils
import com.dorronor.waimai.R
import com.dorronor.waimai.model.MessageBean

class WechatMsgAdapter(context: Context) : BaseRvAdapter<MessageBean>(context) {

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val messageBean = data[position]
        val shopName = holder.getView<TextView>(R.id.tv_shop_name)
        shopName.text = messageBean.shop_title

        val msg = holder.getView<TextView>(R.id.tvMsg)
        msg.text = messageBean.content_format

        val msgTime = holder.getView<TextView>(R.id.tvMsgTime)
        msgTime.text = messageBean.dateline_label

        val shopPhoto = holder.getView<ImageView>(R.id.iv_shopPhoto)
        Utils.LoadRoundPicture(context, messageBean.shop_logo, shopPhoto)

        // The position is captured when the row is bound, so the click reports that value.
        holder.itemView.setOnClickListener {
            if (listener!=null){
                listener.onItemClick(position,messageBean)
            }
        }
    }

    override fun getLayoutResourceId(viewType: Int): Int {
        return R.layout.wechat_msg_item_view
    }

}
