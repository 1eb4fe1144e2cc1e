/*
 * Delivers incoming SMS to the app's receiver the way the system does and checks what follows.
 * Each test saves settings in the repository, queues a fake AI answer on a MockWebServer, builds a
 * 3GPP PDU for the sender and text, and sends an ordered SMS_RECEIVED broadcast, waiting for its
 * final result. The outcome is read from the request the server got, the SmsManager shadow's last
 * sent message and the single log row.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 12: SmsReceiver, started by an SMS_RECEIVED broadcast as the system sends one. */
@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, started in setUp and
     * shut down in tearDown.
     */
    private val server = MockWebServer()
    /**
     * A getter, so every read fetches the shadow of the current application's SmsManager.
     */
    private val smsManager get() = shadowOf(app().getSystemService(SmsManager::class.java))

    @Before
    fun setUp() {
        clearDatabase()
        server.start()
        // Points the app's AI URL at this test's server, so the receiver never calls a real
        // service.
        saveSettings("setting_api_url" to server.url("/v1/chat/completions").toString())
        // SEND_SMS is granted by default; the permission test takes it back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun saveSettings(vararg settings: Pair<String, String>) = runBlocking(Dispatchers.IO) {
        settings.forEach { (key, value) -> repository().saveSetting(key, value) }
    }

    private fun answer(reply: String) {
        // Every fake answer has sentiment negative, which the first test finds in the log row.
        val content = JSONObject().put("reply", reply).put("sentiment", "negative").toString()
        val choice = JSONObject().put("message", JSONObject().put("role", "assistant").put("content", content))
        server.enqueue(MockResponse().setBody(JSONObject().put("choices", JSONArray().put(choice)).toString()))
    }

    /** An SMS-DELIVER PDU: a phone number, or a name in GSM 7-bit letters, and a UCS-2 body. */
    private fun pdu(sender: String, text: String): ByteArray {
        // Any digit makes the sender a phone number; non-digits such as a leading plus are
        // dropped, and the first byte is the digit count.
        val address = if (sender.any { it.isDigit() }) {
            val digits = sender.filter { it.isDigit() }
            byteArrayOf(digits.length.toByte(), 0x91.toByte()) +
                digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2)
                    .map { "${it[1]}${it[0]}".toInt(16).toByte() }
        } else {
            // Seven bits per letter, rounded up to whole bytes: BANK takes (28 + 7) / 8 = 4 bytes.
            val packed = ByteArray((sender.length * 7 + 7) / 8)
            sender.forEachIndexed { i, c ->
                val bits = c.code shl (i * 7 % 8)
                packed[i * 7 / 8] = (packed[i * 7 / 8].toInt() or bits).toByte()
                // Bits past the first byte spill into the next one: A at i = 1 is 65 shl 7 = 8320,
                // so its low byte goes into byte 0 and 8320 shr 8 = 32 into byte 1.
                if (bits > 0xFF) packed[i * 7 / 8 + 1] = (packed[i * 7 / 8 + 1].toInt() or (bits shr 8)).toByte()
            }
            // The length byte counts 4-bit halves of the packed letters: four letters fill 28
            // bits, giving 7.
            byteArrayOf((sender.length * 7 / 4).toByte(), 0xD0.toByte()) + packed
        }
        // The body is UTF-16 big-endian, two bytes for each Persian letter, and the byte before it
        // holds that byte count.
        val body = text.toByteArray(Charsets.UTF_16BE)
        return byteArrayOf(0x00, 0x04) + address +
            byteArrayOf(0x00, 0x08, 0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00, body.size.toByte()) + body
    }

    /** Sends the broadcast ordered, as the system does, and waits until the receiver has finished. */
    private fun receiveSms(sender: String, text: String) {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu(sender, text)))
            .putExtra("format", "3gpp")
        // The result receiver runs only after the app's receiver has finished with the broadcast,
        // so this flag tells when processing is done.
        var finished = false
        val resultReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finished = true
            }
        }
        app().sendOrderedBroadcast(intent, null, resultReceiver, null, Activity.RESULT_OK, null, null)
        // waitFor idles the main looper between checks so the broadcast is delivered on the test
        // thread.
        waitFor { finished }
    }

    @Test
    fun repliesWithSignedAiAnswerAndLogsIt() {
        saveSettings("setting_tone" to "رسمی", "setting_signature" to "— فروشگاه")
        answer("پوزش می‌خواهیم")
        receiveSms("+989121234567", "سفارشم نرسید")

        // The request body must carry the incoming text and the saved tone.
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body.contains("سفارشم نرسید") && body.contains("رسمی"))
        val sent = smsManager.lastSentTextMessageParams
        assertEquals("+989121234567", sent.destinationAddress)
        // The sent text is the AI reply, a newline, then the saved signature, addressed to the
        // sender as given.
        assertEquals("پوزش می‌خواهیم\n— فروشگاه", sent.text)
        val row = logs().single()
        assertEquals("+989121234567", row.sender)
        assertEquals("سفارشم نرسید", row.incomingMessage)
        assertEquals("رسمی", row.toneUsed)
        assertEquals("negative", row.sentiment)
        assertTrue(row.isSentSuccessfully)
        assertNull(row.errorMessage)
    }

    @Test
    fun alphanumericSenderGetsNoSmsButALogWithTheReason() {
        answer("باشه")
        receiveSms("BANK", "کد شما 1234")

        assertNull(smsManager.lastSentTextMessageParams)
        val row = logs().single()
        assertEquals("BANK", row.sender)
        assertFalse(row.isSentSuccessfully)
        assertEquals("شماره فرستنده نامعتبر است (تبلیغاتی غیرقابل پاسخ)", row.errorMessage)
    }

    @Test
    fun responderOffSendsNoRequestAndLogsNothing() {
        saveSettings("setting_is_enabled" to "false")
        receiveSms("+989121234567", "سلام")

        assertEquals(0, server.requestCount)
        assertTrue(logs().isEmpty())
    }

    @Test
    fun autoSendOffLogsAsSentWithoutSending() {
        saveSettings("setting_autosend_active" to "false")
        answer("سلام")
        receiveSms("+989121234567", "سلام")

        assertNull(smsManager.lastSentTextMessageParams)
        assertTrue(logs().single().isSentSuccessfully)
    }

    @Test
    fun withoutSendPermissionLogsTheReason() {
        // Denying SEND_SMS leaves the reply unsent and stores the permission message as the error.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS)
        answer("سلام")
        receiveSms("+989121234567", "سلام")

        assertNull(smsManager.lastSentTextMessageParams)
        assertEquals("دسترسی SEND_SMS فعال نیست.", logs().single().errorMessage)
    }

    @Test
    fun aiServerErrorLeavesNoLog() {
        // A server error ends processing after one request: no SMS and no row, unlike send
        // failures, which are logged.
        server.enqueue(MockResponse().setResponseCode(500))
        receiveSms("+989121234567", "سلام")

        assertEquals(1, server.requestCount)
        assertNull(smsManager.lastSentTextMessageParams)
        assertTrue(logs().isEmpty())
    }
}
