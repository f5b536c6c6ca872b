package com.dorronor.waimai.activity

import android.content.DialogInterface
import android.media.MediaPlayer
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.dorronor.waimai.service.MyMsgLooperService

/**
 * Each tick of MyMsgLooperService's loop reloads the first page of the chat.
 */
class ServiceCallBack(private val activity: ContactDialogueActivity) : MyMsgLooperService.LoopCallBack {
    override fun onLoop() {
        activity.requestMsgList(1)
    }
}

class PositiveClickListener(private val action: (() -> Unit)?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        action?.invoke()
    }
}

class NegativeClickListener(@StringRes val textRes: Int, private val action: (() -> Unit)?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        action?.invoke()
    }
}

/**
 * Colours the dialog's buttons once it shows, when they exist.
 */
class DialogShowListener(
    private val dialog: AlertDialog,
    @ColorInt private val negativeColor: Int,
    @ColorInt private val positiveColor: Int
) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface?) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(negativeColor)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(positiveColor)
    }
}

class CompletionListener(val recUrl: String, private val callBack: ContactDialogueActivity.PlayCallBack) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        callBack.onPlayComplete()
    }
}
