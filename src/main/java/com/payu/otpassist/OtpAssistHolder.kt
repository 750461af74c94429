/*
 * A single process-wide pair, so storing a new callback or config replaces the one that any
 * running fragment reads.
 */
package com.payu.otpassist

import com.payu.otpassist.listeners.PayUOtpAssistCallback

//callback and config of the running flow, written by PayUOtpAssist and read by OtpAssistFragment
internal object OtpAssistHolder {
    var callback: PayUOtpAssistCallback? = null
    var config: PayUOtpAssistConfig? = null
}
