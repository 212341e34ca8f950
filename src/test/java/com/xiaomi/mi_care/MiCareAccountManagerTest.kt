/*
 * Drives MiCareAccountManager against the host AccountManager that Robolectric provides. signIn
 * from AppTest adds the account, then each test calls one public method through await and checks
 * the callback's value and what landed in the "MiRetail" preferences. Tokens are fixed by account,
 * sid, pass token and invalidation count, so tests can compare them for equality and inequality.
 * prefKeys counts only keys starting with PREF_, so other entries in the file do not affect the
 * counts.
 */
package com.xiaomi.mi_care

import android.accounts.AccountManager
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.xiaomi.mi_care.MiCareAccountManager.Companion.PREF_EXTENDED_TOKEN
import com.xiaomi.mi_care.MiCareAccountManager.Companion.PREF_UID
import com.xiaomi.passport.servicetoken.ServiceTokenResult
import com.xiaomi.passport.servicetoken.ServiceTokenResult.ErrorCode.ERROR_NONE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MiCareAccountManagerTest : AppTest() {
    private fun token(sid: String) = await<ServiceTokenResult> { accounts.getServiceToken(sid, it) }
    private fun prefKeys() = prefs.all.keys.filter { it.startsWith("PREF_") }.toSet()

    @Test
    fun signInLaunchesPassportScreenWithStagingOnlyForTestSid() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val staging = app.getSharedPreferences("XMPassportSettings", 0)
        // TEST_SID must switch staging on and another sid must switch it off. The default passed
        // to getBoolean is the opposite of the expected value, so a flag that was never written
        // fails the check.
        for ((sid, on) in listOf(MiCareAccountManager.TEST_SID to true, "mi_eshop" to false)) {
            accounts.signIn(activity, sid) { throw AssertionError(it) }
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MiCareAccountManager.REQUEST_CODE_ADD_ACCOUNT, started.requestCode)
            assertEquals(sid, started.intent.getStringExtra("sid"))
            assertEquals("user_id_login", started.intent.getStringExtra("init_page"))
            assertEquals(on, staging.getBoolean("local_staging", !on))
        }
        // With an empty sid, addXiaomiAccount finishes with an error, so the callback must get
        // "FAILED" and no screen may start.
        assertEquals("FAILED", await<String> { accounts.signIn(activity, "", it) })
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun serviceTokenIsSavedForTheSignedInAccount() {
        val account = signIn("1001")
        // Adding the account stores nothing. userId stays empty and no extended token exists until
        // a service token is requested.
        assertEquals("", accounts.userId)
        assertNull(accounts.getExtendedAuthToken("sid_a"))
        val result = token("sid_a")
        assertEquals(ERROR_NONE, result.errorCode)
        assertEquals(account, accounts.accountData)
        assertEquals("1001", accounts.userName)
        assertEquals("1001", accounts.userId)
        // The saved value is the plain "serviceToken,security" form that toAuthToken builds.
        assertEquals(result.toAuthToken(), prefs.getString(PREF_EXTENDED_TOKEN, null))
        assertEquals(result.serviceToken, accounts.getExtendedAuthToken("sid_a")!!.authToken)
        // The sid is part of the digest seed, so another sid gives another token.
        assertNotEquals(result.serviceToken, token("sid_b").serviceToken)
    }

    @Test
    fun serviceTokenWhenSignedOutIsTheErrorResult() {
        val result = token("sid_a")
        // With no account, getServiceToken gives ERROR_NO_ACCOUNT with null tokens, and the
        // callback still receives that result.
        assertNotEquals(ERROR_NONE, result.errorCode)
        assertNull(result.serviceToken)
        assertNull(accounts.accountData)
    }

    @Test
    fun refreshGivesANewTokenOrNullWhenSignedOut() {
        // When signed out, a refresh yields null rather than an error result.
        assertNull(await<ServiceTokenResult?> { accounts.refreshServiceToken(it, "sid_a") })
        signIn("1001")
        val before = token("sid_a")
        val refreshed = await<ServiceTokenResult?> { accounts.refreshServiceToken(it, "sid_a") }!!
        assertEquals(ERROR_NONE, refreshed.errorCode)
        // A refresh invalidates the old result, which raises that sid's count in the seed. The new
        // token therefore differs, and later plain requests return the refreshed one.
        assertNotEquals(before.serviceToken, refreshed.serviceToken)
        assertEquals(refreshed.serviceToken, token("sid_a").serviceToken)
    }

    @Test
    fun signOutClearsLocalDataOnlyWhenAnAccountIsRemoved() {
        signIn("1001")
        token("sid_a")
        accounts.requestKefuTokenByLocal()
        // The token request and the kefu request together leave six PREF_ keys, and signing out
        // must remove all of them.
        assertEquals(6, prefKeys().size)
        assertTrue(await<Boolean> { accounts.signOut(it) })
        assertNull(accounts.accountData)
        assertEquals(emptySet<String>(), prefKeys())

        prefs.edit().putString(PREF_UID, "1001").commit()
        // No account exists in AccountManager, so the removal reports false and the saved PREF_UID
        // must survive. Local data is cleared only after an account is actually removed.
        assertFalse(await<Boolean> { accounts.signOut(it) })
        assertEquals("1001", accounts.userId)
    }

    @Test
    fun accountInformationIsTheProfileOrNullWhenSignedOutOrRefused() {
        assertNull(await<Map<String, String?>> { accounts.getAccountInformation(it) })
        val profile = Bundle().apply {
            putString("nickName", "Lei")
            putString("avatarAddress", "https://a.example/1.png")
            putString("emailAddress", "lei@example.com")
            putString("safePhone", "138****0000")
            putString("region", "IN")
        }
        val account = signIn("1001", profile)
        // Profile keys are renamed: nickName to name, avatarAddress to profileUrl, emailAddress to
        // email and safePhone to mobile. miId is the account name.
        assertEquals(
            mapOf(
                "miId" to "1001", "name" to "Lei", "profileUrl" to "https://a.example/1.png",
                "email" to "lei@example.com", "mobile" to "138****0000", "region" to "IN"
            ),
            await<Map<String, String?>> { accounts.getAccountInformation(it) }
        )
        // A null password holds no pass token, so getUserInfo is refused and the result is null.
        AccountManager.get(app).setPassword(account, null)
        assertNull(await<Map<String, String?>> { accounts.getAccountInformation(it) })
    }

    @Test
    fun webLoginGivesTheSidsServiceTokenOrEmpty() {
        // When signed out, web login gives the empty string. When signed in, it gives the same
        // token that getServiceToken returns for that sid.
        assertEquals("", await<String> { accounts.loginIntoXiaomiWeb(it, "sid_a") })
        signIn("1001")
        for (sid in listOf("sid_a", "sid_b")) {
            assertEquals(token(sid).serviceToken, await<String> { accounts.loginIntoXiaomiWeb(it, sid) })
        }
    }

    @Test
    fun kefuTokenIsSavedOnlyAfterTheUserIdIs() {
        signIn("1001")
        accounts.requestKefuTokenByLocal()
        // Until a service token has saved the user id, the kefu request stores nothing.
        assertEquals(emptySet<String>(), prefKeys())
        token("sid_a")
        accounts.requestKefuTokenByLocal()
        // Nothing invalidated kfs_chat_in, so this request reproduces the same digests, and its
        // fields can be compared with what the kefu request saved.
        val kefu = token("kfs_chat_in")
        assertEquals(kefu.serviceToken, accounts.getKefuToken())
        assertEquals(kefu.slh, accounts.getKefuSLH())
        assertEquals(kefu.ph, accounts.getKefuPH())
        assertEquals(kefu.cUserId, accounts.getKefuCUID())
    }
}
