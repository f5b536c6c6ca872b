/*
 * Shows a list of meal-reminder entries (up to five in normal mode), each with its time, its
 * weekdays and an on/off state. In normal mode an "add" button row follows when there are fewer
 * than five reminders. In edit mode every row uses the edit layout. getItemViewType and
 * getItemCount both read the shared status flag, so setStatus must be used to switch mode so that
 * the list is rebound. Clicks on rows are passed to one callback as an action key together with
 * the reminder concerned.
 */
package com.dorronor.waimai.adapter

import android.content.Context

import com.dorronor.common.adapter.BaseRvAdapter
import com.dorronor.common.adapter.BaseViewHolder
import com.dorronor.waimai.R
import com.dorronor.waimai.model.RemindListBean
import com.dorronor.waimai.widget.DiancanTipItemView

class MyDiancanTipAdapter(context: Context) :
        BaseRvAdapter<RemindListBean.DataBean.RemindBean>(context) {

    /**
     * Receives an action key (ADD_TIPS, DIANCAN_TIP_DELETE or DIANCAN_TIP_OPEN) and the reminder
     * it applies to, which is null for ADD_TIPS.
     */
    var onDiancanTipListener: ((String, RemindListBean.DataBean.RemindBean?) -> Unit)? = null

    companion object {
        const val TYPE_CLOCK = 0x000010
        const val TYPE_BTN = 0x000011
        const val TYPE_EDIT = 0x000012
        const val ADD_TIPS = "add_tips"
        const val DIANCAN_TIP_DELETE = "diancan_tip_delete"
        const val DIANCAN_TIP_OPEN = "diancan_tip_open"
        /**
         * Weekday labels indexed from 0 (Sunday) to 6 (Saturday); getRemindWeekStr looks up each
         * remind_week entry in this array.
         */
        val weeks = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
        const val editStatus = "editstatus"
        const val normalStatus = "normalstatus"
        /**
         * The mode is held in the companion object, so every instance of this adapter shares it.
         */
        var status = normalStatus
    }

    /**
     * Replaces the whole list and redraws it; the item count and the position of the add button
     * both change with the new size.
     */
    fun setData(allTips: List<RemindListBean.DataBean.RemindBean>) {
        data.clear()
        addData(allTips)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val itemType = getItemViewType(position)
        if (itemType == TYPE_BTN) {
            holder.itemView.setOnClickListener {
                onDiancanTipListener?.invoke(ADD_TIPS, null)
            }
        } else if (itemType == TYPE_CLOCK) {
            val diancanTipBean = data[position]
            val mDiancanTipItemView = holder.itemView.findViewById<DiancanTipItemView>(R.id.mDiancanTipItemView)
            mDiancanTipItemView.setOnDiancanTipActionListener(object : DiancanTipItemView.OnDiancanTipActionListener {
                override fun onBtnDelClicked() {
                    onDiancanTipListener?.invoke(DIANCAN_TIP_DELETE, diancanTipBean)
                }

                override fun onOpenBtnClicked() {
                    onDiancanTipListener?.invoke(DIANCAN_TIP_OPEN, diancanTipBean)
                }

            })
            // Status "1" shows the switch as on; any other value shows it as off.
            diancanTipBean?.let {
                mDiancanTipItemView.setClockTime(it.remind_time)
                mDiancanTipItemView.setClockWeek(getRemindWeekStr(it.remind_week))
                if (it.status == "1") {
                    mDiancanTipItemView.open()
                } else {
                    mDiancanTipItemView.close()
                }
            }
        } else if (itemType == TYPE_EDIT) {
            val diancanTipBean = data[position]
            val mDiancanTipItemView = holder.itemView.findViewById<DiancanTipItemView>(R.id.mDiancanTipItemView)
            mDiancanTipItemView.setOnDiancanTipActionListener(object : DiancanTipItemView.OnDiancanTipActionListener {
                override fun onBtnDelClicked() {
                    onDiancanTipListener?.invoke(DIANCAN_TIP_DELETE, diancanTipBean)
                }

                override fun onOpenBtnClicked() {
                    onDiancanTipListener?.invoke(DIANCAN_TIP_OPEN, diancanTipBean)
                }

            })
            diancanTipBean?.let {
                mDiancanTipItemView.setClockTime(it.remind_time)
                mDiancanTipItemView.setClockWeek(getRemindWeekStr(it.remind_week))
            }
        }
    }

    /**
     * With all seven days it returns the "every day" label; otherwise it joins the labels in list
     * order, for example ["1","3"] gives "周一 , 周三". A non-numeric entry throws
     * NumberFormatException, and an index outside 0–6 throws ArrayIndexOutOfBoundsException.
     */
    private fun getRemindWeekStr(remindWeek: MutableList<String>): String {
        if (remindWeek.size == 7)
            return "每天"
        val builder = StringBuilder()
        var index = 0
        for (i in remindWeek) {
            val week = i.toInt()
            if (index == 0)
                builder.append(weeks[week])
            else builder.append(" , " + weeks[week])
            index++
        }
        return builder.toString()
    }

    override fun getLayoutResourceId(viewType: Int): Int {
        return if (viewType == TYPE_CLOCK) R.layout.diancantip_clock_item else if (viewType == TYPE_EDIT) R.layout.diancantip_clockedit_item else R.layout.diancantip_btn_item
    }

    // In normal mode an "add" button follows the reminders while fewer than 5 exist
    override fun getItemViewType(position: Int): Int {
        super.getItemViewType(position)
        return if (status == normalStatus) {
            if (data != null && data.size < 5) {
                return if (position == data.size)
                    TYPE_BTN
                else TYPE_CLOCK
            } else if (data == null) {
                return TYPE_BTN
            } else
                return TYPE_CLOCK
        } else return TYPE_EDIT
    }

    /**
     * In normal mode, for example, 3 reminders give 4 rows with the button at position 3, and 5 or
     * more reminders give exactly 5 clock rows. In edit mode there is no button row.
     */
    override fun getItemCount(): Int {
        return if (status == normalStatus) {
            if (data != null && data.size < 5) data.size + 1 else if (data == null) 1 else 5
        } else {
            return if (data != null && data.size <= 5) data.size else 0
        }
    }

    /**
     * Notifies a full data change because switching the mode changes both the view types and the
     * count.
     */
    fun setStatus(newStatus: String) {
        status = newStatus
        notifyDataSetChanged()
    }
}
