/*
 * OtpAssistFragment makes these calls on the main thread. Success and failure receive either the
 * raw server answer or the URL that the bank page reached.
 */
package com.payu.otpassist.listeners

/**
 * Implemented by the merchant app: receives the result of the OTP flow.
 */
interface PayUOtpAssistCallback {

    fun onPaymentSuccess(response: String?)

    fun onPaymentFailure(response: String?)

    fun onCancel()

    fun onError(errorMessage: String?)
}
