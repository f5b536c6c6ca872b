package com.dorronor.waimai.activity

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.dorronor.waimai.model.OrderingPersonBean

/**
 * Entry of the shop page, opened for one shop id. The shop page itself lies outside this part of
 * the app: this screen shows the id it was opened for.
 */
class ShopActivity : BaseActivity() {

    companion object {
        const val SHOP_ID = "shop_id"
        const val ORDERING_PERSON = "ordering_person"

        fun buildMultiPersonOrderingIntent(context: Context, shopId: String, orderingPerson: OrderingPersonBean): Intent {
            val intent = Intent(context, ShopActivity::class.java)
            intent.putExtra(SHOP_ID, shopId)
            intent.putExtra(ORDERING_PERSON, orderingPerson)
            return intent
        }
    }

    override fun initView() {
        val textView = TextView(this)
        textView.text = intent.getStringExtra(SHOP_ID)
        setContentView(textView)
    }

    override fun initData() {
    }
}
