package com.xiaomi.mi_care

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.webkit.ValueCallback
import com.xiaomi.mi_care.utils.SharedPreferencesUtils
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric reads the manifest and creates MainApplication. Its class loader outlives each
 * test's Application, so the singletons are dropped after each test for the next onCreate to set up.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val accounts: MiCareAccountManager get() = MiCareAccountManager.getInstance(app)
    val prefs get() = app.getSharedPreferences("MiRetail", 0)

    @After
    fun dropSingletons() {
        for (type in listOf(MiCareAccountManager::class.java, SharedPreferencesUtils::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Signs in as the README shows: a "com.xiaomi" account with the pass token as its password. */
    fun signIn(userId: String, profile: Bundle? = null): Account {
        val account = Account(userId, "com.xiaomi")
        AccountManager.get(app).addAccountExplicitly(account, "pass-$userId,security-$userId", profile)
        return account
    }

    /** Runs the main looper until the callback, which must come on the main thread, has a value. */
    @Suppress("UNCHECKED_CAST")
    fun <T> await(call: (ValueCallback<T>) -> Unit): T {
        var done = false
        var value: T? = null
        call(ValueCallback {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            value = it
            done = true
        })
        val end = System.currentTimeMillis() + 5000
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("no callback", done)
        return value as T
    }
}
