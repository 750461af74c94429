// Stand-in for the maker's analytics library (not fetched): writes each payload to the Android log
// under the tag "PayUDeviceAnalytics" instead of sending it.
package com.payu.payuanalytics.analytics.model

import android.util.Log

enum class AnalyticsType {
    PAYU_DEVICE_ANALYTICS
}

class PayUDeviceAnalytics {

    fun log(payload: String) {
        Log.i("PayUDeviceAnalytics", payload)
    }
}
