/*
 * Keeps the progress loader looping by restarting it at each end, until OtpAssistFragment.post
 * clears the drawable's callbacks when an answer arrives.
 */
package com.payu.otpassist.utils

import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

//starts the loader again when it ends, so that it loops
internal class LoaderAnimationCallback(private val loaderAnim: AnimatedVectorDrawableCompat) :
    Animatable2Compat.AnimationCallback() {

    override fun onAnimationEnd(drawable: Drawable?) {
        loaderAnim.start()
    }
}
