package com.payu.otpassist

import com.payu.otpassist.listeners.PayUOtpAssistCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PayUOtpAssistTest {

    @Test
    fun openRejectsEmptyPostData() {
        val callback = object : PayUOtpAssistCallback {
            override fun onPaymentSuccess(response: String?) {}
            override fun onPaymentFailure(response: String?) {}
            override fun onCancel() {}
            override fun onError(errorMessage: String?) {}
        }
        try {
            PayUOtpAssist.open(RuntimeEnvironment.getApplication(), callback, PayUOtpAssistConfig().apply { postData = "" })
            fail()
        } catch (e: Exception) {
            assertEquals("Postdata mandatory param missing.", e.message)
        }
    }
}
