package com.payu.otpassist

import androidx.fragment.app.Fragment

class OtpAssistFragment : Fragment()
