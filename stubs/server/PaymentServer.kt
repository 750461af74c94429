// Stand-in for the payment server, for the example and tests: HTTP on 127.0.0.1 at a port that the
// system picks. Its caller sets the OTP that the bank "sent" (none is accepted before that) and
// whether the card supports OTP entry here.
package com.payu.otpassist

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

/**
 * Serves two endpoints that take form posts and answer in JSON. /_payment starts a payment and
 * gives it a random reference with three OTP attempts and three resends. /otp either resends the
 * OTP or checks it for that reference. A correct OTP sets the attempts left to zero, each wrong
 * one takes one away, and the status turns failed once none remain.
 */
class PaymentServer : AutoCloseable {
    @Volatile var otp: String? = null
    @Volatile var otpSupported = true
    @Volatile var issuingBank = "Test Bank"
    private val attemptsLeft = HashMap<String, Int>()
    private val resendsLeft = HashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/_payment") { answer(it, payment(form(it))) }
        server.createContext("/otp") { answer(it, otp(form(it))) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun form(exchange: HttpExchange) = exchange.requestBody.reader().readText().split("&").associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun answer(exchange: HttpExchange, body: Map<String, Any?>) {
        val bytes = JSONObject(body).toString().toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun payment(form: Map<String, String>): Map<String, Any?> {
        val txnid = form["txnid"]
        val card = form["ccnum"]
        if (txnid == null || card == null) {
            return mapOf("metaData" to mapOf("message" to "txnid and ccnum are mandatory", "unmappedStatus" to "failure"))
        }
        val referenceId = UUID.randomUUID().toString()
        attemptsLeft[referenceId] = 3
        resendsLeft[referenceId] = 3
        val cardType = when (card.firstOrNull()) { '4' -> "VISA"; '5' -> "MAST"; '3' -> "AMEX"; '6' -> "RUPAY"; else -> "CARD" }
        val bankPage = "<form method=\"post\" action=\"${form["surl"]}\">OTP <input name=\"otp\"><button>Pay</button></form>"
        return mapOf(
            "metaData" to mapOf("message" to "OTP sent", "referenceId" to referenceId, "txnid" to txnid,
                "txnStatus" to "Enrolled", "unmappedStatus" to "pending"),
            "binData" to mapOf("cardType" to cardType, "issuingBank" to issuingBank, "category" to "creditcard",
                "isDomestic" to true, "pureS2SSupported" to otpSupported),
            "result" to mapOf("otpPostUrl" to "$url/otp",
                "acsTemplate" to Base64.getEncoder().encodeToString(bankPage.toByteArray()))
        )
    }

    private fun otp(form: Map<String, String>): Map<String, Any?> {
        val referenceId = form["referenceId"].orEmpty()
        if (form["resendOtp"] == "true") {
            val left = resendsLeft[referenceId] ?: 0
            if (left > 0) resendsLeft[referenceId] = left - 1
            return if (left > 0) otpAnswer("resendOtp", "success", left - 1, "OTP sent again", "pending")
            else otpAnswer("resendOtp", "failed", 0, "No resends left", "pending")
        }
        val left = attemptsLeft[referenceId] ?: 0
        if (left > 0 && otp != null && form["otp"] == otp) {
            attemptsLeft[referenceId] = 0
            return otpAnswer("submitOtp", "success", left, "Transaction successful", "success")
        }
        if (left > 0) attemptsLeft[referenceId] = left - 1
        val status = if (left > 1) "pending" else "failed"
        return otpAnswer("submitOtp", "failed", (left - 1).coerceAtLeast(0), "Wrong OTP", status)
    }

    private fun otpAnswer(block: String, status: String, attemptsLeft: Int, message: String, unmappedStatus: String) =
        mapOf("metaData" to mapOf("message" to message, "unmappedStatus" to unmappedStatus,
            block to mapOf("status" to status, "attemptsLeft" to attemptsLeft)))
}
