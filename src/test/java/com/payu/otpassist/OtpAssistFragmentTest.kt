/*
 * Robolectric tests of the full flow against a local PaymentServer. Each test opens the flow
 * through PayUOtpAssist, builds PayUOtpAssistActivity from the recorded intent and waits until the
 * fragment's request is answered. It then works the OTP form, the resend button, the bank page or
 * the back dialog. The callback only appends one word per call to results, so the tests check the
 * exact order and number of results and whether the activity finished.
 */
package com.payu.otpassist

import android.app.Activity
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.payu.otpassist.listeners.PayUOtpAssistCallback
import com.payu.otpassist.utils.AppUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

//an order without its card: the server stand-in declines it
const val ORDER = "key=k1&txnid=t1&amount=10&productinfo=book&firstname=Asha&email=asha@example.com" +
    "&surl=https://merchant.example/success&furl=https://merchant.example/failure"
const val POST_DATA = "$ORDER&ccnum=4111111111111111"

//runs what the main looper is given until the loader is gone: the fragment's request has been answered
fun awaitAnswer(activity: Activity) {
    // Runs at most 500 rounds of idle plus a 10 ms sleep, about five seconds. The sleep lets the
    // worker thread answer, and idle runs the result it posted. On timeout it returns quietly, so
    // the asserts that follow fail.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (activity.findViewById<View>(R.id.payu_loader).visibility != View.VISIBLE) return
        Thread.sleep(10)
    }
}

fun submit(activity: Activity, otp: String) {
    activity.findViewById<EditText>(R.id.payu_otp).setText(otp)
    activity.findViewById<Button>(R.id.payu_submit).performClick()
    awaitAnswer(activity)
}

fun message(activity: Activity) = activity.findViewById<TextView>(R.id.payu_message).text.toString()

@RunWith(RobolectricTestRunner::class)
class OtpAssistFragmentTest {

    // JUnit makes a new instance for each test, so every test gets its own server on a fresh port,
    // closed in stopServer.
    private val server = PaymentServer().apply { otp = "123456" }
    private val results = ArrayList<String>()
    private val callback = object : PayUOtpAssistCallback {
        override fun onPaymentSuccess(response: String?) { results += "success" }
        override fun onPaymentFailure(response: String?) { results += "failure" }
        override fun onCancel() { results += "cancel" }
        override fun onError(errorMessage: String?) { results += "error: $errorMessage" }
    }
    private val merchant = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @After
    fun stopServer() = server.close()

    // path lets a test point the fragment at a URL that the server has no handler for. paymentUrl
    // is set after open because the fragment reads it only when its view is created during
    // setup().
    private fun open(postData: String = POST_DATA, path: String = "/_payment"): Activity {
        val config = PayUOtpAssistConfig().apply { this.postData = postData }
        PayUOtpAssist.open(merchant, callback, config)
        config.paymentUrl = server.url + path
        val intent = shadowOf(merchant).nextStartedActivity
        return Robolectric.buildActivity(PayUOtpAssistActivity::class.java, intent).setup().get().also(::awaitAnswer)
    }

    @Test
    fun openRejectsEmptyPostData() {
        try {
            PayUOtpAssist.open(merchant, callback, PayUOtpAssistConfig().apply { postData = "" })
            fail()
        } catch (e: Exception) {
            assertEquals("Postdata mandatory param missing.", e.message)
        }
    }

    @Test
    fun rightOtpReportsSuccessAndCloses() {
        val activity = open()
        // The issuing bank "Test Bank" and a card number starting with 4 give this card line.
        assertEquals("Test Bank VISA card", activity.findViewById<TextView>(R.id.payu_card_details).text.toString())
        assertNotNull(activity.findViewById<ImageView>(R.id.payu_merchant_logo).drawable)
        submit(activity, "123456")
        assertEquals(listOf("success"), results)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cookieValuesKeepTheirEquals() {
        CookieManager.getInstance().setCookie(server.url, "token=YWI=")
        // A value that holds "=" must come back whole, so the cookie string is not cut at every
        // "=".
        assertEquals("token=YWI=", AppUtils.getCookies(null, server.url))
    }

    @Test
    fun wrongOtpShowsAttemptsLeftThenFails() {
        val activity = open()
        // The server starts at 3 attempts. The first wrong OTP leaves 2, shown in the message. The
        // second leaves 1, still with no callback. The third leaves 0, and the fragment reports
        // failure.
        submit(activity, "000000")
        assertEquals("Wrong OTP, 2 attempts left", message(activity))
        submit(activity, "000000")
        assertTrue(results.isEmpty())
        submit(activity, "000000")
        assertEquals(listOf("failure"), results)
    }

    @Test
    fun resendShowsMessageAndHidesAtZero() {
        val activity = open()
        val resend = activity.findViewById<Button>(R.id.payu_resend)
        // Resends count down from 3 to 2, 1 and 0. The button is visible before each click and
        // gone after the third, when the count reaches 0.
        repeat(3) {
            assertEquals(View.VISIBLE, resend.visibility)
            resend.performClick()
            awaitAnswer(activity)
        }
        assertEquals("OTP sent again (0 resends left)", message(activity))
        assertEquals(View.GONE, resend.visibility)
    }

    @Test
    fun openSeamlessRunsInMerchantActivity() {
        val config = PayUOtpAssistConfig().apply { postData = POST_DATA }
        // The fragment is hosted by the merchant's own activity, so report calls back but finishes
        // nothing.
        val fragment = PayUOtpAssist.openSeamless(merchant, callback, config)
        config.paymentUrl = server.url + "/_payment"
        merchant.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        awaitAnswer(merchant)
        submit(merchant, "123456")
        assertEquals(listOf("success"), results)
        assertFalse(merchant.isFinishing)
    }

    @Test
    fun errorsReachOnError() {
        // The server has no handler at /nowhere and answers 404, on which inputStream throws,
        // giving the server error. With the network info cleared, the second open reports "No
        // internet connection" before any request is made.
        open(path = "/nowhere")
        shadowOf(merchant.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        open()
        assertEquals(listOf("error: Payment server could not be reached", "error: No internet connection"), results)
    }

    @Test
    fun declinedPaymentReportsFailure() {
        // ORDER has no ccnum, so the server declines and the fragment reports failure.
        open(postData = ORDER)
        assertEquals(listOf("failure"), results)
    }

    @Test
    fun deviceDetailsReachAnalytics() {
        open()
        // The analytics class logs under this tag, and txnid t1 comes from param("txnid") on the
        // post data.
        assertTrue(ShadowLog.getLogsForTag("PayUDeviceAnalytics").single().msg.contains("\"txnid\":\"t1\""))
    }

    @Test
    fun bankPageReportsSuccessAtSurl() {
        // With pureS2SSupported false, the fragment shows the bank page. Here that page is
        // acsTemplate: a base64 form that posts to surl, loaded as HTML.
        server.otpSupported = false
        val activity = open()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.payu_bank_page))
        assertTrue(webView.lastLoadDataWithBaseURL.data.contains("action=\"https://merchant.example/success\""))
        // Robolectric's WebView loads nothing, so reaching surl is played by calling the client
        // directly.
        webView.webViewClient.onPageStarted(null, "https://merchant.example/success", null)
        assertEquals(listOf("success"), results)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backCancelsOnlyOnYes() {
        val activity = open()
        // No first, then yes. After no there must still be no result and no finishing.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            assertTrue(results.isEmpty())
            assertFalse(activity.isFinishing)
            activity.onBackPressed()
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            // Runs the click handler, which the dialog posts to the main looper.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("cancel"), results)
        assertTrue(activity.isFinishing)
    }
}
