/*
 * Checks the cookies that WebViewCookieManager writes into the platform CookieManager, read back
 * for mi.com as one sorted list so their order does not matter. saveTokens signs in and saves a
 * service token for sid_a and the kefu values. kefuCookies lists the cookies that those saved
 * values should give.
 */
package com.xiaomi.mi_care.custom_webview

import android.webkit.CookieManager
import com.xiaomi.mi_care.AppTest
import com.xiaomi.passport.servicetoken.ServiceTokenResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The host shows the cookies of mi.com and .mi.com together, so both are checked as one list. */
class WebViewCookieManagerTest : AppTest() {
    private fun cookies() = CookieManager.getInstance().getCookie("mi.com/")?.split("; ")?.sorted()

    private fun saveTokens(): ServiceTokenResult {
        signIn("1001")
        val token = await<ServiceTokenResult> { accounts.getServiceToken("sid_a", it) }
        accounts.requestKefuTokenByLocal()
        return token
    }

    private fun kefuCookies() = listOf(
        "serviceToken=${accounts.getKefuToken()}", "kfs_chat_in_slh=${accounts.getKefuSLH()}",
        "kfs_chat_in_ph=${accounts.getKefuPH()}", "cUserId=${accounts.getKefuCUID()}"
    )

    @Test
    fun loginCookiesBySidComeFromSavedTokens() {
        val token = saveTokens().serviceToken
        WebViewCookieManager().setLoginCookies(app, "sid_a")
        assertEquals(
            (kefuCookies() + listOf(
                "mUserId=1001", "cUserId=1001", "serviceToken=$token",
                "new_bbs_serviceToken=$token", "new_login=1", "XM_1001_UN=1001"
            )).sorted(), cookies()
        )
    }

    @Test
    fun loginCookiesBySidWithoutSavedTokenSetNoTokenCookie() {
        signIn("1001")
        WebViewCookieManager().setLoginCookies(app, "sid_a")
        // Without a saved token, only the name cookie and empty user id cookies appear. The empty
        // user id turns the name cookie into "XM__UN".
        assertEquals(listOf("XM__UN=1001", "cUserId=", "mUserId="), cookies())
    }

    @Test
    fun loginCookiesByValuesKeepTokenWhenNoneIsGiven() {
        // The account name "a b" is expected in its URL-encoded form "a+b".
        signIn("a b")
        WebViewCookieManager().setLoginCookies(app, "42", "tok", "sec")
        val set = listOf(
            "mUserId=42", "cUserId=42", "serviceToken=tok", "new_bbs_serviceToken=tok",
            "new_login=1", "XM_42_UN=a+b"
        ).sorted()
        assertEquals(set, cookies())
        // Empty or null tokens leave the earlier token cookies in place, so the list stays
        // unchanged.
        WebViewCookieManager().setLoginCookies(app, "42", "", null)
        WebViewCookieManager().setLoginCookies(app, "42", null, null)
        assertEquals(set, cookies())
    }

    @Test
    fun removeClearsNamedCookiesUnderMiCom() {
        saveTokens()
        val cookieManager = WebViewCookieManager()
        cookieManager.setLoginCookies(app, "42", "tok", "sec")
        val before = cookies()!!
        // A removed cookie stays listed with an empty value, and removing a name that was never
        // set adds nothing.
        cookieManager.removeCookie(app, "new_login")
        cookieManager.removeCookie(app, "absent")
        assertEquals(before.map { if (it == "new_login=1") "new_login=" else it }.sorted(), cookies())

        // removeLoginCookie empties the user id, token and kefu cookies. It keeps XM_42_UN, whose
        // value is the account name.
        cookieManager.removeLoginCookie(app)
        val after = cookies()!!
        assertEquals(emptyList<String>(), after.filter { it.endsWith("=42") || it.endsWith("=tok") })
        val names = listOf("serviceToken", "new_bbs_serviceToken", "cUserId", "mUserId")
        for (name in names + listOf("kfs_chat_in_slh", "kfs_chat_in_ph")) {
            assertTrue(name, "$name=" in after)
        }
        assertTrue("XM_42_UN=1001" in after)
    }
}
