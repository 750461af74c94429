// Stand-in for the maker's analytics library (not fetched): hands out the analytics class asked for.
package com.payu.payuanalytics.analytics.factory

import android.content.Context
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics

class AnalyticsFactory(context: Context) {

    fun getAnalyticsClass(analyticsType: AnalyticsType): Any = when (analyticsType) {
        AnalyticsType.PAYU_DEVICE_ANALYTICS -> PayUDeviceAnalytics()
    }
}
