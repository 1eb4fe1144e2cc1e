/*
 * Drives the dashboard screen through Compose semantics for a session saved before launch. Each
 * test seeds state through the repository or shared preferences, calls launchApp, acts on nodes
 * found by text, content description or toggle role, and then checks the database, a fresh
 * MainViewModel, a MockWebServer, toasts or started intents. Saved settings and logs reach the
 * screen asynchronously, so checks wait with waitUntil or waitFor instead of asserting at once.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.data.SmsLog
import com.example.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 6 to 11, on the dashboard behind a saved session. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * An empty rule creates no activity itself; it finds the composition of whatever
     * ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // The database is emptied before the session is saved, so each test sees no logs but still
        // gets past the login screen.
        clearDatabase()
        saveSession()
    }

    /**
     * Editable fields are matched by their label text together with a set-text action, and
     * scrolled into view because the dashboard scrolls and off-screen fields cannot take input.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    /**
     * Substring matching lets a check find text inside a longer line; it is true as soon as one
     * node matches.
     */
    private fun showsText(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun settingsAreSavedAndReadBackByNewViewModel() {
        launchApp()
        compose.waitForIdle()
        // Toggles are picked by their order in the semantics tree, so adding a switch above these
        // two changes which settings this test flips; the expected false values show that both
        // start on.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        compose.onNodeWithText("رسمی").performClick()
        field("دستورالعمل‌های شخصی‌سازی ویژه (دلخواه)").performTextReplacement("کوتاه بنویس")
        field("امضای پیامک پاسخگویی").performTextReplacement("— فروشگاه")
        field("آدرس سرور هوش مصنوعی Nova").performTextReplacement("http://127.0.0.1:1/v1")
        field("کلید اختصاصی هوش مصنوعی Nova").performTextReplacement("key-9")

        // A new ViewModel reads only what was persisted, so matching values prove the screen saved
        // them rather than only holding them in memory.
        val viewModel = MainViewModel(RuntimeEnvironment.getApplication())
        val expected = listOf(false, false, "رسمی", "کوتاه بنویس", "— فروشگاه", "http://127.0.0.1:1/v1", "key-9")
        // Saves run asynchronously, so the whole list of seven values is polled until it matches
        // in this order.
        waitFor {
            expected == listOf(viewModel.isEnabled.value, viewModel.isAutoSendActive.value, viewModel.responseTone.value,
                viewModel.customInstruction.value, viewModel.signature.value, viewModel.apiUrl.value, viewModel.apiKey.value)
        }
    }

    @Test
    fun simulatorShowsSignedReplyAndStoresIt() {
        MockWebServer().use { server ->
            val content = JSONObject().put("reply", "سلام، در خدمتیم").put("sentiment", "positive")
            val message = JSONObject().put("role", "assistant").put("content", content.toString())
            server.enqueue(MockResponse().setBody(JSONObject().put("choices",
                org.json.JSONArray().put(JSONObject().put("message", message))).toString()))
            val url = server.url("/v1/chat/completions").toString()
            // The server URL is saved before launch so the screen loads it; waiting until the URL
            // is visible confirms the settings have loaded.
            runBlocking(Dispatchers.IO) { repository().saveSetting("setting_api_url", url) }
            launchApp()
            compose.waitUntil(5_000) { showsText(url) }

            // Sending with an empty sender and message must not reach the server, so the request
            // count stays 0.
            compose.onNodeWithText("ارسال به پاسخگو").performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals(0, server.requestCount)

            field("فرستنده").performTextReplacement("09121234567")
            field("متن پیام").performTextReplacement("قیمت چند است؟")
            compose.onNodeWithText("ارسال به پاسخگو").performScrollTo().performClick()
            // No signature was saved, so the reply shown and stored ends with a newline and the
            // default signature.
            compose.waitUntil(10_000) { showsText("سلام، در خدمتیم\n— پاسخ خودکار جهش") }

            // single() also fails if the simulator wrote more than one row.
            val row = logs().single()
            assertEquals("09121234567", row.sender)
            assertEquals("قیمت چند است؟", row.incomingMessage)
            assertEquals("سلام، در خدمتیم\n— پاسخ خودکار جهش", row.generatedReply)
            assertEquals("positive", row.sentiment)
        }
    }

    @Test
    fun historyListsExchangesAndDeleteClearsThem() {
        runBlocking(Dispatchers.IO) {
            // One exchange that was sent and one that failed with an error message, so both status
            // lines appear in the history.
            repository().insertLog(SmsLog(sender = "+989121111111", incomingMessage = "سفارش من کجاست؟",
                generatedReply = "در راه است", toneUsed = "صمیمی", isSentSuccessfully = true, sentiment = "neutral"))
            repository().insertLog(SmsLog(sender = "BANK", incomingMessage = "رمز یکبار مصرف",
                generatedReply = "ممنون", toneUsed = "رسمی", isSentSuccessfully = false,
                errorMessage = "شماره فرستنده نامعتبر است", sentiment = "neutral"))
        }
        launchApp()
        compose.waitUntil(5_000) { showsText("سفارش من کجاست؟") }
        // Each history row shows sender, tone and sentiment joined by middle dots.
        assertTrue(showsText("+989121111111 · صمیمی · neutral"))
        assertTrue(showsText("در راه است"))
        assertTrue(showsText("ارسال شد"))
        assertTrue(showsText("ارسال نشد: شماره فرستنده نامعتبر است"))

        // The clear button has no text and is found by its content description.
        compose.onNode(hasContentDescription("پاکسازی تاریخچه")).performScrollTo().performClick()
        // The row must leave the screen and the table must be empty, so the clear acts on storage
        // and not only on the list.
        compose.waitUntil(5_000) { !showsText("سفارش من کجاست؟") }
        assertTrue(logs().isEmpty())
    }

    @Test
    fun archiveShowsProgressThenToastAndClearsFlag() {
        launchApp()
        compose.onNodeWithText("بایگانی ابری مکالمات").performScrollTo().performClick()
        compose.waitForIdle()
        // Right after the click the archive label is gone, replaced while the archive is in
        // progress.
        assertTrue(compose.onAllNodesWithText("بایگانی ابری مکالمات").fetchSemanticsNodes().isEmpty())

        // The compose clock is virtual; advancing it 2100 ms runs the delayed archive step without
        // real waiting, and it then shows the toast and brings the label back.
        compose.mainClock.advanceTimeBy(2100)
        compose.waitForIdle()
        assertEquals("مکالمات با موفقیت در فضای ابری ایمن ذخیره شدند", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("بایگانی ابری مکالمات").assertExists()
    }

    @Test
    fun permissionCardAsksForBothSmsPermissions() {
        val scenario = launchApp()
        // Tapping the warning card must request RECEIVE_SMS and SEND_SMS together, in that order.
        compose.onNodeWithText("دسترسی پیامک صادر نشده است").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS),
                request.requestedPermissions.toList())
            // The permissions are granted before the result callback, so a permission check made
            // inside it sees them; the callback is called by hand because Robolectric shows no
            // dialog.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        }
        // Once both are granted the warning card no longer renders.
        compose.onNodeWithText("دسترسی پیامک صادر نشده است").assertDoesNotExist()
    }

    @Test
    fun premiumCardOpensSupportContact() {
        launchApp()
        compose.onNodeWithText("امنیت کامل اطلاعات تضمین شده است").assertExists()
        compose.onNodeWithText("خرید اشتراک ویژه هوش مصنوعی").performScrollTo().performClick()
        // nextStartedActivity removes the intent it returns, so each call sees the next one
        // started.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://t.me/examplehelp", intent.dataString)
    }
}
