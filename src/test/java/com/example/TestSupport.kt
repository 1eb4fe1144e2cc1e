/*
 * Shared helpers give tests the application context, a repository over the app's database, a saved
 * login session, a cleared database, the current logs, an app launched through its launcher intent
 * and a polling wait that keeps the main looper moving.
 */
package com.example

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.SmsLog
import com.example.data.SmsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Helpers shared by the tests. */
fun app(): Context = ApplicationProvider.getApplicationContext()

/**
 * Each call builds a new repository over the shared AppDatabase instance, so all of them see the
 * same tables.
 */
fun repository() = SmsRepository(AppDatabase.getDatabase(app()).smsDao())

/** A session stored under the names that JaheshAuthClient.authenticate saves one with. */
fun saveSession(daysRemaining: Int = 30, expired: Boolean = false) {
    // commit writes synchronously, so the session is stored before launchApp opens the gate that
    // reads it.
    app().getSharedPreferences("jahesh_auth_prefs", Context.MODE_PRIVATE).edit()
        .putString("jahesh_token", "token-1")
        .putString("jahesh_username", "ali")
        .putString("jahesh_license_key", "LIC-42")
        .putInt("jahesh_days_remaining", daysRemaining)
        .putString("jahesh_expires_at", "2027-01-15")
        .putBoolean("jahesh_is_expired", expired)
        .commit()
}

/** The database outlives each test's application, so each test starts by emptying it. */
fun clearDatabase() = runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app()).clearAllTables() }

/**
 * Takes only the first value the log flow emits, which is the table's contents at that moment.
 */
fun logs(): List<SmsLog> = runBlocking(Dispatchers.IO) { repository().allLogs.first() }

/** Opens the app as the launcher does. */
fun launchApp(): ActivityScenario<Activity> =
    ActivityScenario.launch(app().packageManager.getLaunchIntentForPackage(app().packageName)!!)

/**
 * Polls the condition up to the timeout, 10 s by default, and throws IllegalStateException if it
 * is still false then.
 */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Each round runs pending main-looper work, then sleeps 10 ms so background threads can
        // make progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
