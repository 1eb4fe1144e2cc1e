/*
 * Calls JaheshAiClient.generateResponse against a MockWebServer to check the chat-completion
 * request it builds and how it reads the answer.
 */
package com.example

import com.example.api.JaheshAiClient
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JaheshAiClientTest {
    /**
     * Arguments are the incoming message, the tone, the extra instruction, the API key and the
     * full endpoint URL; runBlocking waits for the suspend call.
     */
    private fun generate(server: MockWebServer) = runBlocking {
        JaheshAiClient.generateResponse("ارسال کی انجام می‌شود؟", "رسمی", "کوتاه", "key-1",
            server.url("/api/v1/chat/completions").toString())
    }

    @Test
    fun postsChatCompletionAndReadsReplyAndSentiment() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setBody("""{"choices":[{"message":{"role":"assistant",
            "content":"{\"reply\":\"فردا ارسال می‌شود\",\"sentiment\":\"neutral\"}"}}]}"""))

        val result = generate(server)

        // The content string is parsed a second time to get the reply and sentiment.
        assertEquals(JaheshAiClient.AiResult("فردا ارسال می‌شود", "neutral"), result)
        val request = server.takeRequest()
        assertEquals("/api/v1/chat/completions", request.path)
        assertEquals("Bearer key-1", request.getHeader("Authorization"))
        // Message 0 is the system prompt carrying tone and instruction; message 1 is the
        // customer's text unchanged.
        val messages = JSONObject(request.body.readUtf8()).getJSONArray("messages")
        val system = messages.getJSONObject(0).getString("content")
        assertTrue(system.contains("Tone: رسمی") && system.contains("کوتاه"))
        assertEquals("ارسال کی انجام می‌شود؟", messages.getJSONObject(1).getString("content"))
    }

    @Test
    fun errorAnswerOrUnreadableBodyThrows() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"bad key"}"""))
        server.enqueue(MockResponse().setBody("<html>busy</html>"))
        // The two queued responses are used in order: a 401 with a JSON error, then a 200 whose
        // body is not JSON; both calls must throw.
        repeat(2) {
            try {
                generate(server)
                fail("expected a failure")
            } catch (expected: Exception) {
            }
        }
    }
}
