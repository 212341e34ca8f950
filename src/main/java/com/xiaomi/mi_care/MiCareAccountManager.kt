/*
 * Wraps the Xiaomi passport SDK for sign-in, sign-out, service-token retrieval and profile lookup,
 * and caches tokens and a user id in shared preferences. One instance built by getInstance holds a
 * XiaomiAccountManager and a SharedPreferencesUtils that every method shares. The executor-based
 * methods run blocking SDK calls on a new single-thread executor and post results to the main
 * looper before invoking their callbacks. getServiceToken fills PREF_UID and PREF_EXTENDED_TOKEN,
 * requestKefuTokenByLocal fills the four PREF_KEFU_ keys, the getters read them back, and signOut
 * clears all six after a successful account removal.
 */
package com.xiaomi.mi_care

import android.accounts.Account
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.webkit.ValueCallback
import com.xiaomi.accountsdk.account.XMPassportSettings
import com.xiaomi.accountsdk.account.data.AccountInfo
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken
import com.xiaomi.accountsdk.account.data.PassTokenLoginParams
import com.xiaomi.mi_care.utils.SharedPreferencesUtils
import com.xiaomi.passport.accountmanager.XiaomiAccountManager
import com.xiaomi.passport.servicetoken.ServiceTokenResult
import com.xiaomi.passport.utils.AccountHelper
import java.io.IOException
import java.util.concurrent.Executors

/**
 * The context given to the first getInstance call is kept for the whole process and used for the
 * SDK setup, the staging switch and every XiaomiAccountManager.get lookup.
 */
class MiCareAccountManager(private val context: Context) {
    private val TAG = "MiCareAccountManager"
    val sharedPreferencesUtils: SharedPreferencesUtils
    private val mMiAccountManager : XiaomiAccountManager
    init {
        sharedPreferencesUtils = SharedPreferencesUtils(context)
        // This manager is reused for reading the system account, its password and service tokens,
        // while signIn, refreshServiceToken and getAccountInformation fetch one through
        // XiaomiAccountManager.get(context) instead.
        mMiAccountManager = XiaomiAccountManager.setup(context, false)
    }


    companion object {
        private var instance: MiCareAccountManager? = null
        private const val AUTH_ACCOUNT = "authAccount"
        val PREF_UID: String = "PREF_UID"
        val PREF_EXTENDED_TOKEN: String = "PREF_EXTENDED_TOKEN"
        val PREF_KEFU_TOKEN: String = "PREF_KEFU_TOKEN"
        val PREF_KEFU_SLH: String = "PREF_KEFU_SLH"
        val PREF_KEFU_PH: String = "PREF_KEFU_PH"
        val PREF_KEFU_CUID: String = "PREF_KEFU_CUID"
        val REQUEST_CODE_ADD_ACCOUNT: Int = 101
        const val TEST_SID: String = "ondoortest" // SID for testing in the staging environment

        /**
         * The outer check skips locking once the instance exists; the inner check stops two
         * threads that both saw null from each building one. Later calls ignore their context
         * argument.
         */
        fun getInstance(context: Context): MiCareAccountManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = MiCareAccountManager(context)
                    }
                }
            }
            return instance!!
        }
    }

    val accountData: Account?
        get() = mMiAccountManager.xiaomiAccount

    /**
     * Read from preferences rather than from the account, so it is only present after a successful
     * getServiceToken and is removed again by signOut.
     */
    val userId: String?
        get() = sharedPreferencesUtils.getString(PREF_UID)

    val userName: String?
        get() = systemAccountName

    /**
     * Null when no Xiaomi account is on the device, which also makes userName null.
     */
    private val systemAccountName: String?
        get() = accountData?.name

    /**
     * Runs on every signIn, so the environment follows the latest SID: "ondoortest" turns staging
     * on, and any other SID, such as a production one, turns it off again.
     */
    private fun setLocalStaging(sid: String) {
        if (sid == TEST_SID) {
            Essentials.printIfDebug(TAG, "Test Env")
            XMPassportSettings.setLocalStaging(context, true)
        } else {
            XMPassportSettings.setLocalStaging(context, false)
        }
    }

    /**
     * The SDK answers with a Bundle; when it carries an "intent", the login screen is started for
     * REQUEST_CODE_ADD_ACCOUNT and the outcome arrives in the activity's onActivityResult, not in
     * callback. callback only ever receives "FAILED". With a null activity the intent is dropped
     * and callback is not called.
     */
    fun signIn(activity: Activity?, SID: String, callback: ValueCallback<String>) {
        setLocalStaging(SID)
        val option = Bundle()
        option.putString("init_page", "user_id_login") // Open the user ID login page
        XiaomiAccountManager.get(context)
            .addXiaomiAccount(SID, option, { future ->
                try {
                    // Reading result rethrows the SDK's failure, and each of the three caught
                    // exception types is reported as "FAILED".
                    val bundle = future.result
                    val intent = bundle?.getParcelable<Intent>("intent")
                    if (intent != null) {
                        activity?.startActivityForResult(intent, REQUEST_CODE_ADD_ACCOUNT)
                    } else {
                        callback.onReceiveValue("FAILED")
                    }
                } catch (e: OperationCanceledException) {
                    Log.e(TAG, "", e)
                    callback.onReceiveValue("FAILED")
                } catch (e: AuthenticatorException) {
                    Log.e(TAG, "", e)
                    callback.onReceiveValue("FAILED")
                } catch (e: IOException) {
                    Log.e(TAG, "", e)
                    callback.onReceiveValue("FAILED")
                }
            }, null)
    }

    fun getServiceToken(sid: String?, callback: ValueCallback<ServiceTokenResult>) {
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executorService.execute {
            val account = mMiAccountManager.xiaomiAccount
            // get() blocks the worker thread until the SDK returns the token result.
            val result = mMiAccountManager.getServiceToken(account, sid, null).get()
            // An error result is handed to invalidateServiceToken before being reported; the
            // callback still receives that result.
            if (result.errorCode != ServiceTokenResult.ErrorCode.ERROR_NONE) {
                mMiAccountManager.invalidateServiceToken(result)
            }
            // Preferences are written and callback runs on the main thread. The uid and plain
            // extended token are saved only from a result without an error.
            handler.post {
                val serviceToken = result?.serviceToken
                val security = result?.security
                val cUserId = result?.cUserId
                val ph = result?.ph
                val slh = result?.slh
                if (result != null && result.errorCode == ServiceTokenResult.ErrorCode.ERROR_NONE) {
                    sharedPreferencesUtils.saveString(PREF_UID, result.userId)
                    // The token is converted to its auth-token form, parsed into an
                    // ExtendedAuthToken and saved as its plain string, which getExtendedAuthToken
                    // later parses back.
                    sharedPreferencesUtils.saveString(
                        PREF_EXTENDED_TOKEN, ExtendedAuthToken.parse(result.toAuthToken()).toPlain()
                    )
                }
                Essentials.printIfDebug(
                    "Service Token",
                    serviceToken + "\t" + security + "\t" + cUserId + "\t" + ph + "\t" + slh
                )
                callback.onReceiveValue(result)
            }
        }
        // shutdown only refuses new tasks; the task already submitted still runs, and the thread
        // ends after it.
        executorService.shutdown()
    }

    /**
     * @param callback Called on the main thread.
     */
    fun refreshServiceToken(callback: ValueCallback<ServiceTokenResult?>, sId: String?) {
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executorService.execute {
            val account = mMiAccountManager.xiaomiAccount
            // Without an account no SDK call is made and callback receives null.
            if (account != null) {
                // The current token is fetched first because the SDK's refreshServiceToken takes
                // that existing result as an argument; the refreshed result replaces it before
                // being posted.
                var stRes = mMiAccountManager.getServiceToken(account, sId, null).get()
                stRes = XiaomiAccountManager.get(context)
                    .refreshServiceToken(account, sId, stRes, null).get()
                Essentials.printIfDebug(
                    TAG,
                    "refreshServiceToken result, error code: " + stRes.errorCode + ", error message:" + stRes.errorMessage
                )
                handler.post {
                    callback.onReceiveValue(stRes)
                }
            } else {
                handler.post {
                    callback.onReceiveValue(null)
                }
            }
        }
        executorService.shutdown()
    }

    /**
     * Asynchronously removes the user's Xiaomi account, if present. Calls the callback with result:
     * true if the user was logged in and the log-out successful, false in any other case.
     */
    fun signOut(callback: ValueCallback<Boolean>) {
        mMiAccountManager.removeXiaomiAccount({ future ->
            try {
                // Local data is removed only when this returns without throwing, so a failed
                // removal leaves every cached preference in place.
                future.result // Force check for exceptions.
                // Clearing runs before the callback, so code reacting to true already sees the
                // emptied preferences.
                removeAllLocalData()
                callback.onReceiveValue(true)
                // Returning here skips the false call below, so callback runs exactly once per
                // sign-out attempt.
                return@removeXiaomiAccount
            } catch (e: OperationCanceledException) {
                Log.e(TAG, "", e)
            } catch (e: IOException) {
                Log.e(TAG, "", e)
            } catch (e: AuthenticatorException) {
                Log.e(TAG, "", e)
            }

            callback.onReceiveValue(false)
        }, null)
    }

    /**
     * Remove all the local data for the user, if the user logs out
     */
    private fun removeAllLocalData() {
        // These six keys are every preference this class writes.
        sharedPreferencesUtils.remove(PREF_KEFU_TOKEN)
        sharedPreferencesUtils.remove(PREF_KEFU_SLH)
        sharedPreferencesUtils.remove(PREF_KEFU_PH)
        sharedPreferencesUtils.remove(PREF_KEFU_CUID)
        sharedPreferencesUtils.remove(PREF_UID)
        sharedPreferencesUtils.remove(PREF_EXTENDED_TOKEN)
    }

    /**
     * Asynchronously retrieves the user's account information. Calls the callback with the data as a String-String-Map,
     * or null if the user is not logged in
     */
    fun getAccountInformation(callback: ValueCallback<Map<String, String?>>) {
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        if (context != null) {
            // getUserInfo(...).result blocks, so it runs off the main thread. A failed request, or
            // a NullPointerException while reading the profile, is reported to callback as null.
            executorService.execute {
                try {
                    val userInfo =
                        XiaomiAccountManager.get(context).getUserInfo(null, null).result
                    Essentials.printIfDebug(
                        TAG, "Profile data " + userInfo.userName + " " + userInfo.userId
                                + " " + userInfo.emailAddress + " " + userInfo.avatarAddress
                    )
                    handler.post {
                        // "name" takes nickName, while userName is only logged; "mobile" takes
                        // safePhone. Any field may be null, which the map's value type allows.
                        callback.onReceiveValue(
                            mapOf(
                                "miId" to userInfo.userId,
                                "name" to userInfo.nickName,
                                "profileUrl" to userInfo.avatarAddress,
                                "email" to userInfo.emailAddress,
                                "mobile" to userInfo.safePhone,
                                "region" to userInfo.region,
                            )
                        )
                    }
                } catch (npe: NullPointerException) {
                    handler.post {
                        callback.onReceiveValue(null)
                    }
                } catch (e: OperationCanceledException) {
                    handler.post { callback.onReceiveValue(null) }
                } catch (e: AuthenticatorException) {
                    handler.post { callback.onReceiveValue(null) }
                } catch (e: IOException) {
                    handler.post { callback.onReceiveValue(null) }
                }
            }
            executorService.shutdown()
        }
    }

    /**
     * Method to handle the cases when the user is logging into the xiaomi web with the help of Xiaomi passport.
     *
     * @param serviceId Service id for which the service token is corresponding.
     */
    fun loginIntoXiaomiWeb(callback: ValueCallback<String>, serviceId: String) {
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executorService.execute {
            val xiaomiAccount = mMiAccountManager.xiaomiAccount
            val result = mMiAccountManager.getServiceToken(xiaomiAccount, serviceId, null).get()
            handler.post {
                // A missing result or missing token is reported as an empty string rather than
                // null, so callback always receives a String.
                if (result != null && result.serviceToken != null) {
                    Essentials.printIfDebug("cUserId", "" + result.cUserId)
                    Essentials.printIfDebug("ph", "" + result.ph)
                    Essentials.printIfDebug("slh", "" + result.slh)
                    Essentials.printIfDebug("serviceToken", "" + result.serviceToken)
                    callback.onReceiveValue(result.serviceToken)
                } else {
                    callback.onReceiveValue("")
                }
            }
        }
        executorService.shutdown()
    }

    /**
     * Runs the token exchange on the calling thread, unlike the executor-based methods. Each field
     * is asserted non-null with !!, so a null field throws NullPointerException out of this
     * method; a null info object stores nothing.
     */
    fun requestKefuTokenByLocal() {
        val kefuAccountInfo = getLocalAccountInfo("kfs_chat_in")
        if (kefuAccountInfo != null) {
            val serviceToken = kefuAccountInfo.serviceToken
            val slh = kefuAccountInfo.slh
            val ph = kefuAccountInfo.ph
            val encryptedUserId = kefuAccountInfo.encryptedUserId
            saveKefuToken(serviceToken!!, slh!!, ph!!, encryptedUserId!!)
        }
    }

    /**
     * Gets the account info for the given service id using the locally stored pass token.
     *
     * @param sid Service id to request the token for.
     * @return the account info, or null if it couldn't be obtained.
     */
    private fun getLocalAccountInfo(sid: String): AccountInfo? {
        // Any exception from the account lookup or token exchange is logged and turned into a null
        // return. The user id comes from PREF_UID, which only getServiceToken writes.
        try {
            val xiaomiAccount = mMiAccountManager.xiaomiAccount
            if (xiaomiAccount != null) {
                val passToken = getRealPassToken(xiaomiAccount)
                val userId = this.userId
                // Logs only whether a pass token was found, not its value.
                Log.d(TAG, "passToken  loginSystem save :${!TextUtils.isEmpty(passToken)}")
                if (!TextUtils.isEmpty(passToken)) {
                    val params = PassTokenLoginParams.Builder()
                    // The request combines the cached user id, the pass token taken from the
                    // account password and the requested service id.
                    params.userId(userId).passToken(passToken).serviceId(sid)
                    val accountInfoTmp = AccountHelper.getServiceTokenByPassToken(
                        context, params.build()
                    )
                    Log.d(TAG, "Account info $accountInfoTmp")
                    return accountInfoTmp
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Kefs token $e")
        }
        return null
    }

    /**
     * Extracts the pass token from the password stored for the account.
     */
    private fun getRealPassToken(account: Account): String? {
        // The account password holds a serialized ExtendedAuthToken whose authToken part is used
        // as the pass token; an empty password or a failed parse gives null.
        val password = mMiAccountManager.getPassword(account)
        if (TextUtils.isEmpty(password)) {
            return null
        }
        val extendedAuthToken = ExtendedAuthToken.parse(password)
        return extendedAuthToken?.authToken
    }

    private fun saveKefuToken(kefuToken: String, kefuSlh: String, kefuPh: String, kefuUid: String) {
        // With an empty token nothing is written, keeping any earlier set intact; otherwise all
        // four values are stored together, even if the others are empty.
        if (!TextUtils.isEmpty(kefuToken)) {
            sharedPreferencesUtils.saveString(PREF_KEFU_TOKEN, kefuToken)
            sharedPreferencesUtils.saveString(PREF_KEFU_SLH, kefuSlh)
            sharedPreferencesUtils.saveString(PREF_KEFU_PH, kefuPh)
            sharedPreferencesUtils.saveString(PREF_KEFU_CUID, kefuUid)
        }
    }

    fun getExtendedAuthToken(sId: String): ExtendedAuthToken? {
        val extendedAuthTokenString = sharedPreferencesUtils.getString(PREF_EXTENDED_TOKEN)
        // Null when nothing was saved, for example before the first successful getServiceToken or
        // after signOut.
        if (!TextUtils.isEmpty(extendedAuthTokenString)) {
            return ExtendedAuthToken.parse(extendedAuthTokenString)
        }
        return null
    }

    /**
     * These four getters return what saveKefuToken stored, or whatever the preferences return for
     * a key that signOut has removed.
     */
    fun getKefuToken(): String? {
        return sharedPreferencesUtils.getString(PREF_KEFU_TOKEN)
    }

    fun getKefuSLH(): String? {
        return sharedPreferencesUtils.getString(PREF_KEFU_SLH)
    }

    fun getKefuPH(): String? {
        return sharedPreferencesUtils.getString(PREF_KEFU_PH)
    }

    fun getKefuCUID(): String? {
        return sharedPreferencesUtils.getString(PREF_KEFU_CUID)
    }


    fun checkMIUIDevice(): Boolean {
        return false
    }
}
