/*
 * Turns an incoming SMS broadcast into an automatic reply. onReceive rebuilds one sender and body
 * from the broadcast's PDUs, then moves the work to an IO coroutine kept alive by goAsync.
 * processIncomingSms reads its settings through SmsRepository, asks JaheshAiClient for a reply and
 * a sentiment, and appends a signature. It sends the reply by SMS only when auto-send is on, the
 * sender contains a digit and SEND_SMS is granted, and then stores the outcome as an SmsLog.
 */
package com.example.receiver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.api.JaheshAiClient
import com.example.data.AppDatabase
import com.example.data.SmsLog
import com.example.data.SmsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SmsReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "SmsReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        val bundle = intent.extras ?: return
        try {
            // The "pdus" extra holds one raw PDU per segment, and "format" tells createFromPdu how
            // to parse them. Entries that are not ByteArray are skipped, so an array without any
            // leaves messages empty and the method returns.
            val pdusObj = bundle.get("pdus") as? Array<*> ?: return
            val format = bundle.getString("format")

            val messages = mutableListOf<SmsMessage>()
            for (pduPart in pdusObj) {
                if (pduPart is ByteArray) {
                    messages.add(SmsMessage.createFromPdu(pduPart, format))
                }
            }

            if (messages.isEmpty()) return

            // Extract sender and compile text body
            val senderId = messages[0].originatingAddress ?: "Unknown"
            // The segments' bodies are joined in array order, so two 153-character parts become
            // one 306-character text before trimming. The sender comes from the first segment
            // only.
            val sb = StringBuilder()
            for (msg in messages) {
                sb.append(msg.messageBody)
            }
            val incomingMessageText = sb.toString().trim()

            // Only the length is logged, not the message content.
            Log.i(TAG, "Received SMS from $senderId (${incomingMessageText.length} chars)")

            // A message that is blank after trimming gets no reply and no log entry.
            if (incomingMessageText.isEmpty()) return

            // Process in background coroutine
            val pendingResult = goAsync()
            // goAsync lets onReceive return while this coroutine runs. finish() sits in finally so
            // the broadcast is released even when processing throws.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    processIncomingSms(context, senderId, incomingMessageText)
                } catch (e: Exception) {
                    Log.e(TAG, "Error in processIncomingSms", e)
                } finally {
                    pendingResult.finish()
                }
            }
        } catch (e: Exception) {
            // A malformed payload is only logged, and nothing is sent or stored.
            Log.e(TAG, "Error parsing incoming SMS payload", e)
        }
    }

    /**
     * Runs on Dispatchers.IO and does its work in order: check the enabled flag, read settings,
     * generate the reply, send it or skip sending, and write the log.
     */
    private suspend fun processIncomingSms(context: Context, sender: String, incomingText: String) {
        val db = AppDatabase.getDatabase(context)
        val repository = SmsRepository(db.smsDao())

        // 1. Check if responder is ACTIVE
        val isEnabled = repository.getSetting("setting_is_enabled", "true") == "true"
        // Any stored value other than exactly "true" stops here, before the AI call and before any
        // log is written. A missing setting defaults to enabled.
        if (!isEnabled) {
            Log.d(TAG, "Smart auto-responder is currently inactive.")
            return
        }

        // Each setting falls back to the default given here when it is absent. An empty API key or
        // URL is passed through to JaheshAiClient unchanged.
        val selectedTone = repository.getSetting("setting_tone", "صمیمی")
        val customInstruction = repository.getSetting("setting_custom_tone_instruction", "")
        val apiKey = repository.getSetting("setting_api_key", "")
        val customApiUrl = repository.getSetting("setting_api_url", "")
        val signature = repository.getSetting("setting_signature", "— پاسخ خودکار جهش")
        val autoSendActive = repository.getSetting("setting_autosend_active", "true") == "true"

        // 2. Generate AI response
        val aiResult = JaheshAiClient.generateResponse(
            incomingText = incomingText,
            selectedTone = selectedTone,
            customToneInstruction = customInstruction,
            openRouterApiKey = apiKey,
            customApiUrl = customApiUrl
        )

        // 3. Append signature
        val finalReplyText = if (signature.isNotEmpty()) {
            "${aiResult.reply}\n$signature"
        } else {
            // An empty signature leaves the reply as it is. Otherwise the signature goes on its
            // own line after the reply.
            aiResult.reply
        }

        // 4. Check permissions to send SMS and perform actual dispatch or logging
        var sendSuccess = false
        // errReason stays null when sending succeeds and in simulated mode. It is set only on the
        // paths that did not send.
        var errReason: String? = null

        // Safety check: Alphanumeric system messages (letters only, no numbers) cannot receive SMS replies
        val isNumericSender = sender.any { it.isDigit() }

        if (autoSendActive) {
            // A sender with no digit at all, such as a letters-only ID, is not replied to. A
            // single digit anywhere is enough to attempt a send.
            if (!isNumericSender) {
                errReason = "شماره فرستنده نامعتبر است (تبلیغاتی غیرقابل پاسخ)"
                Log.w(TAG, "Cannot auto-reply: Sender ID '$sender' is alphanumeric system or promotional notification.")
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                try {
                    // getSystemService is tried first. getDefault is used when it returns null or
                    // throws.
                    val smsManager: SmsManager = try {
                        context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
                    } catch (e: Exception) {
                        SmsManager.getDefault()
                    }

                    // Try dividing into multipart messages first
                    try {
                        // No sent or delivery intents are passed, so success here only means the
                        // call returned without throwing.
                        val divided = smsManager.divideMessage(finalReplyText)
                        smsManager.sendMultipartTextMessage(sender, null, divided, null, null)
                        sendSuccess = true
                        Log.i(TAG, "Automated SMS response sent to $sender via Multipart text successfully.")
                    } catch (e1: Exception) {
                        Log.w(TAG, "Multipart sending failed, falling back to chunked sending...", e1)
                        // Fall back to sending fixed-size chunks one by one
                        val maxChunkSize = 140
                        // The fallback sends 140-character substrings one by one. A 300-character
                        // reply is sent as the ranges 0–140, 140–280 and 280–300. If this path
                        // throws, the outer catch records the error.
                        var offset = 0
                        while (offset < finalReplyText.length) {
                            val end = Math.min(offset + maxChunkSize, finalReplyText.length)
                            val segment = finalReplyText.substring(offset, end)
                            smsManager.sendTextMessage(sender, null, segment, null, null)
                            offset += maxChunkSize
                        }
                        sendSuccess = true
                        Log.i(TAG, "Automated SMS response sent to $sender via Chunked Text messages successful.")
                    }
                } catch (e: Exception) {
                    // The exception's message, or a fixed default text, becomes the stored error
                    // reason.
                    errReason = e.localizedMessage ?: "خطای ناشناخته در ارسال پیامک شبکه"
                    Log.e(TAG, "Error sending SMS network transmission", e)
                }
            } else {
                // Without SEND_SMS the reply is still logged, with this reason attached.
                errReason = "دسترسی SEND_SMS فعال نیست."
                Log.w(TAG, "SEND_SMS permission is absent. Logged only.")
            }
        } else {
            // Autosend is off: log as sent without sending anything
            sendSuccess = true
            // The log cannot tell this simulated success apart from a real send.
            Log.i(TAG, "Simulated mode logging: SMS not sent on network.")
        }

        // 5. Store the log
        val log = SmsLog(
            sender = sender,
            incomingMessage = incomingText,
            generatedReply = finalReplyText,
            toneUsed = selectedTone,
            isSentSuccessfully = sendSuccess,
            errorMessage = errReason,
            sentiment = aiResult.sentiment
        )
        // The stored reply includes the signature, together with the tone setting and the AI
        // result's sentiment.
        repository.insertLog(log)
    }
}
