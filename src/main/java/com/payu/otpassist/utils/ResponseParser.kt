/*
 * Turns the JSON text returned by the transaction, resend-OTP-status and submit-OTP calls into
 * model objects, plus a helper that joins a map into a query string. Each parser throws
 * JSONException when the text is not a JSON object. Otherwise it mostly reads fields with opt*
 * calls, so a missing field becomes "", 0 or false rather than an error. A missing "metaData" key
 * leaves the metadata null in the returned object. The object holds no state.
 */
package com.payu.otpassist.utils

import com.payu.otpassist.models.AcsResult
import com.payu.otpassist.models.BinData
import com.payu.otpassist.models.OtpStatus
import com.payu.otpassist.models.PostToBank
import com.payu.otpassist.models.RedirectUrl
import com.payu.otpassist.models.ResendOtpMetaData
import com.payu.otpassist.models.ResendOtpResponse
import com.payu.otpassist.models.SubmitOtpMetaData
import com.payu.otpassist.models.SubmitOtpObject
import com.payu.otpassist.models.SubmitOtpResponse
import com.payu.otpassist.models.TransactionMetaData
import com.payu.otpassist.models.TransactionResponse
import org.json.JSONException
import org.json.JSONObject

//parse API responses
internal object ResponseParser {

    /**
     * Parse transaction status api response
     */
    @Throws(JSONException::class)
    fun parseTransactionResponse(response: String): TransactionResponse {

        // A new TransactionResponse is filled in place, and the return inside with hands back that
        // same instance.
        with(TransactionResponse()) {

            val responseObj = JSONObject(response)

            if (responseObj.has("metaData")) {
                val metaDataObj = responseObj.optJSONObject("metaData")

                metaData = TransactionMetaData().apply {
                    // optString gives "" for a missing key. A value is null only when "metaData"
                    // is not a JSON object, which makes metaDataObj null.
                    message = metaDataObj?.optString("message")
                    referenceId = metaDataObj?.optString("referenceId")
                    txnid = metaDataObj?.optString("txnid")
                    txnStatus = metaDataObj?.optString("txnStatus")
                    unmappedStatus = metaDataObj?.optString("unmappedStatus")
                }
            }

            // With no metaData, unmappedStatus is null, which is not "failure", so bin data is
            // still read.
            if (metaData?.unmappedStatus != "failure") {
                if (responseObj.has("binData")) {

                    val binDataObj = responseObj.optJSONObject("binData")

                    if (binDataObj != null) {
                        binData = BinData().apply {
                            category = binDataObj.optString("category")
                            cardType = binDataObj.optString("cardType")
                            issuingBank = binDataObj.optString("issuingBank")
                            isDomestic = binDataObj.optBoolean("isDomestic")
                            pureS2SSupported = binDataObj.optBoolean("pureS2SSupported")
                        }
                    }
                } else if (metaData?.unmappedStatus == "pending"
                        || metaData?.unmappedStatus != "failed") {
                    binData = BinData()
                }
            }

            if (responseObj.has("result")) {
                val resultObj = responseObj.optJSONObject("result")

                // Inside run, the bare optString calls read from resultObj. If "result" is not an
                // object, acsResult stays unset.
                resultObj?.run {
                    acsResult = AcsResult().apply {
                        otpPostUrl = optString("otpPostUrl")
                        issuerUrl = optString("issuerUrl")
                        acsTemplate = optString("acsTemplate")

                        if (resultObj.has("postToBank")) {
                            val postToBankJson =
                                resultObj.optJSONObject("postToBank")
                            // The bank form fields use the keys "MD", "PaReq" and "TermUrl"
                            // exactly as cased here.
                            postToBank = PostToBank().apply {
                                md = postToBankJson?.optString("MD")
                                paReq = postToBankJson?.optString("PaReq")
                                termUrl = postToBankJson?.optString("TermUrl")
                            }
                        }
                    }
                }
            }

            if (responseObj.has("redirectURL")) {
                val redirectURL = responseObj.getString("redirectURL")
                // The has check guards getString. redirectType falls back to "" when it is absent.
                val redirectType = responseObj.optString("redirectType")
                redirectUrl = RedirectUrl(
                    redirectURL, redirectType
                )
            }

            return this
        }
    }

    /**
     * Parse resend otp status api response
     */
    @Throws(JSONException::class)
    fun parseOtpStatusResponse(response: String): ResendOtpResponse {

        val responseObj = JSONObject(response)
        var resendOtpMetaData: ResendOtpMetaData? = null

        if (responseObj.has("metaData")) {

            val metaDataObj = responseObj.optJSONObject("metaData")
            val resendOtpObj = metaDataObj?.optJSONObject("resendOtp")
            val submitOtpObj = metaDataObj?.optJSONObject("submitOtp")
            var otpStatus: OtpStatus? = null
            // A resendOtp block with attemptsLeft takes priority. Otherwise a submitOtp block with
            // retryAttemptCount is used, and "in progress" is reported as "failed": {"status":"in
            // progress","retryAttemptCount":2} gives OtpStatus("failed", 2). If neither matches,
            // otpStatus stays null.
            if (resendOtpObj != null && resendOtpObj.has("attemptsLeft")) {
                otpStatus = OtpStatus(
                    resendOtpObj.optString("status"), resendOtpObj.optInt(
                        "attemptsLeft"
                    )
                )
            } else if (submitOtpObj != null && submitOtpObj.has("retryAttemptCount") ) {
                val status =
                    if (submitOtpObj.optString("status") == "in progress")
                        "failed" else submitOtpObj.optString("status")

                otpStatus = OtpStatus(status, submitOtpObj.optInt("retryAttemptCount"))
            }
            resendOtpMetaData = ResendOtpMetaData(
                metaDataObj?.optString("message"),
                metaDataObj?.optString("referenceId"),
                metaDataObj?.optString("statusCode"),
                otpStatus,
                metaDataObj?.optString("txnid"),
                metaDataObj?.optString("unmappedStatus")
            )
        }


        return ResendOtpResponse(resendOtpMetaData)

    }

    /**
     * Parse submit otp api response
     */
    @Throws(JSONException::class)
    fun parseSubmitOtpResponse(response: String): SubmitOtpResponse {

        val responseObj = JSONObject(response)
        var submitOtpMetaData: SubmitOtpMetaData? = null

        if (responseObj.has("metaData")) {
            val metaDataObj = responseObj.optJSONObject("metaData")
            var submitObj: SubmitOtpObject? = null
            if (metaDataObj != null && metaDataObj.has("submitOtp")) {
                // Unlike the opt* reads elsewhere, getJSONObject throws JSONException when
                // "submitOtp" is not an object, and that exception reaches the caller.
                val submitOtpObj = metaDataObj.getJSONObject("submitOtp")
                if (submitOtpObj.has("retryAttemptCount")) {

                    val status =
                        if (submitOtpObj.optString("status") == "in progress")
                            "failed" else submitOtpObj.optString("status")
                    submitObj = SubmitOtpObject(
                        status, submitOtpObj.optInt("retryAttemptCount")
                    )
                } else {
                    // Without retryAttemptCount, the count is read from attemptsLeft, and optInt
                    // gives 0 when that is missing too. For example, {"status":"success"} gives
                    // SubmitOtpObject("success", 0).
                    val otpObj = metaDataObj.optJSONObject("submitOtp")
                    submitObj = SubmitOtpObject(
                        otpObj?.optString("status"), otpObj?.optInt(
                            "attemptsLeft"
                        )
                    )
                }
            }
            submitOtpMetaData = SubmitOtpMetaData(
                metaDataObj?.optString("message"),
                metaDataObj?.optString("referenceId"),
                metaDataObj?.optString("statusCode"),
                submitObj,
                metaDataObj?.optString("txnid"),
                metaDataObj?.optString("unmappedStatus")
            )
        }


        return SubmitOtpResponse(submitOtpMetaData)

    }

    /***
     * Builds query params from hashmap
     * @param hashMap single level hashmap
     * @return String query
     */
    fun buildQueryString(hashMap: HashMap<String, String>): String {
        // Keys and values are appended without URL encoding, in HashMap iteration order rather
        // than insertion order. {"a":"1","b":"2"} may give "a=1&b=2" or "b=2&a=1". An empty map
        // returns "".
        val stringBuilder = StringBuilder()

        if (hashMap.size > 0) {
            for (key in hashMap.keys) {
                stringBuilder
                    .append(key)
                    .append("=")
                    .append(hashMap[key])
                    .append("&")
            }

            var query = stringBuilder.toString()
            // Cutting at the last '&' removes the separator added after the final pair.
            query = query.substring(0, stringBuilder.lastIndexOf("&"))
            return query
        }
        return ""
    }
}
