/*
 * Stateless helpers used across the SDK, grouped into UI work (hiding the keyboard, alert dialogs,
 * button tint, the loader animation), verbose logging in chunks, Base64 decoding, cookie
 * formatting, network checks, and device analytics. The object keeps no fields. logLongMessage is
 * the only synchronized member. getAppIcon supplies the default merchant logo for PayUOtpAssist,
 * and its exceptions reach that caller.
 */
package com.payu.otpassist.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.widget.Button
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.payu.otpassist.R
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics
import org.json.JSONObject
import java.lang.ref.WeakReference

internal object AppUtils {

    fun hideKeyboard(activity: Activity) {
        val inputManager: InputMethodManager =
            activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // check if no view has focus:
        val view = activity.currentFocus
        // When nothing has focus, a throwaway View is used instead, so no null is dereferenced.
        inputManager.hideSoftInputFromWindow((view ?: View(activity)).windowToken, 0)
    }

    /**
     * Locking on AppUtils keeps the chunks of one long message from interleaving with another
     * thread's chunks. The recursive call re-enters the same monitor.
     */
    @Synchronized
    fun logLongMessage(message: String) {

        if (Log.isLoggable("PAYU", Log.VERBOSE)) {

            // Output is split into pieces of 4000 characters: a message of 9000 characters is
            // logged as 4000, then 4000, then 1000. Nothing is logged unless the "PAYU" tag is
            // loggable at VERBOSE.
            if (message.length > 4000) {
                Log.v("PAYU", message.substring(0, 4000))
                logLongMessage(message.substring(4000))
            } else
                Log.v("PAYU", message)

        }
    }

    @JvmStatic
    fun decodeBase64(input: String?): String? {
        var result: String? = null
        try {
            // Invalid Base64 throws IllegalArgumentException, which is caught so that the method
            // returns null. The bytes are turned into a String with the platform default charset.
            val decodedBytes = Base64.decode(input, Base64.DEFAULT)
            result = String(decodedBytes)
        } catch (e: IllegalArgumentException) {
            //doing nothing - just return null
        }
        return result
    }

    fun getCookies(mInstance: Application?, url: String?): String {
        var finalResult = ""

        try {
            val cookieManager = CookieManager.getInstance()
            val cookies = cookieManager.getCookie(url)
            if (cookies != null) {
                // This rebuilds the cookie string as "a=1;b=2", with the trailing ';' trimmed
                // below.
                val cookieArr = cookies.split(";".toRegex()).toTypedArray()

                for (cStr in cookieArr) {
                    // The limit of 2 splits only at the first '=', so a value such as "x=y" stays
                    // whole. The space after each ';' separator is kept, so "a=1; b=x=y" is
                    // rebuilt as "a=1; b=x=y".
                    val indiArr = cStr.split("=".toRegex(), 2).toTypedArray()
                    finalResult += indiArr[0] + "=" + indiArr[1] + ";"
                }
            }

            if (finalResult.isNotEmpty()) {
                // This drops the ';' that the loop adds after the last pair.
                finalResult = finalResult.substring(0, finalResult.length - 1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return finalResult
    }

    /**
     * Returns a builder that is not yet shown, and the caller creates and shows the dialog.
     */
    fun buildAlertDialog(
        activity: FragmentActivity?,
        listener: DialogInterface.OnClickListener?,
        positiveText: String?,
        negativeText: String?,
        message: String?
    ): AlertDialog.Builder {
        val builder =
            AlertDialog.Builder(activity, R.style.PayU_Otp_Acs_Cancel_Dialog)
        // The message and buttons are set only when a listener is given. With a null listener, the
        // builder carries just the dialog style. Each non-null button text gets the same listener,
        // which tells the buttons apart by the 'which' argument.
        if (listener != null) {
            message?.run {
                builder.setMessage(this)
            }

            positiveText?.run {
                builder.setPositiveButton(this, listener)
            }

            negativeText?.run {
                builder.setNegativeButton(this, listener)
            }
        }

        return builder
    }

    /**
     * Get app launcher icon
     *
     * @return Drawable
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppIcon(context: Context): Drawable {
        // Reads the host app's launcher icon at xxxhdpi density. The !! throws a
        // NullPointerException if no drawable is returned for that icon id.
        val info = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val res = context.packageManager.getResourcesForApplication(info)
        return res.getDrawableForDensity(info.icon, DisplayMetrics.DENSITY_XXXHIGH, null)!!
    }

    /**
     * Log device details through analytics
     *
     * @param merchantKey Merchant key
     * @param txnId Transaction id
     */
    fun logDeviceDetails(merchantKey: String?, application: Application?, txnId: String?) {

        // The application parameter stays strongly reachable inside the let block, so
        // mInstance.get() returns it there. A null application means nothing is logged.
        val mInstance = WeakReference(application)
        application?.let { application ->
            //log device details
            val deviceDetails = JSONObject()
            try {
                deviceDetails.put("txnid", txnId)
                deviceDetails.put("merchant_key", merchantKey)
                deviceDetails.put("os_version", "${Build.VERSION.SDK_INT}")
                deviceDetails.put("device_manufacturer", Build.MANUFACTURER)
                deviceDetails.put("device_model", Build.MODEL)
                deviceDetails.put("otp_assist_sdk_version", "1.6.2")
                deviceDetails.put("package_name", mInstance.get()!!.packageName)

                //log device details
                val mAnalyticsFactory = AnalyticsFactory(mInstance.get()!!.applicationContext)
                // A factory result of another type throws ClassCastException. That exception, and
                // any JSONException from put, is caught below and only printed.
                val payuDeviceAnalytics =
                    mAnalyticsFactory.getAnalyticsClass(AnalyticsType.PAYU_DEVICE_ANALYTICS) as PayUDeviceAnalytics
                payuDeviceAnalytics.log(deviceDetails.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true only when the active network reports Wi-Fi, cellular or Ethernet transport. No
     * active network, no capabilities, or any other transport gives false.
     */
    fun isNetworkAvailable(context: Application): Boolean {
        val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork =
            connectivityManager.getNetworkCapabilities(network) ?: return false
        return when {
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    fun setButtonTint(button: Button?, tintColorInt: Int?) {
        if (tintColorInt != null && button != null) {
            // The tint applies to the button's background, so a button without a background is
            // left unchanged.
            if (button.background != null) {
                button.backgroundTintList = ColorStateList.valueOf(tintColorInt)
            }
        }
    }

    fun startLoader(ivProgress: AppCompatImageView, context: Context?) {
        // A null context throws a NullPointerException here. If the drawable cannot be created,
        // the image is cleared and the safe calls below skip the callback and start.
        val loaderAnim = AnimatedVectorDrawableCompat.create(
            context!!, R.drawable.payu_loader
        )
        ivProgress.setImageDrawable(loaderAnim)

        loaderAnim?.registerAnimationCallback(LoaderAnimationCallback(loaderAnim))
        loaderAnim?.start()
    }
}
