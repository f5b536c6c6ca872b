package com.dorronor.waimai.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens: onCreate runs initView, then initData.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        initData()
    }

    abstract fun initView()

    abstract fun initData()
}
