/*
 * Mutable model of the first payment answer, filled by ResponseParser.parseTransactionResponse.
 * The fragment picks its path from unmappedStatus, then pureS2SSupported together with otpPostUrl,
 * then redirectUrl, acsTemplate or issuerUrl with postToBank.
 */
package com.payu.otpassist.models

class TransactionResponse {
    var metaData: TransactionMetaData? = null
    var binData: BinData? = null
    var acsResult: AcsResult? = null
    var redirectUrl: RedirectUrl? = null
}

class TransactionMetaData {
    var message: String? = null
    var referenceId: String? = null
    var txnid: String? = null
    var txnStatus: String? = null
    var unmappedStatus: String? = null
}

class BinData {
    var category: String? = null
    var cardType: String? = null
    var issuingBank: String? = null
    var isDomestic: Boolean = false
    /**
     * False by default, which sends the fragment to the bank page when the answer leaves the flag
     * out.
     */
    var pureS2SSupported: Boolean = false
}

class AcsResult {
    var otpPostUrl: String? = null
    var issuerUrl: String? = null
    var acsTemplate: String? = null
    var postToBank: PostToBank? = null
}

class PostToBank {
    var md: String? = null
    var paReq: String? = null
    var termUrl: String? = null
}

class RedirectUrl(val redirectURL: String, val redirectType: String)
