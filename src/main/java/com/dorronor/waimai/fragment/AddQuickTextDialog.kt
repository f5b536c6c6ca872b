package com.dorronor.waimai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.dorronor.waimai.R

/**
 * Asks for a new quick phrase: cancel closes the dialog, confirm hands the text to the listener,
 * which closes the dialog when it is done with it.
 */
class AddQuickTextDialog : DialogFragment() {
    private var onAddQuickTextListener: ((String) -> Unit)? = null

    fun setOnAddQuickTextListener(listener: (String) -> Unit) {
        onAddQuickTextListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.add_quick_text_dialog, container, false)
        val input = view.findViewById<EditText>(R.id.et_quick_text)
        view.findViewById<View>(R.id.tv_quick_cancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.tv_quick_confirm).setOnClickListener {
            onAddQuickTextListener?.invoke(input.text.toString())
        }
        return view
    }
}
