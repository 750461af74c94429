/*
 * Checks the caller's config, records the callback and config in OtpAssistHolder, works out the
 * payment URL, fills in a missing merchant logo, and then hands the post data to the OTP UI. open
 * starts PayUOtpAssistActivity, while openSeamless returns an OtpAssistFragment that the caller
 * must attach itself. OtpAssistHolder is shared state that every call overwrites, so the most
 * recent call's callback and config are the ones stored. The holder is written before the activity
 * is started or the fragment is returned.
 */
package com.payu.otpassist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.payu.otpassist.listeners.PayUOtpAssistCallback
import com.payu.otpassist.models.BaseUrlType
import com.payu.otpassist.utils.AppUtils

object PayUOtpAssist {

    /***
     * Initiate PayUOtpAssist SDK
     * Parameters required: payUOtpAssistCallback, payUOtpAssistConfig
     */
    @Throws(java.lang.Exception::class)
    @JvmStatic
    fun open(
        context: Context,
        payUOtpAssistCallback: PayUOtpAssistCallback,
        payUOtpAssistConfig: PayUOtpAssistConfig
    ) {
        // The check runs before anything is stored, so a missing post data throws and leaves any
        // earlier callback and config in OtpAssistHolder untouched.
        if (payUOtpAssistConfig.postData.isNullOrEmpty()) {
            throw Exception("Postdata mandatory param missing.")
        }

        //store client's callback in Holder
        OtpAssistHolder.callback = payUOtpAssistCallback

        // check env and set payment url
        val baseUrlType = BaseUrlType.SECURE
        val baseUrl = if (payUOtpAssistConfig.isProduction) {
            when (baseUrlType) {
                BaseUrlType.SECURE -> "https://secure.payu.in/"
                else -> "https://info.payu.in/"
            }
        } else {
            "https://test.payu.in/"
        }
        // The URL is written onto the caller's own config object, which is then stored in the
        // holder.
        payUOtpAssistConfig.paymentUrl = baseUrl + "_payment"

        //store SDK config in Holder
        OtpAssistHolder.config = payUOtpAssistConfig

        // A logo supplied by the caller is kept. getAppIcon can throw NameNotFoundException, which
        // leaves open after the holder has already been updated.
        if (payUOtpAssistConfig.merchantLogo == null) {
            payUOtpAssistConfig.merchantLogo = AppUtils.getAppIcon(context)
        }

        //start otp assist interface
        val intent = Intent(context, PayUOtpAssistActivity::class.java)
        // The extra key "post_data" matches the one openSeamless puts in the fragment's arguments.
        intent.putExtra("post_data", payUOtpAssistConfig.postData!!)
        context.startActivity(intent)
    }


    /***
     * Initiate PayUOtpAssist Seamless SDK
     * Parameters required: payUOtpAssistCallback, payUOtpAssistConfig
     * returns OtpAssistFragment
     */
    fun openSeamless(
        context: Context,
        payUOtpAssistCallback: PayUOtpAssistCallback,
        payUOtpAssistConfig: PayUOtpAssistConfig
    ): Fragment {

        // The same validation, holder updates, URL choice and logo fallback as open. This method
        // has no @JvmStatic, so Java callers reach it through PayUOtpAssist.INSTANCE.
        if (payUOtpAssistConfig.postData.isNullOrEmpty()) {
            throw Exception("Postdata mandatory param missing.")
        }

        //store client's callback in Holder
        OtpAssistHolder.callback = payUOtpAssistCallback

        // check env and set payment url
        val baseUrlType = BaseUrlType.SECURE
        val baseUrl = if (payUOtpAssistConfig.isProduction) {
            when (baseUrlType) {
                BaseUrlType.SECURE -> "https://secure.payu.in/"
                else -> "https://info.payu.in/"
            }
        } else {
            "https://test.payu.in/"
        }
        payUOtpAssistConfig.paymentUrl = baseUrl + "_payment"

        //store SDK config in Holder
        OtpAssistHolder.config = payUOtpAssistConfig

        if (payUOtpAssistConfig.merchantLogo == null) {
            payUOtpAssistConfig.merchantLogo = AppUtils.getAppIcon(context)
        }

        // Passing the post data through fragment arguments keeps it available when the framework
        // recreates the fragment.
        val fragBundle = Bundle()
        fragBundle.putString("post_data", payUOtpAssistConfig.postData)
        val otpFragment = OtpAssistFragment()
        otpFragment.arguments = fragBundle

        return otpFragment
    }
}
