/*
 * Shapes of the OTP endpoint's answers, as ResponseParser fills them. The fragment reads status
 * and attemptsLeft and treats a null count as 0. ResendOtpMetaData.otpStatus can come from either
 * answer block.
 */
package com.payu.otpassist.models

class OtpStatus(val status: String?, val attemptsLeft: Int?)

class SubmitOtpObject(val status: String?, val attemptsLeft: Int?)

class ResendOtpMetaData(
    val message: String?,
    val referenceId: String?,
    val statusCode: String?,
    val otpStatus: OtpStatus?,
    val txnid: String?,
    val unmappedStatus: String?
)

class SubmitOtpMetaData(
    val message: String?,
    val referenceId: String?,
    val statusCode: String?,
    val submitOtp: SubmitOtpObject?,
    val txnid: String?,
    val unmappedStatus: String?
)

class ResendOtpResponse(val metaData: ResendOtpMetaData?)

class SubmitOtpResponse(val metaData: SubmitOtpMetaData?)
