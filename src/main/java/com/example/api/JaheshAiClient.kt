package com.example.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks an OpenRouter-style chat-completions server for a reply to an SMS, in the chosen tone,
 * and for the message's sentiment.
 */
object JaheshAiClient {
    const val OPENROUTER_URL = "https://openrouter.ai/api/v1/chat/completions"
    private const val MODEL = "openai/gpt-4o-mini"

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    data class AiResult(val reply: String, val sentiment: String)

    /**
     * Throws when the server can't be reached, answers other than 2xx, or sends a body that isn't
     * a chat completion whose content is the JSON asked for.
     */
    suspend fun generateResponse(
        incomingText: String,
        selectedTone: String,
        customToneInstruction: String,
        openRouterApiKey: String,
        customApiUrl: String
    ): AiResult = withContext(Dispatchers.IO) {
        val systemPrompt = buildString {
            appendLine("You answer SMS messages automatically, in the language of the message, briefly.")
            appendLine("Tone: $selectedTone")
            if (customToneInstruction.isNotBlank()) appendLine("Instruction: $customToneInstruction")
            append("Answer only with JSON: {\"reply\": \"...\", \"sentiment\": \"positive|neutral|negative\"}")
        }
        val bodyJson = JSONObject().apply {
            put("model", MODEL)
            put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", systemPrompt))
                .put(JSONObject().put("role", "user").put("content", incomingText)))
            put("response_format", JSONObject().put("type", "json_object"))
        }
        val request = Request.Builder()
            .url(customApiUrl.ifBlank { OPENROUTER_URL })
            .post(bodyJson.toString().toRequestBody("application/json".toMediaType()))
            .addHeader("Authorization", "Bearer $openRouterApiKey")
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("AI server answered with code ${response.code}")
            val completion = JSONObject(response.body?.string() ?: "")
            val content = completion.getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content")
            val answer = JSONObject(content)
            AiResult(answer.getString("reply"), answer.optString("sentiment", "neutral"))
        }
    }
}
