/*
 * Keeps the app's reply settings as observable state, loads them from the repository once at
 * startup, and saves each change in the background after updating memory. The stored SMS log is
 * exposed as a list for the screen. A simulation pipeline reads the current settings, asks
 * JaheshAiClient for a reply, appends the signature, records the exchange as an SmsLog and hands
 * the reply text to a callback. The isSimulating flag is true while that pipeline runs.
 */
package com.example.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.api.JaheshAiClient
import com.example.data.AppDatabase
import com.example.data.SmsLog
import com.example.data.SmsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel handling application state, persistence of configurations, simulation tests
 * and generation of AI replies.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    // Settings and SMS log storage
    private val repository = SmsRepository(AppDatabase.getDatabase(application).smsDao())

    // Expose System Active toggle
    val isEnabled = MutableStateFlow(true)

    // Expose Tone settings
    val responseTone = MutableStateFlow("صمیمی")
    val customInstruction = MutableStateFlow("")

    // Expose API setup
    val apiKey = MutableStateFlow("")
    /**
     * Passed to the client as customApiUrl; it stays empty unless a value was saved.
     */
    val apiUrl = MutableStateFlow("")

    // Expose Custom Signature
    val signature = MutableStateFlow("— پاسخ خودکار جهش")

    // Expose Auto Send policy
    val isAutoSendActive = MutableStateFlow(true)

    // Lists of SMS Exchanges
    val logsState: StateFlow<List<SmsLog>> = repository.allLogs.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000L),
        emptyList()
    )

    // Simulator input state
    val isSimulating = MutableStateFlow(false)

    /**
     * Each loaded value replaces whatever its flow holds when that line runs, including a value
     * set by an update method before loading reached it.
     */
    init {
        viewModelScope.launch {
            try {
                // Load persisted values with fallback defaults if they do not exist
                isEnabled.value = repository.getSetting("setting_is_enabled", "true") == "true"
                responseTone.value = repository.getSetting("setting_tone", "صمیمی")
                customInstruction.value = repository.getSetting("setting_custom_tone_instruction", "")
                apiKey.value = repository.getSetting("setting_api_key", "")
                apiUrl.value = repository.getSetting("setting_api_url", "")
                signature.value = repository.getSetting("setting_signature", "— پاسخ خودکار جهش")
                isAutoSendActive.value = repository.getSetting("setting_autosend_active", "true") == "true"
            } catch (e: Exception) {
                // Settings read before the failure keep their loaded values; the rest keep their
                // in-memory defaults.
                Log.e("MainViewModel", "Error loading settings from database", e)
            }
        }
    }

    /**
     * Save core on/off state
     */
    fun toggleActive(enabled: Boolean) {
        // The flow changes at once so observers see the new value, while the database write
        // completes later in its own coroutine.
        isEnabled.value = enabled
        viewModelScope.launch {
            repository.saveSetting("setting_is_enabled", enabled.toString())
        }
    }

    /**
     * Save auto send toggle
     */
    fun toggleAutoSend(enabled: Boolean) {
        isAutoSendActive.value = enabled
        viewModelScope.launch {
            repository.saveSetting("setting_autosend_active", enabled.toString())
        }
    }

    /**
     * Update Tone preferences
     */
    fun updateTone(newTone: String) {
        responseTone.value = newTone
        viewModelScope.launch {
            repository.saveSetting("setting_tone", newTone)
        }
    }

    /**
     * Update custom textual prompt instructions
     */
    fun updateCustomInstruction(instruction: String) {
        customInstruction.value = instruction
        viewModelScope.launch {
            repository.saveSetting("setting_custom_tone_instruction", instruction)
        }
    }

    /**
     * Update API keys
     */
    fun updateApiKey(newKey: String) {
        apiKey.value = newKey
        viewModelScope.launch {
            repository.saveSetting("setting_api_key", newKey)
        }
    }

    /**
     * Update API URL
     */
    fun updateApiUrl(newUrl: String) {
        apiUrl.value = newUrl
        viewModelScope.launch {
            repository.saveSetting("setting_api_url", newUrl)
        }
    }

    /**
     * Sign outgoing replies
     */
    fun updateSignature(newSig: String) {
        signature.value = newSig
        viewModelScope.launch {
            repository.saveSetting("setting_signature", newSig)
        }
    }

    /**
     * Purge database of all messages
     */
    fun clearAllLogs() {
        // Only stored rows are removed; logsState changes only when repository.allLogs emits
        // again.
        viewModelScope.launch {
            repository.clearAllLogs()
        }
    }

    /**
     * Simulate receiving an SMS: generates a reply, stores it in the log and reports it back.
     */
    fun simulateIncomingSms(sender: String, messageText: String, onFinished: (String) -> Unit) {
        // A blank message returns here without ever calling onFinished.
        if (messageText.isBlank()) return

        viewModelScope.launch {
            // Set inside the coroutine and cleared in finally, so it goes back to false after
            // success and after failure.
            isSimulating.value = true
            try {
                // Capture pipeline states
                val currentTone = responseTone.value
                val customInst = customInstruction.value
                val currentKey = apiKey.value
                val currentSig = signature.value

                // Generate the reply through the AI client
                val aiResult = JaheshAiClient.generateResponse(
                    incomingText = messageText,
                    selectedTone = currentTone,
                    customToneInstruction = customInst,
                    openRouterApiKey = currentKey,
                    customApiUrl = apiUrl.value
                )

                // For example, reply "Hi" with signature "S" gives "Hi\nS"; an empty signature
                // leaves the reply unchanged.
                val finalReply = if (currentSig.isNotEmpty()) {
                    "${aiResult.reply}\n$currentSig"
                } else {
                    aiResult.reply
                }

                // Only an empty sender gets the fixed label; a sender that is only spaces is
                // stored as given.
                val log = SmsLog(
                    sender = if (sender.isEmpty()) "شبیه‌ساز سیستم" else sender,
                    incomingMessage = messageText,
                    generatedReply = finalReply,
                    toneUsed = currentTone,
                    sentiment = aiResult.sentiment,
                    isSentSuccessfully = true,
                    status = "شبیه‌سازی شده موفق"
                )

                // Save into the local database
                repository.insertLog(log)
                // Runs only after the insert returns, so if the insert throws, the caller gets the
                // error text instead of the reply.
                onFinished(finalReply)
            } catch (e: Exception) {
                Log.e("MainViewModel", "Error in simulation pipeline", e)
                // If the exception has no localized message, the string template inserts the text
                // "null".
                onFinished("خطا در شبیه‌سازی: ${e.localizedMessage}")
            } finally {
                // Runs after onFinished in both paths, so the callback still sees isSimulating as
                // true.
                isSimulating.value = false
            }
        }
    }
}
