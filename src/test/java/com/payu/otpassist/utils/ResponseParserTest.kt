/*
 * Pins the JSON mapping that OtpAssistFragment relies on: which keys fill which model fields, the
 * defaults when blocks are missing, how in-progress OTP states read, and that a body which is not
 * JSON throws.
 */
package com.payu.otpassist.utils

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResponseParserTest {

    @Test
    fun transactionResponseReadsBinDataUnlessDeclined() {
        // The "result" block fills acsResult, the top-level "redirectURL" fills redirectUrl, and
        // postToBank's MD, PaReq and TermUrl fill md, paReq and termUrl.
        val pending = ResponseParser.parseTransactionResponse(
            """{"metaData":{"referenceId":"r1","unmappedStatus":"pending"},
               "binData":{"issuingBank":"HDFC","cardType":"VISA","pureS2SSupported":true},
               "result":{"otpPostUrl":"https://bank/otp","postToBank":{"MD":"m","PaReq":"p","TermUrl":"t"}},
               "redirectURL":"https://bank/page"}"""
        )
        assertEquals("r1", pending.metaData?.referenceId)
        assertEquals("HDFC", pending.binData?.issuingBank)
        assertTrue(pending.binData!!.pureS2SSupported)
        assertEquals("https://bank/otp", pending.acsResult?.otpPostUrl)
        assertEquals("p", pending.acsResult?.postToBank?.paReq)
        assertEquals("https://bank/page", pending.redirectUrl?.redirectURL)

        // Without a binData key, binData is still present with the flag false, while a missing
        // result leaves acsResult null. With a pending status, the fragment then shows the bank
        // page.
        val noBinData = ResponseParser.parseTransactionResponse("""{"metaData":{"unmappedStatus":"pending"}}""")
        assertFalse(noBinData.binData!!.pureS2SSupported)
        assertNull(noBinData.acsResult)

        val declined = ResponseParser.parseTransactionResponse(
            """{"metaData":{"unmappedStatus":"failure"},"binData":{"issuingBank":"HDFC"}}"""
        )
        // On a failure status, binData is dropped even when the answer sends it.
        assertNull(declined.binData)
    }

    @Test(expected = JSONException::class)
    fun transactionResponseRejectsWhatIsNotJson() {
        // post catches this exception and reports the server-error text.
        ResponseParser.parseTransactionResponse("<html>")
    }

    @Test
    fun submitOtpReadsInProgressAsFailed() {
        // "in progress" reads as "failed" and retryAttemptCount as attemptsLeft. So the fragment
        // shows 2 attempts left instead of failing.
        val inProgress = ResponseParser.parseSubmitOtpResponse(
            """{"metaData":{"submitOtp":{"status":"in progress","retryAttemptCount":2}}}"""
        ).metaData?.submitOtp
        assertEquals("failed", inProgress?.status)
        assertEquals(2, inProgress?.attemptsLeft)

        val success = ResponseParser.parseSubmitOtpResponse(
            """{"metaData":{"unmappedStatus":"success","submitOtp":{"status":"success","attemptsLeft":1}}}"""
        ).metaData
        assertEquals("success", success?.submitOtp?.status)
        assertEquals(1, success?.submitOtp?.attemptsLeft)
        assertEquals("success", success?.unmappedStatus)
    }

    @Test
    fun otpStatusPrefersResendOverSubmit() {
        // With both blocks present, otpStatus comes from resendOtp, while message comes from
        // metaData itself.
        val both = ResponseParser.parseOtpStatusResponse(
            """{"metaData":{"message":"sent","resendOtp":{"status":"success","attemptsLeft":1},
               "submitOtp":{"status":"in progress","retryAttemptCount":3}}}"""
        ).metaData
        assertEquals("sent", both?.message)
        assertEquals("success", both?.otpStatus?.status)
        assertEquals(1, both?.otpStatus?.attemptsLeft)

        val submitOnly = ResponseParser.parseOtpStatusResponse(
            """{"metaData":{"submitOtp":{"status":"in progress","retryAttemptCount":3}}}"""
        ).metaData?.otpStatus
        assertEquals("failed", submitOnly?.status)
        assertEquals(3, submitOnly?.attemptsLeft)
    }

    @Test
    fun buildQueryStringJoinsPairs() {
        val query = ResponseParser.buildQueryString(hashMapOf("referenceId" to "r1", "otp" to "123456"))
        // HashMap order is not fixed, so the pairs are compared as a set.
        assertEquals(setOf("referenceId=r1", "otp=123456"), query.split("&").toSet())
        assertEquals("", ResponseParser.buildQueryString(HashMap()))
    }
}
