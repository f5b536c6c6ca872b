package com.dorronor.waimai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.dorronor.waimai.widget.AddClockView

/**
 * Dialog holding an AddClockView: cancel closes it, finish hands the ClockBean to the listener
 * and closes it.
 */
class AddTipDialogFragment : DialogFragment() {

    private var onAddTipListener: ((AddClockView.ClockBean) -> Unit)? = null

    companion object {
        fun newInstance(): AddTipDialogFragment {
            return AddTipDialogFragment()
        }
    }

    fun setOnAddTipListener(listener: (AddClockView.ClockBean) -> Unit) {
        onAddTipListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val addClockView = AddClockView(requireContext())
        addClockView.setOnActionListener(object : AddClockView.OnActionListener {
            override fun onCancelClicked() {
                dismiss()
            }

            override fun onFinishClicked(clockBean: AddClockView.ClockBean) {
                onAddTipListener?.invoke(clockBean)
                dismiss()
            }
        })
        return addClockView
    }
}
