package com.dorronor.waimai

import android.app.Application
import com.dorronor.common.utils.HttpUtils
import com.dorronor.common.utils.ToastUtil

/**
 * Sets up what the static helpers need: the context of ToastUtil and the backend's address of HttpUtils,
 * taken from the system property "waimai.api" when one is given, else from R.string.api_base_url.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ToastUtil.init(this)
        HttpUtils.baseUrl = System.getProperty("waimai.api") ?: getString(R.string.api_base_url)
    }
}
