/*
 * Shows one image from a URL in a full-screen, title-less dialog that closes when either the image
 * or the back button is tapped. newInstance puts the URL and a second string into the fragment
 * arguments, and onCreate reads them back. onCreateView then sizes the window and loads the image,
 * so the arguments must be set before the dialog is shown.
 */
package com.dorronor.waimai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.dorronor.common.utils.Utils
import com.dorronor.waimai.R

/**
 * The image URL loaded into iv_photo.
 */
private const val ARG_IMAGE_URL = "param1"
private const val ARG_PARAM2 = "param2"

class LookPhotoDialog : DialogFragment() {
    private var imageUrl: String? = null
    private var param2: String? = null
    lateinit var onAddQuickTextListener:((String)-> Unit)

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate, before the dialog is built, so the no-title full-screen
        // theme takes effect.
        setStyle(STYLE_NO_TITLE, R.style.DialogFullScreen)
        arguments?.let {
            imageUrl = it.getString(ARG_IMAGE_URL)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The dialog exists here only when the fragment is shown as a dialog; otherwise this
        // throws.
        val dialog = dialog ?: throw NullPointerException()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.let {
            // Removing the decor padding lets the MATCH_PARENT size below reach the screen edges.
            it.decorView.setPadding(0, 0, 0, 0)
            val windowParams = it.attributes
            // 保持布局宽度和屏幕一样大
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT
            // 保持布局高度和屏幕一样高
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT
            windowParams.windowAnimations = R.style.BottomSheetDialog
            // The edited attributes are assigned back so that the window applies the new size and
            // animation.
            it.attributes = windowParams
        }
        val view = inflater.inflate(R.layout.look_photo_dialogview, container, false)

        val back_iv = view.findViewById<ImageView>(R.id.back_iv)

        val iv_photo = view.findViewById<ImageView>(R.id.iv_photo)

        Utils.LoadUrlImage(context,imageUrl,iv_photo)

        iv_photo.setOnClickListener { dismiss() }
        back_iv.setOnClickListener { dismiss() }

        return view
    }

    companion object {
        /**
         * Lets Java callers write LookPhotoDialog.newInstance(...) without the Companion
         * qualifier.
         */
        @JvmStatic
        fun newInstance(imageUrl: String? = null, param2: String? = null) =
                LookPhotoDialog().apply {
                    // Values kept in arguments are restored with the fragment when it is
                    // recreated, which constructor parameters would not be.
                    arguments = Bundle().apply {
                        putString(ARG_IMAGE_URL, imageUrl)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
