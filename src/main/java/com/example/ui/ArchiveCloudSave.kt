/*
 * Ends a cloud archive step by suspending for two seconds, then clearing the shared progress flag
 * so observing Compose UI recomposes, and showing a long toast.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun archiveCloudSaveDone(
    context: Context,
    isArchivingCloud: MutableState<Boolean>
) {
    delay(2000)
    isArchivingCloud.value = false
    Toast.makeText(context, "مکالمات با موفقیت در فضای ابری ایمن ذخیره شدند", Toast.LENGTH_LONG).show()
}
