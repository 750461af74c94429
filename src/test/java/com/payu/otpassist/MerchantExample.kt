/*
 * Drives the whole flow once against a local PaymentServer. It fakes Wi-Fi, opens the flow as a
 * merchant would, builds the activity that open asked to start, waits for the payment answer,
 * submits the OTP and prints the text left on screen. Callbacks print as they arrive.
 */
package com.payu.otpassist

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.fragment.app.FragmentActivity
import com.payu.otpassist.listeners.PayUOtpAssistCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Plays a merchant app on Wi-Fi: pays with the card in -Dcard, types the OTP in -Dotp (the bank
 * "sent" 123456) and prints what the callback got. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class MerchantExample {

    @Test
    fun pay() = PaymentServer().use { server ->
        server.otp = "123456"
        // PaymentServer accepts only the OTP set just above, so any other -Dotp uses up an
        // attempt.
        val merchant = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val connectivity = merchant.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        // Gives the active network a Wi-Fi transport, so the fragment's network check passes
        // instead of ending in onError.
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)

        val config = PayUOtpAssistConfig().apply { postData = "$ORDER&ccnum=" + System.getProperty("card", "") }
        PayUOtpAssist.open(merchant, object : PayUOtpAssistCallback {
            override fun onPaymentSuccess(response: String?) = println("onPaymentSuccess: $response")
            override fun onPaymentFailure(response: String?) = println("onPaymentFailure: $response")
            override fun onCancel() = println("onCancel")
            override fun onError(errorMessage: String?) = println("onError: $errorMessage")
        }, config)
        // The fragment reads paymentUrl only in onViewCreated, which runs inside setup() below.
        config.paymentUrl = server.url + "/_payment"

        // Under Robolectric, the activity that open started is only recorded, so it is fetched
        // here and built by hand.
        val intent = shadowOf(merchant).nextStartedActivity
        val activity = Robolectric.buildActivity(PayUOtpAssistActivity::class.java, intent).setup().get()
        awaitAnswer(activity)
        submit(activity, System.getProperty("otp", ""))
        println("On screen: " + message(activity))
    }
}
