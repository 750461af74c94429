/*
 * Full-screen host. It adds OtpAssistFragment with the intent's extras as arguments on first
 * creation only, because on recreation the fragment manager restores the fragment itself.
 */
package com.payu.otpassist

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

//shows OtpAssistFragment, which finishes this activity once it has reported a result
class PayUOtpAssistActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val otpFragment = OtpAssistFragment()
            otpFragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().add(android.R.id.content, otpFragment).commit()
        }
    }
}
