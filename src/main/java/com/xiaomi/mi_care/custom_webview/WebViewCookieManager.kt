/*
 * Writes and clears login cookies in the platform WebView cookie store. The sId overload looks up
 * that sId's token through MiCareAccountManager and passes it, with the account's userId, to the
 * four-argument overload. That overload writes the user-id, token, kefu and user-name cookies
 * through setCookie. setCookie and removeCookies both call CookieSyncManager.createInstance before
 * touching CookieManager, and getCookieString builds the cookie text for both writing and removal.
 */
package com.xiaomi.mi_care.custom_webview

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.xiaomi.mi_care.MiCareAccountManager
import com.xiaomi.mi_care.utils.Constants
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Date

class WebViewCookieManager {
    private val TAG = "WebViewCookieManager"

    // 用 sId 对应的 token 设置登录 cookie
    fun setLoginCookies(context: Context, sId: String) {
        val accountManager = MiCareAccountManager.getInstance(context)
        // When getExtendedAuthToken returns null, token is null and the overload writes no token
        // cookies, only the id, kefu and user-name ones.
        val authToken = accountManager.getExtendedAuthToken(sId)
        val token = authToken?.authToken
        Log.d(TAG, "setLoginCookie hasToken=${token != null}")
        setLoginCookies(context, accountManager.userId, token, null)
    }

    fun setLoginCookies(
        context: Context,
        userId: String?,
        authToken: String?,
        security: String?
    ) {
        val mCareAccountManager: MiCareAccountManager = MiCareAccountManager.getInstance(context)
        Log.d(TAG, "set login cookie>>>")
        // Each id cookie is written for both "/" and "/in" on MAIN_SITE_1, the same two paths that
        // removeCookie clears.
        setCookie(context, "mUserId", userId, Constants.Cookie.MAIN_SITE_1, "/")
        setCookie(context, "mUserId", userId, Constants.Cookie.MAIN_SITE_1, "/in")
        setCookie(context, "cUserId", userId, Constants.Cookie.MAIN_SITE_1, "/")
        setCookie(context, "cUserId", userId, Constants.Cookie.MAIN_SITE_1, "/in")
        // TextUtils.isEmpty is true for both null and "", so token cookies need a real token.
        if (!TextUtils.isEmpty(authToken)) {
            setCookie(context, "serviceToken", authToken, Constants.Cookie.MAIN_SITE_1, "/")
            setCookie(context, "serviceToken", authToken, Constants.Cookie.MAIN_SITE_1, "/in")
            Log.d(TAG, "set serviceToken")
            // These two go to WEB_COOKIE_DOMAIN on "/" only.
            setCookie(context, "new_bbs_serviceToken", authToken, Constants.Cookie.WEB_COOKIE_DOMAIN, "/")
            setCookie(context, "new_login", "1", Constants.Cookie.WEB_COOKIE_DOMAIN, "/")
        }

        // 客服 cookie
        mCareAccountManager.getKefuToken()?.takeIf { it.isNotEmpty() }?.let {
            setCookie(context, "serviceToken", it, Constants.Cookie.KEFU_SITE, "/")
        }
        mCareAccountManager.getKefuSLH()?.takeIf { it.isNotEmpty() }?.let {
            setCookie(context, "kfs_chat_in_slh", it, Constants.Cookie.KEFU_SITE, "/")
        }
        mCareAccountManager.getKefuPH()?.takeIf { it.isNotEmpty() }?.let {
            setCookie(context, "kfs_chat_in_ph", it, Constants.Cookie.KEFU_SITE, "/")
        }
        mCareAccountManager.getKefuCUID()?.takeIf { it.isNotEmpty() }?.let {
            setCookie(context, "cUserId", it, Constants.Cookie.KEFU_SITE, "/")
        }

        // set user name
        val userNameCookieKey = String.format("XM_%1\$s_UN", userId)
        // The key comes from userId, so "123" gives "XM_123_UN" and a null userId gives
        // "XM_null_UN"; the value is UTF-8 URL-encoded, so "a b" becomes "a+b".
        var encodeUserName: String? = null
        try {
            val userName: String? = mCareAccountManager.userName
            if (userName != null) {
                encodeUserName = URLEncoder.encode(userName, "UTF-8")
            }
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "")
        }
        // Skipped when there is no user name, leaving encodeUserName null.
        if (!TextUtils.isEmpty(encodeUserName)) {
            setCookie(context, userNameCookieKey, encodeUserName, Constants.Cookie.MAIN_SITE_1, "/")
            Log.d(TAG, "set username:$encodeUserName")
        }
        Log.d(TAG, "set login cookie<<<")
    }

    private fun setCookie(
        context: Context,
        key: String,
        value: String?,
        domain: String,
        path: String
    ) {
        // lateinit because the value is assigned inside try; every catch returns before it could
        // be read unset.
        lateinit var cookieManager: CookieManager
        try {
            // createInstance must run first so CookieSyncManager.getInstance().sync() below has an
            // instance.
            CookieSyncManager.createInstance(context)
            cookieManager = CookieManager.getInstance()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            return
        } catch (e: Exception) {
            Log.e(TAG, "SetCookie Exception")
            return
        }
        if (cookieManager == null) {
            return
        }
        // For example, key "mUserId", value "42", domain "mi.com" and path "/" give
        // "mUserId=42;domain=mi.com;path=/;".
        val setCookieRet: String = getCookieString(key, value, domain, path, null)
        // The domain string is passed as the URL the cookie belongs to.
        cookieManager.setCookie(domain, setCookieRet)
        Log.d(TAG, "set Cookie: $key;domain=$domain;path=$path")
        CookieSyncManager.getInstance().sync()
    }

    private fun getCookieString(
        name: String, value: String?, domain: String?,
        path: String?, expires: String?
    ): String {
        val builder = StringBuilder()
        builder.append(name)
        builder.append("=")
        // StringBuilder.append writes a null value as the text "null".
        builder.append(value)
        builder.append(";domain=")
        builder.append(domain)
        builder.append(";path=")
        builder.append(path)
        // Without expires only a trailing ";" is added; with it, the date ends the string with no
        // trailing semicolon.
        if (expires != null) {
            builder.append(";expires=")
            builder.append(expires)
        } else {
            builder.append(";")
        }
        return builder.toString()
    }

    // 移除登录相关的 cookie
    fun removeLoginCookie(context: Context) {
        Log.d(TAG, "remove login cookie in:$context")
        removeCookie(context, "userId")
        removeCookie(context, "serviceToken")
        removeCookie(context, "new_bbs_serviceToken")
        removeCookie(context, "new_login")
        removeCookie(context, "cUserId")
        removeCookie(context, "mUserId")
        removeCookie(context, "kfs_chat_in_slh")
        removeCookie(context, "kfs_chat_in_ph")
        removeCookie(context, "serviceToken")
    }

    /**
     * Clears name only on MAIN_SITE_1, at "/" and at "/in", one removeCookies call per path.
     */
    fun removeCookie(context: Context, name: String) {
        removeCookies(context, name, Constants.Cookie.MAIN_SITE_1, "/")
        removeCookies(context, name, Constants.Cookie.MAIN_SITE_1, "/in")
    }

    private fun removeCookies(context: Context, name: String, domain: String, path: String) {
        Log.d(TAG, "remove Cookie: $domain: $name; path is : $path")
        val cookieManager: CookieManager
        try {
            CookieSyncManager.createInstance(context)
            cookieManager = CookieManager.getInstance()!!
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            return
        } catch (e: Exception) {
            Log.e(TAG, "RemoveCookie Exception")
            return
        }
        // The lookup URL joins domain and path, for example "mi.com/in".
        val oldCookie: String? = cookieManager.getCookie(domain + path)
        Log.d(TAG, "Get from Domain:$domain$path found:${oldCookie != null}")
        if (oldCookie == null) {
            Log.d(TAG, "no cookie in domain $domain$path")
            return
        }
        // A stored value such as "a=1; b=2" splits into "a=1" and " b=2"; the trim below strips
        // the leading space before the name is compared.
        val cookies: Array<String> = oldCookie.split(";".toRegex()).dropLastWhile { it.isEmpty()}.toTypedArray()
        for (cookie in cookies) {
            val keyValue: Array<String> =cookie.split("=".toRegex()).dropLastWhile { it.isEmpty()}.toTypedArray()
            // An entry like "a=" splits to ["a", ""], the empty tail is dropped, and it is skipped
            // as size 1.
            if (keyValue.size >= 2) {
                if (TextUtils.equals(keyValue[0].trim({ it <= ' '}), name)) {
                    // Date(1) is one millisecond after the epoch, so the empty replacement is
                    // already expired when it is set.
                    val setCookieRet: String = getCookieString(name, "", domain, path, Date(1).toGMTString())
                    cookieManager.setCookie(domain, setCookieRet)
                    Log.d(TAG, "remove succeed")
                    cookieManager.removeExpiredCookie()
                    CookieSyncManager.getInstance().sync()
                    // Returns after the first match, so each call clears at most one cookie for
                    // this domain and path.
                    return
                }
            }
        }
        Log.d(TAG, "cookie name not found")
    }
}
