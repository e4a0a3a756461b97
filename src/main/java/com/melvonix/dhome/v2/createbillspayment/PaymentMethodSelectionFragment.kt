/*
 * Bottom sheet that offers payment methods for one residence unit and shows only those its
 * residence enables. newInstance stores the unit in the arguments bundle and onCreate reads it
 * back, so the fragment has to be built through newInstance. onViewCreated wires both buttons and
 * sets their visibility. A tap reports the method to the selection listener, marks the close as
 * automatic and dismisses. onDetach then tells the fragment listener whether the user closed the
 * sheet without choosing.
 */
package com.melvonix.dhome.v2.createbillspayment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.melvonix.android.dhome.data.model.ResidenceUnit
import com.melvonix.dhome.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PaymentMethodSelectionFragment : BottomSheetDialogFragment(), View.OnClickListener {

    private lateinit var unit: ResidenceUnit
    private var onMethodSelectionListener: OnMethodSelectionListener? = null
    private var onFragmentListener: OnFragmentListener? = null
    /**
     * Becomes true only when a method button is tapped; onDetach passes its negation as isManual.
     */
    private var isFinishedAutomatically: Boolean = false

    companion object {

        val UNIT = "com.melvonix.dhome.v2.createbillspayment.PaymentMethodSelectionFragment.UNIT"

        fun newInstance(unit: ResidenceUnit, onMethodSelectionListener: OnMethodSelectionListener? = null, onFragmentListener: OnFragmentListener? = null): PaymentMethodSelectionFragment {
            val fragment = PaymentMethodSelectionFragment()
            fragment.onMethodSelectionListener = onMethodSelectionListener
            fragment.onFragmentListener = onFragmentListener
            // Style is set here at creation, before the dialog is built.
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            fragment.arguments = Bundle()
            fragment.arguments!!.putSerializable(UNIT, unit)

            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! and the cast depend on newInstance having put a ResidenceUnit under UNIT; without
        // it this line throws.
        unit = arguments!!.getSerializable(UNIT) as ResidenceUnit
    }

    override fun onStart() {
        super.onStart()

        if (dialog != null) {
            // Stretches the dialog window to full screen with a transparent background, so only
            // the inflated layout is drawn.
            dialog!!.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Assumes the fragment is shown as a dialog, so dialog is non-null by this point.
        dialog!!.setCanceledOnTouchOutside(true)
        return inflater.inflate(R.layout.fragment_payment_method_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Reset so that each new view starts in the not-yet-chosen state.
        isFinishedAutomatically = false

        requireView().findViewById<Button>(R.id.creditCardMethod).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.webcashOnlineMethod).setOnClickListener(this)

        setupPaymentMethods()
    }

    override fun onClick(v: View?) {
        // Compares the clicked view with freshly looked-up buttons; a view matching neither does
        // nothing.
        when (v) {
            requireView().findViewById<Button>(R.id.creditCardMethod) -> {
                onMethodSelectionListener?.onMethodSelected(Method.CreditCard)
                // The flag must be set before dismiss, because onDetach runs afterwards and reads
                // it to report isManual false.
                isFinishedAutomatically = true
                dialog!!.dismiss()
            }
            requireView().findViewById<Button>(R.id.webcashOnlineMethod) -> {
                onMethodSelectionListener?.onMethodSelected(Method.WebcashOnline)
                isFinishedAutomatically = true
                dialog!!.dismiss()
            }
        }
    }

    private fun setupPaymentMethods() {
        val residence = unit.residence

        // Comparing with true treats null as disabled: a null creditCardEnabled hides the card
        // button.
        if (residence.creditCardEnabled == true) {
            requireView().findViewById<Button>(R.id.creditCardMethod).visibility = View.VISIBLE
        } else {
            requireView().findViewById<Button>(R.id.creditCardMethod).visibility = View.GONE
        }

        if (residence.onlineBankingEnabled == true) {
            requireView().findViewById<Button>(R.id.webcashOnlineMethod).visibility = View.VISIBLE
        } else {
            requireView().findViewById<Button>(R.id.webcashOnlineMethod).visibility = View.GONE
        }
    }

    override fun onDetach() {
        super.onDetach()
        // A tap outside the sheet leaves the flag false, so this reports isManual true. A method
        // tap reports false.
        onFragmentListener?.onFragmentFinished(!isFinishedAutomatically)
    }

    interface OnMethodSelectionListener {
        fun onMethodSelected(method: Method)
    }

    interface OnFragmentListener {
        fun onFragmentFinished(isManual: Boolean)
    }

    enum class Method {
        CreditCard,
        WebcashOnline,
    }

}
