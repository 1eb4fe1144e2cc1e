package com.example.data

import kotlinx.coroutines.flow.Flow

class SmsRepository(private val dao: SmsDao) {
    /** Every history row, newest first. */
    val allLogs: Flow<List<SmsLog>> = dao.getAllLogs()

    suspend fun insertLog(log: SmsLog) = dao.insertLog(log)

    suspend fun clearAllLogs() = dao.clearAllLogs()

    /** The stored value, or [default] when none is stored. */
    suspend fun getSetting(key: String, default: String): String = dao.getSetting(key) ?: default

    suspend fun saveSetting(key: String, value: String) = dao.saveSetting(Setting(key, value))
}
