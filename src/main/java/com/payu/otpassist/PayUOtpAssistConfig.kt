/*
 * Settings for one flow. Of these, the fragment reads only paymentUrl and merchantLogo, through
 * OtpAssistHolder.
 */
package com.payu.otpassist

import android.graphics.drawable.Drawable

class PayUOtpAssistConfig {
    var postData: String? = null
    var isProduction: Boolean = false
    var paymentUrl: String? = null
    var merchantLogo: Drawable? = null
}
