/*
 * Runs the chat screen for one order: every request carries the order id read in onCreate, and it
 * loads quick phrases, paged messages and participant info, and sends text, voice and image
 * messages through HttpUtils. Replies are parsed with Gson, treated as successful only when error
 * equals "0", and pushed into mContactDialoguePageView. That view calls back through
 * OnContactDialogActionListener to send messages, pick photos, play recordings and dial support.
 * Picked or captured photos go into allPhotos and are uploaded one at a time through mHandler,
 * where each upload's callback posts the message that starts the next. onCreate also starts and
 * binds MyMsgLooperService, which gets a ServiceCallBack for this activity; onDestroy unbinds it
 * and releases the shared MediaPlayer.
 */
package com.dorronor.waimai.activity

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.dorronor.common.utils.HttpUtils
import com.dorronor.common.utils.OnRequestSuccessCallback
import com.dorronor.common.utils.ToastUtil
import com.dorronor.common.utils.Utils
import com.dorronor.waimai.R
import com.dorronor.waimai.fragment.AddQuickTextDialog
import com.dorronor.waimai.fragment.LookPhotoDialog
import com.dorronor.waimai.model.ContactMsgRespBean
import com.dorronor.waimai.model.ContactPersonsInfoBean
import com.dorronor.waimai.model.ContactResponseBean
import com.dorronor.waimai.service.MyMsgLooperService
import com.dorronor.waimai.utils.ImageCaptureManager
import com.dorronor.waimai.widget.ContactDialoguePage
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import kotlinx.android.synthetic.main.activity_contact_dialogue.*
import me.nereo.multi_image_selector.MultiImageSelector
import org.json.JSONObject

class ContactDialogueActivity : AppCompatActivity(), ContactDialoguePage.OnContactDialogActionListener {

    /**
     * Reuses the single player: reset clears the previous clip so a new source can be set, and
     * prepareAsync prepares without blocking the UI thread. Playback and onStartPlay only happen
     * in the prepared listener. Nothing plays if the player is null, for example after a call
     * before onCreate.
     */
    override fun onStartSound(recUrl: String, callBack: PlayCallBack) {
        mMediaPlayer?.let {
            it.reset()
            it.setDataSource(recUrl)
            it.prepareAsync()
            it.setOnPreparedListener {
                logd("加载好了 准备播放...")
                it.start()
                callBack.onStartPlay()
            }
            it.setOnCompletionListener(CompletionListener(recUrl, callBack))
        }
    }

    /**
     * 开始发送录音消息
     */
    override fun onRecFinished(absolutePath: String?, duration: Long) {
        logd("录音结果返回了准备上传 ... ${absolutePath}")
        val recDurationStr = calculateRecDuration(duration)
        absolutePath?.let {
            if (!TextUtils.isEmpty(absolutePath)) {
                sendRecMsg(it, recDurationStr)
            }
        }
    }

    /**
     * 计算录音时长
     */
    fun calculateRecDuration(duration: Long): String {
        return when {
            duration <= 1 * 1000 -> {
                "1s"
            }
            duration < 60 * 1000 -> {
                val temp = duration / 1000
                "${temp.toInt()}s"
            }
            duration >= 60 * 1000 && duration < 60 * 60 * 1000 -> {
                val fenzhong = duration / (60 * 1000)
                val miao = (duration - fenzhong * 60 * 1000) / 1000
                "${fenzhong.toInt()}m${miao.toInt()}s"
            }
            else -> {
                "1h+"
            }
        }
    }

    companion object {

        /**
         * Request codes for the image picker and camera results handled in onActivityResult.
         */
        private const val REQUEST_CODE_SELECT_PIC = 21
        private const val REQUEST_CODE_TAKE_PHOTO = 22
        /**
         * Message code for mHandler, not an activity request code.
         */
        private const val SEND_IMAGE_MSG = 23

        fun logd(msg: String) {
            Log.d("jyw", msg)
        }

        @JvmStatic
        fun getIntent(context: Context, orderId: String): Intent {
            val intent = Intent(context, ContactDialogueActivity::class.java)
            intent.putExtra(PARAMS_ORDERID, orderId)
            return intent
        }

        const val PARAMS_ORDERID = "params_orderid"
    }

    interface PlayCallBack {
        fun onPlayComplete()
        fun onStartPlay()
    }

    private lateinit var mAddQuickTextDialog: AddQuickTextDialog
    private val rxPermission = RxPermissions(this)
    private val imageCaptureManager = ImageCaptureManager(this)
    private val gson = Gson()
    private var orderId = ""
    private var mKefuPhone: String? = null
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Holds the current batch of local image paths. Every entry point clears it before it is
     * refilled, and mHandler reads it by index while uploads run.
     */
    private val allPhotos = ArrayList<String>()
    /**
     * Number of photos in the current upload batch, which mHandler compares against its counter.
     */
    var photosize = 0


    /**
     * A Handler built with no looper runs on the looper of the constructing thread, here the main
     * thread. Uploads are therefore chained on the UI thread, one at a time.
     */
    private val mHandler = object : Handler(){
        // Index of the next photo to upload; it lives across messages and is only reset once a
        // batch ends.
        var count = 0
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            msg?.let {
                when(it.what){
                    SEND_IMAGE_MSG -> {
                        // Traced for two photos: message 1 uploads index 0 (count becomes 1), its
                        // callback posts message 2, which uploads index 1 (count becomes 2), and
                        // message 3 fails 2 < 2 and resets count to 0 for the next batch.
                        if (count == 0 || count < photosize){
                            requestUploadForCallBack(allPhotos[count])
                            count++
                        } else {
                            Log.d("jyw", "上传结束了")
                            count = 0
                        }
                    }
                    else -> {}
                }
            }

        }
    }

    /**
     * Compresses the photo and posts it with the order id as a file upload.
     */
    private fun requestUploadForCallBack(localurl: String){
        val file = File(localurl)
        val compressPhoto = Utils.compressPhoto(file, 3)
        val json = JSONObject()
        json.put("order_id", orderId)
        HttpUtils.postUrlWithFile(this, "client/waimai/msg/sendimgmsg", json.toString(), compressPhoto.absolutePath, false, object : OnRequestSuccessCallback {
            override fun onBeforeAnimate() {
                // nothing
            }

            override fun onSuccess(url: String?, resp: String?) {
                logd("发送图片消息resp == $resp")
                if (TextUtils.isEmpty(resp)) {
                    logd("发送图片消息失败")
                    return
                }
                val contactResponseBean = gson.fromJson(resp, ContactResponseBean::class.java)
                if ("0" == contactResponseBean.error) {
                    mContactDialoguePageView.resetInput()
                } else {
                    logd("发送图片消息失败")
                }
                // Posting the next message on success and on error keeps later photos in the batch
                // going after one upload fails.
                mHandler.sendEmptyMessage(SEND_IMAGE_MSG)
            }

            override fun onErrorAnimate() {
                logd("发送图片消息失败")
                mHandler.sendEmptyMessage(SEND_IMAGE_MSG)
            }
        })
    }

    private var mMsgBinder: MyMsgLooperService.MsgBinder? = null
    private var mMsgServiceIntent: Intent? = null
    /**
     * On connect, casts the binder to MsgBinder, starts the service's message loop and registers a
     * ServiceCallBack wrapping this activity.
     */
    private val conn = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            logd("与服务断开绑定...")
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            logd("与服务已建立绑定...")
            mMsgBinder = service as MyMsgLooperService.MsgBinder
            mMsgBinder?.startLoopMsg()
            mMsgBinder?.service?.setCallBack(ServiceCallBack(this@ContactDialogueActivity))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_dialogue)
        /**
         * 缺少参数时保留默认值
         */
        try {
            orderId = intent.getStringExtra(PARAMS_ORDERID)!!
            shopIsReceiver = intent.getStringExtra("ShopIsReceiver")!!
            staffIsReceiver = intent.getStringExtra("StaffIsReceiver")!!
            mKefuPhone = intent.getStringExtra("kefu_phone")
        } catch (e: Exception) {

        }


        // The listener is set before any request, so the page view can report actions as soon as
        // data arrives.
        mContactDialoguePageView.setOnContactDialogActionListener(this)
        initView()
        requestData()
        mMsgServiceIntent = Intent(this, MyMsgLooperService::class.java)
        // Starting the service as well as binding keeps it alive after unbindService in onDestroy,
        // until it is stopped elsewhere.
        startService(mMsgServiceIntent)
        bindService(mMsgServiceIntent, conn, Context.BIND_AUTO_CREATE)
        mMediaPlayer = MediaPlayer()
        requestPersonsInfo()

        // Applies the receiver flags from the extras at once; requestPersonsInfo calls this again
        // when its reply sets staffIsReceiver.
        initShopAndStaffStatus()
    }

    /**
     * Fetches the order's participants, including the support phone that replaces any kefu_phone
     * extra.
     */
    private fun requestPersonsInfo() {
        val json = JSONObject()
        json.put("order_id", orderId)
        logd("获取参与人员信息json == ${json.toString()}")
        HttpUtils.postUrl(this, "client/waimai/msg/getmsgdetail", json.toString(), false, object : OnRequestSuccessCallback {
            override fun onBeforeAnimate() {

            }

            override fun onSuccess(url: String?, resp: String?) {
                logd("获取参与人员信息的数据 == $resp")
                if (TextUtils.isEmpty(resp)) {
                    logd("获取参与人员信息失败")
                    return
                }
                val persons = gson.fromJson(resp, ContactPersonsInfoBean::class.java)
                if ("0" == persons.error) {
                    val items = persons.data?.items
                    items?.let { it ->
                        mKefuPhone = it.kefu_mobile
                        // The staff member counts as a receiver only when staff_id is neither
                        // empty nor "0". shopIsReceiver is never changed here.
                        if ("" != it.staff.staff_id && "0" != it.staff.staff_id) {
                            staffIsReceiver = "1"
                        } else {
                            staffIsReceiver = "0"
                        }
                        mContactDialoguePageView.setPersonsData(it)
                        initShopAndStaffStatus()
                    }

                } else {
                    logd("获取参与人员信息失败")
                }
            }

            override fun onErrorAnimate() {
                logd("获取参与人员信息失败")
            }

        })
    }

    /**
     * String flags where only "1" means true, set from intent extras and, for staff, from the
     * participant reply.
     */
    var shopIsReceiver = "0"
    var staffIsReceiver = "0"

    /**
     * 初始化商户和配送员的状态
     */
    private fun initShopAndStaffStatus() {
        // Any value other than exactly "1", including the default "0", gives false.
        val isReceiverShop = "1" == shopIsReceiver
        val isReceiverStaff = "1" == staffIsReceiver
        mContactDialoguePageView.setShopAndStaffStatus(isReceiverShop, isReceiverStaff)
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindService(conn)
        mMediaPlayer?.release()
    }

    private fun initView() {
        mAddQuickTextDialog = AddQuickTextDialog()
    }

    private var mLookPhotoDialog: LookPhotoDialog? = null

    /**
     * Loads the quick phrases and the first message page when the screen opens.
     */
    private fun requestData() {
        requestQuickText()
        requestMsgList(1)
    }

    override fun onLoadHistory(page: Int) {
        requestMsgList(page)
    }

    override fun onMessageRefresh(page: Int) {
        requestMsgList(page)
    }

    /**
     * Requests ten messages per page for this order. A failed or empty reply leaves the list
     * unchanged.
     */
    fun requestMsgList(page: Int) {
        val json = JSONObject()
        json.put("page", page)
        json.put("limit", 10)
        json.put("order_id", orderId)
        logd("获取消息列表传递json == ${json.toString()}")
        HttpUtils.postUrl(this, "client/waimai/msg/getmsgitems", json.toString(), false, object : OnRequestSuccessCallback {
            override fun onBeforeAnimate() {
                // nothing
            }

            override fun onSuccess(url: String?, resp: String?) {
                logd("获取到消息列表resp == $resp")
                if (TextUtils.isEmpty(resp)) {
                    logd("获取消息列表失败")
                    return
                }
                val msgRespBean = gson.fromJson(resp, ContactMsgRespBean::class.java)
                if ("0" == msgRespBean.error) {
                    logd("当前页面数 == $page")
                    val messages = msgRespBean.data?.items
                    // Page 1 replaces the whole list, which serves as the refresh; higher pages
                    // are appended as history.
                    if (page == 1) {
                        mContactDialoguePageView.setMessages(messages)
                    } else {
                        mContactDialoguePageView.addMessages(messages)
                    }
                } else {
                    logd("发送消息失败")
                }
            }

            override fun onErrorAnimate() {

            }

        })
    }

    /**
     * 发送图片消息
     */
    fun sendImageMsg(paths: ArrayList<String>) {
        logd("当前需要发送的图片路径 == ${paths}")
        photosize = paths.size
        mHandler.sendEmptyMessage(SEND_IMAGE_MSG)
    }

    /**
     * 发送语音消息
     */
    fun sendRecMsg(recFilePath: String, recTime: String) {
        val json = JSONObject()
        json.put("order_id", orderId)
        json.put("voice_length", recTime)
        logd("计算过后的录音时长 == $recTime")
        logd("发送语音消息json == ${json.toString()}")
        HttpUtils.postUrlWithFile(this, "client/waimai/msg/sendvoicemsg", json.toString(), recFilePath, false, object : OnRequestSuccessCallback {
            override fun onBeforeAnimate() {
                // nothing
            }

            override fun onSuccess(url: String?, resp: String?) {
                logd("发送语音消息resp == $resp")
                if (TextUtils.isEmpty(resp)) {
                    logd("发送语音消息失败")
                    return
                }
                val contactResponseBean = gson.fromJson(resp, ContactResponseBean::class.java)
                if ("0" == contactResponseBean.error) {
                    mContactDialoguePageView.resetInput()
                } else {
                    logd("发送语音消息失败")
                }
            }

            override fun onErrorAnimate() {
                logd("发送语音消息失败")
            }
        })
    }

    /**
     * A null content is skipped, but an empty string is still sent. The input is reset only when
     * the server returns error "0".
     */
    override fun sendTextMsg(content: String?) {
        content?.let {
            val json = JSONObject()
            json.put("content", content)
            json.put("order_id", orderId)
            logd("发送消息json == ${json.toString()}")
            HttpUtils.postUrl(this, "client/waimai/msg/sendtextmsg", json.toString(), false, object : OnRequestSuccessCallback {
                override fun onBeforeAnimate() {
                    // nothing
                }

                override fun onSuccess(url: String?, resp: String?) {
                    logd("发送消息resp == $resp")
                    if (TextUtils.isEmpty(resp)) {
                        logd("发送消息失败")
                        return
                    }
                    val contactResponseBean = gson.fromJson(resp, ContactResponseBean::class.java)
                    if ("0" == contactResponseBean.error) {
                        mContactDialoguePageView.resetInput()
                    } else {
                        logd("发送消息失败")
                    }
                }

                override fun onErrorAnimate() {
                    logd("发送消息失败")
                }
            })
        }
    }

    /**
     * Sends an empty JSON body. The phrase list in the view is replaced only when the reply's
     * items are non-null.
     */
    private fun requestQuickText() {
        HttpUtils.postUrl(this, "client/waimai/phrase/items", JSONObject().toString(), false, object : OnRequestSuccessCallback {
            override fun onBeforeAnimate() {
                // nothing
            }

            override fun onSuccess(url: String?, resp: String?) {
                logd("获取快捷提示语的数据 == $resp")
                if (TextUtils.isEmpty(resp)) {
                    logd("获取提示语失败")
                    return
                }
                val contactResponseBean = gson.fromJson(resp, ContactResponseBean::class.java)
                if ("0" == contactResponseBean.error) {
                    contactResponseBean.data?.items?.let {
                        mContactDialoguePageView.setQuickTextData(it)
                    }
                } else {
                    logd("获取提示语失败")
                }
            }

            override fun onErrorAnimate() {
                logd("获取快捷提示语失败")
            }
        })
    }

    /**
     * "album" opens the multi-image selector with a limit of 2, passing allPhotos as the
     * preselection; any other type asks for the camera permission first.
     */
    private fun showPhotoDialog(type: String) {
        if (type == "album") {
            MultiImageSelector.create().multi().count(2).origin(allPhotos).start(this@ContactDialogueActivity, REQUEST_CODE_SELECT_PIC)
        } else {
            rxPermission.request(Manifest.permission.CAMERA).subscribe {
                if (it) {
                    val takePictureIntent = imageCaptureManager.dispatchTakePictureIntent()
                    startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO)
                } else {
                    // Passing null for negativeText shows the denial notice with a single confirm
                    // button that has no action.
                    showAlterDialog(R.string.camera_permission, null, R.string.确定, positiveAction = null)
                }
            }
        }
    }


    /**
     * The negative button is added only when negativeText is non-null. The button colours are
     * handed to DialogShowListener, which is registered to run when the dialog is shown.
     */
    fun showAlterDialog(
        @StringRes message: Int,
        @StringRes negativeText: Int? = R.string.cancel,
        @StringRes positiveText: Int = R.string.确定,
        @ColorInt negativeColor: Int = ContextCompat.getColor(this, R.color.color_666666),
        @ColorInt positiveColor: Int = ContextCompat.getColor(this, R.color.color_0075FF),
        negativeAction: (() -> Unit)? = null,
        positiveAction: (() -> Unit)? = null
    ) {
        val builder = AlertDialog.Builder(this, R.style.LightDialog)
            .setMessage(message)
            .setPositiveButton(positiveText, PositiveClickListener(positiveAction))

        if (negativeText != null) {
            builder.setNegativeButton(negativeText, NegativeClickListener(negativeText, negativeAction))
        }
        val dialog = builder.create()

        dialog.setOnShowListener(DialogShowListener(dialog, negativeColor, positiveColor))

        dialog.show()
    }

    /**
     * Re-registers the listener on every click before showing the dialog. Empty text only shows a
     * failure toast and sends no request.
     */
    override fun onAddQuickClicked() {
        mAddQuickTextDialog.setOnAddQuickTextListener {
            if (TextUtils.isEmpty(it)) {
                ToastUtil.show("添加失败")
            } else {
                addQuickText(it)
            }
        }
        mAddQuickTextDialog.show(supportFragmentManager, "add_quick_dialog")
    }

    /**
     * Every reply path, success or failure, ends in closeAddQuickDialog, so the dialog closes and
     * the phrase list reloads.
     */
    private fun addQuickText(content: String) {
        val json = JSONObject()
        json.put("content", content)
        HttpUtils.postUrl(this, "client/waimai/phrase/create", json.toString(), false, object : OnRequestSuccessCallback {
            override fun onBeforeAnimate() {
                // nothing
            }

            override fun onSuccess(url: String?, resp: String?) {
                logd("添加快捷提示语返回 == $resp")
                if (TextUtils.isEmpty(resp)) {
                    ToastUtil.show(getString(R.string.添加失败))
                } else {
                    val contactResponseBean = gson.fromJson(resp, ContactResponseBean::class.java)
                    if ("0" == contactResponseBean.error) {
                        ToastUtil.show(contactResponseBean.message)
                    } else {
                        ToastUtil.show(getString(R.string.添加失败))
                    }
                }
                closeAddQuickDialog()
            }

            override fun onErrorAnimate() {
                logd("添加快捷提示语失败")
                ToastUtil.show(getString(R.string.添加失败))
                closeAddQuickDialog()
            }
        })

    }

    /**
     * Dismisses the add dialog and refetches the phrases so a newly created one appears.
     */
    fun closeAddQuickDialog() {
        mAddQuickTextDialog.dismiss()
        requestQuickText()
    }

    /**
     * Clearing allPhotos first means the selector opens with nothing preselected.
     */
    override fun onClickAlBum() {
        allPhotos.clear()
        showPhotoDialog("album")
    }

    override fun onClickTakePhoto() {
        allPhotos.clear()
        showPhotoDialog("takephoto")
    }

    override fun onClickPicture(imageUrl: String?) {
        imageUrl?.let {
            mLookPhotoDialog = LookPhotoDialog.newInstance(it)
            mLookPhotoDialog?.show(supportFragmentManager, "see_photo")
        }
    }

    /**
     * The sheet offers one item whose tag is the support phone, and the item click dials that tag.
     * Nothing is shown when mKefuPhone is null or empty.
     */
    override fun onClickCallKefu() {
        logd("联系客服")
        val mBottomSheet = QMUIBottomSheet.BottomListSheetBuilder(this)
                .setGravityCenter(true)
                .setAddCancelBtn(true)
                .setAllowDrag(true)
                .setCancelText(getString(R.string.取消))
                .setRadius(0)
                .setOnSheetItemClickListener(object : QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener {
                    override fun onClick(dialog: QMUIBottomSheet, itemView: View?, position: Int, tag: String?) {
                        dialog.dismiss()
                        Utils.dialPhone(this@ContactDialogueActivity, tag)
                    }

                })

        if (!TextUtils.isEmpty(mKefuPhone)) {
            mBottomSheet.addItem(getString(R.string.联系客服), mKefuPhone)
            mBottomSheet.build().show()
        }
    }

    override fun onClickBack() {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_CODE_TAKE_PHOTO -> {

                // The camera writes to the path that ImageCaptureManager prepared, so the batch
                // has exactly that one photo.
                val url = imageCaptureManager.currentPhotoPath
                allPhotos.clear()
                allPhotos.add(url)
                Log.d("jyw", "拍照后所有的照片" + allPhotos)
                sendImageMsg(allPhotos)
            }
            REQUEST_CODE_SELECT_PIC -> {
                // Copies the selector's "select_result" paths into allPhotos. A null result leaves
                // allPhotos empty before sendImageMsg is called.
                val result = data?.getStringArrayListExtra("select_result")
                val iterator = result?.iterator()
                allPhotos.clear()
                while (iterator?.hasNext() == true) {
                    allPhotos.add(iterator.next())
                }
                sendImageMsg(allPhotos)
                Log.d("jyw", "选择相册后所有的照片" + allPhotos)
            }
        }
    }
}
