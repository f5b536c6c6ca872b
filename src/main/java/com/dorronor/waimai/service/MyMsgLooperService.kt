package com.dorronor.waimai.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Started and bound service that polls for new chat messages: once the binder starts the loop,
 * the callback is called on the main thread every few seconds while one is set.
 */
class MyMsgLooperService : Service() {

    interface LoopCallBack {
        fun onLoop()
    }

    inner class MsgBinder : Binder() {
        val service: MyMsgLooperService
            get() = this@MyMsgLooperService

        fun startLoopMsg() {
            handler.removeCallbacks(loop)
            handler.postDelayed(loop, LOOP_INTERVAL)
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var callBack: LoopCallBack? = null
    private val loop = object : Runnable {
        override fun run() {
            callBack?.onLoop()
            handler.postDelayed(this, LOOP_INTERVAL)
        }
    }

    fun setCallBack(callBack: LoopCallBack?) {
        this.callBack = callBack
    }

    override fun onBind(intent: Intent?): IBinder = MsgBinder()

    override fun onUnbind(intent: Intent?): Boolean {
        // The callback holds the screen that bound the service, so it goes with the binding.
        callBack = null
        handler.removeCallbacks(loop)
        return false
    }

    override fun onDestroy() {
        handler.removeCallbacks(loop)
        super.onDestroy()
    }

    companion object {
        const val LOOP_INTERVAL = 3000L
    }
}
