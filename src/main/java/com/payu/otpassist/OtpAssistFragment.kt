package com.payu.otpassist

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.payu.otpassist.listeners.PayUOtpAssistCallback
import com.payu.otpassist.models.TransactionResponse
import com.payu.otpassist.utils.AppUtils
import com.payu.otpassist.utils.ResponseParser
import org.json.JSONException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs the OTP flow for the post data in its "post_data" argument and reports the result to the
 * callback in OtpAssistHolder.
 */
class OtpAssistFragment : Fragment() {

    private lateinit var otpForm: View
    private lateinit var etOtp: EditText
    private lateinit var btnResend: Button
    private lateinit var tvMessage: TextView
    private lateinit var ivProgress: AppCompatImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payu_otp_assist_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        otpForm = view.findViewById(R.id.payu_otp_form)
        etOtp = view.findViewById(R.id.payu_otp)
        btnResend = view.findViewById(R.id.payu_resend)
        tvMessage = view.findViewById(R.id.payu_message)
        ivProgress = view.findViewById(R.id.payu_loader)

        val postData = arguments?.getString("post_data").orEmpty()
        AppUtils.logDeviceDetails(param(postData, "key"), requireActivity().application, param(postData, "txnid"))
        post(OtpAssistHolder.config?.paymentUrl, postData, ::onPaymentResponse)
    }

    private fun param(postData: String, name: String) =
        postData.split("&").find { it.startsWith("$name=") }?.let { Uri.decode(it.substringAfter("=")) }

    private fun onPaymentResponse(response: String) {
        val transaction = ResponseParser.parseTransactionResponse(response)
        val status = transaction.metaData?.unmappedStatus
        if (status == "failure" || status == "failed") {
            report { onPaymentFailure(response) }
        } else if (transaction.binData?.pureS2SSupported == true && !transaction.acsResult?.otpPostUrl.isNullOrEmpty()) {
            showOtpForm(transaction)
        }
    }

    private fun showOtpForm(transaction: TransactionResponse) {
        val view = requireView()
        val otpPostUrl = transaction.acsResult?.otpPostUrl
        val referenceId = transaction.metaData?.referenceId.orEmpty()
        view.findViewById<ImageView>(R.id.payu_merchant_logo).setImageDrawable(OtpAssistHolder.config?.merchantLogo)
        view.findViewById<TextView>(R.id.payu_card_details).text =
            getString(R.string.payu_card_details, transaction.binData?.issuingBank, transaction.binData?.cardType)
        view.findViewById<Button>(R.id.payu_submit).setOnClickListener {
            AppUtils.hideKeyboard(requireActivity())
            val form = hashMapOf("referenceId" to referenceId, "otp" to etOtp.text.toString())
            post(otpPostUrl, ResponseParser.buildQueryString(form), ::onSubmitOtpResponse)
        }
        btnResend.setOnClickListener {
            val form = hashMapOf("referenceId" to referenceId, "resendOtp" to "true")
            post(otpPostUrl, ResponseParser.buildQueryString(form), ::onResendOtpResponse)
        }
        otpForm.visibility = View.VISIBLE
    }

    private fun onSubmitOtpResponse(response: String) {
        val submitOtp = ResponseParser.parseSubmitOtpResponse(response).metaData?.submitOtp
        val attemptsLeft = submitOtp?.attemptsLeft ?: 0
        when {
            submitOtp?.status == "success" -> report { onPaymentSuccess(response) }
            attemptsLeft > 0 -> tvMessage.text = getString(R.string.payu_attempts_left, attemptsLeft)
            else -> report { onPaymentFailure(response) }
        }
    }

    private fun onResendOtpResponse(response: String) {
        val metaData = ResponseParser.parseOtpStatusResponse(response).metaData
        val attemptsLeft = metaData?.otpStatus?.attemptsLeft ?: 0
        tvMessage.text = getString(R.string.payu_resend_message, metaData?.message, attemptsLeft)
        if (attemptsLeft == 0) btnResend.visibility = View.GONE
    }

    /**
     * Posts the form off the main thread with the loader running, then hands the answer to
     * onResponse on the main thread. No network, no answer or one that doesn't parse reports onError.
     */
    private fun post(url: String?, form: String, onResponse: (String) -> Unit) {
        val activity = requireActivity()
        if (!AppUtils.isNetworkAvailable(activity.application)) {
            report { onError(getString(R.string.payu_no_network)) }
            return
        }
        ivProgress.visibility = View.VISIBLE
        AppUtils.startLoader(ivProgress, activity)
        val cookies = AppUtils.getCookies(activity.application, url)
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val response = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                if (cookies.isNotEmpty()) connection.setRequestProperty("Cookie", cookies)
                connection.outputStream.use { it.write(form.toByteArray()) }
                connection.inputStream.bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                null
            }
            handler.post {
                if (!isAdded) return@post
                (ivProgress.drawable as? AnimatedVectorDrawableCompat)?.clearAnimationCallbacks()
                ivProgress.visibility = View.GONE
                val handled = response != null && try {
                    AppUtils.logLongMessage(response)
                    onResponse(response)
                    true
                } catch (e: JSONException) {
                    false
                }
                if (!handled) report { onError(getString(R.string.payu_server_error)) }
            }
        }.start()
    }

    //reports to the merchant's callback, and closes PayUOtpAssistActivity when that is the host
    private fun report(result: PayUOtpAssistCallback.() -> Unit) {
        OtpAssistHolder.callback?.result()
        (activity as? PayUOtpAssistActivity)?.finish()
    }
}
