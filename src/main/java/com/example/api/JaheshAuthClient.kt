/*
 * Logs a user into a remote licensing endpoint and keeps the result as a session in a private
 * SharedPreferences file. authenticate trims the input, posts the username, the password or key,
 * and PRODUCT_ID as JSON on the IO dispatcher, then maps the HTTP status and JSON body to an
 * AuthResult. An active license writes the whole session through saveSession, while an expired one
 * only sets the expired flag through markExpired. The getters, isLoggedIn and
 * isSubscriptionExpired read those same keys without any network call, so they show the last
 * stored state until logout clears it.
 */
package com.example.api

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object JaheshAuthClient {
    private const val TAG = "JaheshAuthClient"
    /**
     * Every key below lives in this one file. saveSession, markExpired, the getters and logout
     * must all open the same name, or they would read and write separate stores.
     */
    private const val PREFS_NAME = "jahesh_auth_prefs"
    private const val KEY_TOKEN = "jahesh_token"
    private const val KEY_USERNAME = "jahesh_username"
    private const val KEY_FULL_NAME = "jahesh_full_name"
    private const val KEY_PHONE = "jahesh_phone"
    private const val KEY_LICENSE_KEY = "jahesh_license_key"
    private const val KEY_DAYS_REMAINING = "jahesh_days_remaining"
    private const val KEY_EXPIRES_AT = "jahesh_expires_at"
    private const val KEY_IS_EXPIRED = "jahesh_is_expired"
    private const val KEY_PRODUCT_TITLE = "jahesh_product_title"

    // Product identifier sent with every login request
    const val PRODUCT_ID = "YOUR_PRODUCT_ID"
    
    const val AUTH_URL = "https://vendor.example/api/app-auth"
    const val VERIFY_URL = "https://vendor.example/api/app-auth/verify"
    const val RENEW_URL = "https://vendor.example/store"

    /**
     * This client is built once and shared by every authenticate call. Connect and write give up
     * after 15 seconds and reads after 20; a timeout surfaces as an exception that authenticate
     * catches.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * success is true only in the active-license branch. expired and productMismatch let a caller
     * tell renewal cases from plain errors. renewUrl keeps RENEW_URL unless the expired branch
     * takes one from the server.
     */
    data class AuthResult(
        val success: Boolean,
        val authenticated: Boolean,
        val expired: Boolean,
        val daysRemaining: Int = 0,
        val token: String? = null,
        val licenseKey: String? = null,
        val expiresAt: String? = null,
        val productTitle: String? = null,
        val fullName: String? = null,
        val phone: String? = null,
        val message: String? = null,
        val renewUrl: String = RENEW_URL,
        val productMismatch: Boolean = false
    )

    /**
     * The blocking execute call runs on Dispatchers.IO, so callers can await this from main-thread
     * coroutines. Failures inside the try become an AuthResult instead of propagating.
     */
    suspend fun authenticate(context: Context, rawUser: String, rawPassOrKey: String): AuthResult = withContext(Dispatchers.IO) {
        val user = rawUser.trim()
        val passOrKey = rawPassOrKey.trim()

        // Whitespace-only input is empty after trimming, so it is rejected here without a request
        // and no stored state changes.
        if (user.isEmpty() || passOrKey.isEmpty()) {
            return@withContext AuthResult(
                success = false,
                authenticated = false,
                expired = false,
                message = "لطفاً نام کاربری و رمز عبور یا کلید لایسنس را وارد نمایید."
            )
        }

        try {
            // The password field carries whatever the user typed, whether a password or a license
            // key. The client does not tell the two apart.
            val bodyJson = JSONObject().apply {
                put("username", user)
                put("password", passOrKey)
                put("productId", PRODUCT_ID)
            }

            val requestBody = bodyJson.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url(AUTH_URL)
                .post(requestBody)
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .build()

            // use closes the response even though the result returns from inside the block. The
            // body is read fully into a string first.
            client.newCall(request).execute().use { response ->
                val responseBodyStr = response.body?.string() ?: ""
                // An empty or non-JSON body yields an empty object, so every opt lookup below
                // falls back to its default. For example, a 500 with an HTML page ends in the
                // code-500 fallback message.
                val jsonResp = try {
                    JSONObject(responseBodyStr)
                } catch (e: Exception) {
                    JSONObject()
                }

                // Any 2xx status is checked first, then 401 alone. Every other status, such as 403
                // or 503, goes to the last branch.
                return@withContext when {
                    response.isSuccessful -> {
                        val success = jsonResp.optBoolean("success", false)
                        val authenticated = jsonResp.optBoolean("authenticated", false)
                        val expired = jsonResp.optBoolean("expired", false)
                        val daysRemaining = jsonResp.optInt("daysRemaining", 0)
                        // Absent fields become empty strings here, so these values are non-null
                        // even though AuthResult allows null.
                        val token = jsonResp.optString("token", "")
                        val licenseKey = jsonResp.optString("licenseKey", "")
                        val expiresAt = jsonResp.optString("expiresAt", "")
                        val productTitle = jsonResp.optString("productTitle", "نرم‌افزار هوشمند پاسخگوی خودکار پیامک")
                        val serverMessage = jsonResp.optString("message", "")
                        val renewUrl = jsonResp.optString("renewUrl", RENEW_URL)

                        // Without a user object, fullName and phone are null, and saveSession
                        // stores them as "".
                        val userJson = jsonResp.optJSONObject("user")
                        val fullName = userJson?.optString("fullName", "")
                        val phone = userJson?.optString("phone", "")

                        // All three flags must agree. A response with success and expired both
                        // true takes the expired branch. One with success true but authenticated
                        // false takes the last branch.
                        if (success && authenticated && !expired) {
                            // Successful login and active subscription
                            val result = AuthResult(
                                success = true,
                                authenticated = true,
                                expired = false,
                                daysRemaining = daysRemaining,
                                token = token,
                                licenseKey = licenseKey,
                                expiresAt = expiresAt,
                                productTitle = productTitle,
                                fullName = fullName,
                                phone = phone,
                                message = serverMessage.ifBlank { "ورود با موفقیت انجام شد. لایسنس فعال است." }
                            )
                            // apply updates the in-memory preferences at once, so isLoggedIn sees
                            // the token as soon as this result reaches the caller.
                            saveSession(context, result, user)
                            result
                        } else if (expired) {
                            // Subscription has expired
                            AuthResult(
                                success = false,
                                authenticated = authenticated,
                                expired = true,
                                expiresAt = expiresAt,
                                message = serverMessage.ifBlank { "مدت زمان لایسنس و اشتراک شما به پایان رسیده است. لطفاً جهت تمدید از طریق فروشگاه نمونه اقدام نمایید." },
                                renewUrl = renewUrl
                            ).also {
                                // Persist the expired state locally
                                markExpired(context)
                            }
                        } else {
                            // A plain rejection persists nothing, so any earlier stored session
                            // stays as it was.
                            AuthResult(
                                success = false,
                                authenticated = authenticated,
                                expired = false,
                                message = serverMessage.ifBlank { "اطلاعات ورود یا لایسنس برای این نرم‌افزار معتبر نمی‌باشد." }
                            )
                        }
                    }
                    // Only a 401 consults productMismatch. When it is set, a fixed message
                    // replaces whatever message the server sent.
                    response.code == 401 -> {
                        val isMismatch = jsonResp.optBoolean("productMismatch", false)
                        val unauthMessage = if (isMismatch) {
                            "این لایسنس یا حساب کاربری متعلق به نرم‌افزار دیگری در پلتفرم نمونه است و برای این سامانه معتبر نمی‌باشد."
                        } else {
                            jsonResp.optString("message", "نام کاربری، رمز عبور یا لایسنس نامعتبر است.")
                        }
                        AuthResult(
                            success = false,
                            authenticated = false,
                            expired = false,
                            message = unauthMessage,
                            productMismatch = isMismatch
                        )
                    }
                    else -> {
                        // The fallback embeds the status, so a 503 with no message reports code
                        // 503.
                        val errMsg = jsonResp.optString("message", "خطا در برقراری ارتباط با سرور نمونه (کد ${response.code})")
                        AuthResult(
                            success = false,
                            authenticated = false,
                            expired = false,
                            message = errMsg
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Timeouts, DNS failures and I/O errors from execute or string() end here, and stored
            // state is left untouched.
            Log.e(TAG, "Network or server connection failed", e)
            AuthResult(
                success = false,
                authenticated = false,
                expired = false,
                message = "خطا در اتصال به سرور نمونه. لطفاً وضعیت اینترنت دستگاه را بررسی فرمایید."
            )
        }
    }

    /**
     * Every session key is overwritten and the expired flag is reset. If the server reports
     * success with daysRemaining 0, isSubscriptionExpired still returns true.
     */
    private fun saveSession(context: Context, result: AuthResult, username: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            putString(KEY_TOKEN, result.token ?: "")
            putString(KEY_USERNAME, username)
            putString(KEY_FULL_NAME, result.fullName ?: "")
            putString(KEY_PHONE, result.phone ?: "")
            putString(KEY_LICENSE_KEY, result.licenseKey ?: "")
            putInt(KEY_DAYS_REMAINING, result.daysRemaining)
            putString(KEY_EXPIRES_AT, result.expiresAt ?: "")
            putBoolean(KEY_IS_EXPIRED, false)
            putString(KEY_PRODUCT_TITLE, result.productTitle ?: "")
            apply()
        }
    }

    /**
     * The token is kept, so isLoggedIn stays true while isSubscriptionExpired reports true. It
     * also runs when no session was ever saved.
     */
    private fun markExpired(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            putBoolean(KEY_IS_EXPIRED, true)
            putInt(KEY_DAYS_REMAINING, 0)
            apply()
        }
    }

    /**
     * Only the presence of a token is checked, not its validity or expiry. A success response with
     * an empty token leaves this false.
     */
    fun isLoggedIn(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, "")
        return !token.isNullOrBlank()
    }

    /**
     * Either the flag or a count of zero or below counts as expired. The default of 0 makes a
     * fresh install report expired. The count is the one stored at the last login, not recomputed
     * from expiresAt.
     */
    fun isSubscriptionExpired(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isExpiredLocal = prefs.getBoolean(KEY_IS_EXPIRED, false)
        val days = prefs.getInt(KEY_DAYS_REMAINING, 0)
        return isExpiredLocal || days <= 0
    }

    fun getDaysRemaining(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_DAYS_REMAINING, 0)
    }

    /**
     * These getters return "" when nothing has been stored yet.
     */
    fun getUsername(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_USERNAME, "") ?: ""
    }

    fun getLicenseKey(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LICENSE_KEY, "") ?: ""
    }

    fun getExpiresAt(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_EXPIRES_AT, "") ?: ""
    }

    /**
     * Both files are cleared completely, and the writes go through apply.
     */
    fun logout(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        // Also clear the general app settings
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
