/*
 * Runs one card payment to its result. It posts the merchant's form data, then either collects the
 * OTP in its own form or shows the bank's page in a WebView. It ends through report, which calls
 * OtpAssistHolder.callback. Every request goes through post, which runs HttpURLConnection on a
 * plain thread and hands the body back on the main looper to one of the three response handlers.
 * Views are looked up in onViewCreated before the first post, because post and the handlers use
 * them.
 */
package com.payu.otpassist

import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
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
    /**
     * Read from the arguments on each use. With no "post_data" key it is empty, and param then
     * returns null for every field.
     */
    private val postData get() = arguments?.getString("post_data").orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payu_otp_assist_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        otpForm = view.findViewById(R.id.payu_otp_form)
        etOtp = view.findViewById(R.id.payu_otp)
        btnResend = view.findViewById(R.id.payu_resend)
        tvMessage = view.findViewById(R.id.payu_message)
        ivProgress = view.findViewById(R.id.payu_loader)

        // Bound to viewLifecycleOwner, so it goes away with the view. Back then asks first, and
        // only the positive button reports onCancel.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val listener = DialogInterface.OnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) report { onCancel() }
                }
                AppUtils.buildAlertDialog(activity, listener, getString(R.string.payu_yes),
                    getString(R.string.payu_no), getString(R.string.payu_cancel_question)).show()
            }
        })
        AppUtils.logDeviceDetails(param("key"), requireActivity().application, param("txnid"))
        // Starts the flow, and the answer goes to onPaymentResponse. A null paymentUrl makes URL()
        // throw MalformedURLException, which is an IOException, so the flow ends in onError with
        // the server-error text.
        post(OtpAssistHolder.config?.paymentUrl, postData, ::onPaymentResponse)
    }

    private fun param(name: String) =
        postData.split("&").find { it.startsWith("$name=") }?.let { Uri.decode(it.substringAfter("=")) }

    //form data of the given fields, each value URL-encoded
    private fun form(vararg fields: Pair<String, String?>) =
        ResponseParser.buildQueryString(HashMap(fields.associate { it.first to Uri.encode(it.second.orEmpty()) }))

    private fun onPaymentResponse(response: String) {
        val transaction = ResponseParser.parseTransactionResponse(response)
        val status = transaction.metaData?.unmappedStatus
        if (status == "failure" || status == "failed") {
            report { onPaymentFailure(response) }
        } else if (transaction.binData?.pureS2SSupported == true && !transaction.acsResult?.otpPostUrl.isNullOrEmpty()) {
            showOtpForm(transaction)
        } else {
            showBankPage(transaction)
        }
    }

    //the bank's own page, for a card without OTP entry here; it ends when it reaches surl or furl
    private fun showBankPage(transaction: TransactionResponse) {
        // Read once up front. A missing surl or furl is null, and it never matches, because the
        // first branch already catches a null url.
        val surl = param("surl")
        val furl = param("furl")
        val webView = requireView().findViewById<WebView>(R.id.payu_bank_page)
        webView.settings.javaScriptEnabled = true
        // Set before loading so that the first page start is seen. Only an exact string match with
        // surl or furl ends the flow, so an added query or slash does not.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                when (url) {
                    null -> Unit
                    surl -> report { onPaymentSuccess(url) }
                    furl -> report { onPaymentFailure(url) }
                }
            }
        }
        webView.visibility = View.VISIBLE
        val acsResult = transaction.acsResult
        val postToBank = acsResult?.postToBank
        // Preference order: a redirect URL, then the base64 acsTemplate decoded to HTML, then a
        // form post of MD, PaReq and TermUrl to issuerUrl. Null values are sent as empty.
        when {
            transaction.redirectUrl != null -> webView.loadUrl(transaction.redirectUrl!!.redirectURL)
            !acsResult?.acsTemplate.isNullOrEmpty() -> webView.loadDataWithBaseURL(
                null, AppUtils.decodeBase64(acsResult?.acsTemplate).orEmpty(), "text/html", "UTF-8", null)
            else -> webView.postUrl(acsResult?.issuerUrl.orEmpty(), form(
                "MD" to postToBank?.md, "PaReq" to postToBank?.paReq, "TermUrl" to postToBank?.termUrl).toByteArray())
        }
    }

    private fun showOtpForm(transaction: TransactionResponse) {
        val view = requireView()
        // Captured once, so every submit and resend in this flow posts to the same URL with the
        // same referenceId.
        val otpPostUrl = transaction.acsResult?.otpPostUrl
        val referenceId = transaction.metaData?.referenceId
        view.findViewById<ImageView>(R.id.payu_merchant_logo).setImageDrawable(OtpAssistHolder.config?.merchantLogo)
        view.findViewById<TextView>(R.id.payu_card_details).text =
            getString(R.string.payu_card_details, transaction.binData?.issuingBank, transaction.binData?.cardType)
        view.findViewById<Button>(R.id.payu_submit).setOnClickListener {
            AppUtils.hideKeyboard(requireActivity())
            post(otpPostUrl, form("referenceId" to referenceId, "otp" to etOtp.text.toString()), ::onSubmitOtpResponse)
        }
        btnResend.setOnClickListener {
            post(otpPostUrl, form("referenceId" to referenceId, "resendOtp" to "true"), ::onResendOtpResponse)
        }
        otpForm.visibility = View.VISIBLE
    }

    private fun onSubmitOtpResponse(response: String) {
        val submitOtp = ResponseParser.parseSubmitOtpResponse(response).metaData?.submitOtp
        // Example: status "failed" with attemptsLeft 2 keeps the form and shows the attempts text.
        // A count of 0, or no submitOtp block at all, ends in failure. Only the exact status
        // "success" succeeds, and it is checked before the count.
        val attemptsLeft = submitOtp?.attemptsLeft ?: 0
        when {
            submitOtp?.status == "success" -> report { onPaymentSuccess(response) }
            attemptsLeft > 0 -> tvMessage.text = getString(R.string.payu_attempts_left, attemptsLeft)
            else -> report { onPaymentFailure(response) }
        }
    }

    private fun onResendOtpResponse(response: String) {
        val metaData = ResponseParser.parseOtpStatusResponse(response).metaData
        // Never ends the flow. It only updates the message, and a count of 0 or a missing count
        // hides the resend button, which nothing shows again.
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
            // Any IOException becomes a null response, including an HTTP error status, on which
            // HttpURLConnection.inputStream throws.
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
                // If the fragment was removed while the request ran, nothing is updated or
                // reported. Otherwise the loader's animation callbacks are cleared, which stops a
                // LoaderAnimationCallback from restarting it, and the loader is hidden before
                // onResponse runs.
                if (!isAdded) return@post
                (ivProgress.drawable as? AnimatedVectorDrawableCompat)?.clearAnimationCallbacks()
                ivProgress.visibility = View.GONE
                // Only a JSONException from a handler counts as an unreadable answer. It and a
                // null response both give onError with the server-error text.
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
        // With no callback stored, nothing is called, yet the activity still finishes. In any
        // other host, both the fragment and the host stay.
        OtpAssistHolder.callback?.result()
        (activity as? PayUOtpAssistActivity)?.finish()
    }
}
