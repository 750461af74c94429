package com.payu.otpassist

import androidx.fragment.app.FragmentActivity

class PayUOtpAssistActivity : FragmentActivity()
