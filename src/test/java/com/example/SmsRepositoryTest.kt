/*
 * Checks SmsRepository on the real database: settings fall back to a default until saved and then
 * return the last saved value, and logs come back newest first and can be cleared.
 */
package com.example

import com.example.data.SmsLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsRepositoryTest {
    @Before
    fun setUp() = clearDatabase()

    @Test
    fun settingGivesDefaultUntilSavedThenLatestValue() = runBlocking(Dispatchers.IO) {
        val repository = repository()
        assertEquals("صمیمی", repository.getSetting("setting_tone", "صمیمی"))
        repository.saveSetting("setting_tone", "رسمی")
        assertEquals("رسمی", repository.getSetting("setting_tone", "صمیمی"))
        repository.saveSetting("setting_tone", "طنز")
        assertEquals("طنز", repository.getSetting("setting_tone", "صمیمی"))
    }

    @Test
    fun logsComeNewestFirstAndClearEmptiesThem() = runBlocking(Dispatchers.IO) {
        val repository = repository()
        // Rows are inserted out of time order, so the check proves allLogs sorts by timestamp
        // descending rather than by insertion.
        for ((sender, time) in listOf("first" to 1_000L, "third" to 3_000L, "second" to 2_000L)) {
            repository.insertLog(SmsLog(sender = sender, incomingMessage = "m", generatedReply = "r", toneUsed = "t",
                isSentSuccessfully = true, sentiment = "neutral", timestamp = time))
        }
        assertEquals(listOf("third", "second", "first"), logs().map { it.sender })
        // clearAllLogs must leave allLogs empty.
        repository.clearAllLogs()
        assertTrue(logs().isEmpty())
    }
}
