/*
 * Covers the login gate from an empty session up to the dashboard and back. Session state lives in
 * shared preferences written by saveSession or by the app; tests launch the app, act on texts and
 * read the result from the screen, the opened intent, or JaheshAuthClient.isLoggedIn.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.api.JaheshAuthClient
import com.example.ui.theme.BlackBackground
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 5: the start, the licence login, the expired lock, the licence details, logout. */
@RunWith(RobolectricTestRunner::class)
class LicenceGateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * No session is saved here; each test that needs one calls saveSession before launchApp, since
     * the gate reads it at start.
     */
    @Before
    fun setUp() = clearDatabase()

    /**
     * Pops the next started activity and requires a view intent, so a link opened any other way
     * fails the test.
     */
    private fun nextOpenedUrl(): String? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString
    }

    /**
     * The themed activity colours its status bar with BlackBackground; toArgb converts it to the
     * int the window holds.
     */
    @Test
    fun launcherOpensThemedLoginScreenWithoutSession() {
        launchApp().onActivity { activity ->
            assertEquals(BlackBackground.toArgb(), activity.window.statusBarColor)
        }
        compose.onNodeWithText("نام کاربری").assertExists()
        compose.onNodeWithText("رمز عبور یا کلید لایسنس").assertExists()
    }

    @Test
    fun loginShowsAuthenticateMessageAndSavesNoSessionOnFailure() {
        launchApp()
        // A login with empty fields must show a prompt asking for the user name without making a
        // request.
        compose.onNodeWithText("ورود").performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("لطفاً نام کاربری", substring = true).fetchSemanticsNodes().isNotEmpty()
        }

        compose.onNodeWithText("نام کاربری").performTextInput("ali")
        compose.onNodeWithText("رمز عبور یا کلید لایسنس").performTextInput("LIC-42")
        compose.onNodeWithText("ورود").performClick()
        // With credentials the login fails, so waiting up to 30 s for the connection error, then
        // checking isLoggedIn, shows a failed login saves no session.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("خطا در اتصال به سرور نمونه", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertFalse(JaheshAuthClient.isLoggedIn(app()))
    }

    @Test
    fun expiredSessionShowsLockThatRenewsOrLogsOut() {
        // An expired flag shows the lock screen in place of the dashboard, whatever the days
        // remaining.
        saveSession(daysRemaining = 0, expired = true)
        launchApp()
        compose.onNodeWithText("مدت اشتراک این نرم‌افزار به پایان رسیده است").assertExists()

        compose.onNodeWithText("تمدید اشتراک در سایت NovaShop").performClick()
        assertEquals(JaheshAuthClient.RENEW_URL, nextOpenedUrl())

        // Logout from the lock screen returns to the login fields and clears the session.
        compose.onNodeWithText("خروج و ورود با حساب یا لایسنس دیگر").performClick()
        compose.onNodeWithText("رمز عبور یا کلید لایسنس").assertExists()
        assertFalse(JaheshAuthClient.isLoggedIn(app()))
    }

    @Test
    fun licenceChipShowsSavedLicence() {
        saveSession(daysRemaining = 30)
        launchApp()
        // The chip opens the details dialog, which shows the user name, licence key, expiry date
        // and days remaining that saveSession stored.
        compose.onNodeWithText("تمدید").performClick()
        compose.onNodeWithText("مشخصات لایسنس Nova").assertExists()
        compose.onNodeWithText("نام کاربری: ali").assertExists()
        compose.onNodeWithText("کلید لایسنس: LIC-42").assertExists()
        compose.onNodeWithText("تاریخ انقضا: 2027-01-15").assertExists()
        compose.onNodeWithText("روزهای باقی‌مانده: 30").assertExists()

        compose.onNodeWithText("ورود به NovaShop جهت تمدید").performClick()
        assertEquals(JaheshAuthClient.RENEW_URL, nextOpenedUrl())
        // Closing the dialog removes its title from the tree.
        compose.onNodeWithText("بستن").performClick()
        compose.onNodeWithText("مشخصات لایسنس Nova").assertDoesNotExist()
    }

    @Test
    fun logoutReturnsToLogin() {
        saveSession()
        launchApp()
        // The logout button sits low on the dashboard and must be scrolled to before it can be
        // clicked.
        compose.onNodeWithText("خروج از حساب کاربری").performScrollTo().performClick()
        compose.onNodeWithText("رمز عبور یا کلید لایسنس").assertExists()
        assertFalse(JaheshAuthClient.isLoggedIn(app()))
    }
}
