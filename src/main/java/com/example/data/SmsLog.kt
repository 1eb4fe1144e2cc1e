package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One answered SMS in the history. The receiver fills errorMessage when a reply was not sent; the
 * simulator fills status instead.
 */
@Entity(tableName = "sms_logs")
data class SmsLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sender: String,
    val incomingMessage: String,
    val generatedReply: String,
    val toneUsed: String,
    val isSentSuccessfully: Boolean,
    val errorMessage: String? = null,
    val sentiment: String,
    val status: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
