/*
 * Hosts two tab pages in fl_content and switches between them by hiding and showing fragments, so
 * each page is added only once and keeps its state. initView fills the fragment list and adds the
 * first page. initData wires the two tab views to selectTab, which relies on that list and on
 * currentPage already being set.
 */
package com.dorronor.waimai.activity

import com.dorronor.waimai.R
import com.dorronor.waimai.fragment.LiveAttentionListFragment
import com.dorronor.waimai.fragment.LiveBaseFragment
import com.dorronor.waimai.fragment.LivePageFragment
import kotlinx.android.synthetic.main.activity_live.*

class LiveActivity : BaseActivity() {

    // The fragment now visible; switchPage compares the target against it.
    private lateinit var currentPage: LiveBaseFragment

    private val fragments = ArrayList<LiveBaseFragment>()

    override fun initData() {
        mTvTabHome.setOnClickListener { selectTab(0) }
        mTvTabAttention.setOnClickListener { selectTab(1) }
    }

    private fun selectTab(index: Int) {
        mTvTabHome.isSelected = index == 0
        mTvTabAttention.isSelected = index == 1
        switchPage(fragments[index])
    }

    override fun initView() {
        setContentView(R.layout.activity_live)
        //添加Fragment
        fragments.add(LivePageFragment())
        fragments.add(LiveAttentionListFragment())
        currentPage = fragments[0]
        // Clears fl_content before the first page is added.
        fl_content.removeAllViews()
        val ft = supportFragmentManager.beginTransaction()
        ft.add(R.id.fl_content, currentPage)
        ft.commit()
        mTvTabHome.isSelected = true

    }

    fun switchPage(fragment: LiveBaseFragment) {
        val ft = supportFragmentManager.beginTransaction()
        // Selecting the tab that is already shown commits an empty transaction.
        if (currentPage != fragment) {
            if (!currentPage.isHidden) {
                ft.hide(currentPage)
            }
            currentPage = fragment
            // A page is added on its first visit and only shown after that.
            if (currentPage.isAdded) {
                ft.show(currentPage)
            } else {
                ft.add(R.id.fl_content, currentPage)
            }
        }
        ft.commit()
    }

}
