/*
 * Stand-in for the passport sign-in SDK, which is not available here. It keeps no accounts of its
 * own: the signed-in account is the host AccountManager's account of type "com.xiaomi", named by
 * its user id, whose password holds the pass token in ExtendedAuthToken's plain form and whose
 * user data holds the profile (see XiaomiUserInfo). Its sign-in screen is only an intent: a
 * sign-in completes when such an account is added. A service token is a digest of the account,
 * its pass token, the sid and how often that sid's token was invalidated.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.servicetoken.ServiceTokenResult.ErrorCode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class XiaomiAccountManager {
    private static final String ACCOUNT_TYPE = "com.xiaomi";
    private static final String ACTION_SIGN_IN = "com.xiaomi.passport.stub.SIGN_IN";
    private static XiaomiAccountManager instance;
    private final Context context;
    /** How often the token of "userId/sid" was invalidated. */
    private final Map<String, Integer> invalidations = new ConcurrentHashMap<>();

    private XiaomiAccountManager(Context context) {
        this.context = context;
    }

    /** Makes the process instance; the flag changes nothing in this stand-in. */
    public static synchronized XiaomiAccountManager setup(Context context, boolean flag) {
        instance = new XiaomiAccountManager(context);
        return instance;
    }

    public static XiaomiAccountManager get(Context context) {
        return instance;
    }

    private AccountManager host() {
        return AccountManager.get(context);
    }

    public Account getXiaomiAccount() {
        Account[] accounts = host().getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0];
    }

    public String getPassword(Account account) {
        return host().getPassword(account);
    }

    /** callback gets the sign-in screen's intent, carrying the sid and options, under "intent". */
    public void addXiaomiAccount(String sid, Bundle options, AccountManagerCallback<Bundle> callback,
                                 Handler handler) {
        Bundle result = new Bundle();
        result.putParcelable("intent", new Intent(ACTION_SIGN_IN).putExtra("sid", sid).putExtras(options));
        finish(result, TextUtils.isEmpty(sid) ? new AuthenticatorException("no sid") : null,
                callback, handler);
    }

    public void removeXiaomiAccount(AccountManagerCallback<Boolean> callback, Handler handler) {
        Account account = getXiaomiAccount();
        boolean removed = account != null && host().removeAccountExplicitly(account);
        finish(removed, removed ? null : new AuthenticatorException("no account removed"),
                callback, handler);
    }

    /**
     * The profile of the signed-in account, or null when there is none. Without a pass token the
     * request is refused.
     */
    public AccountManagerFuture<XiaomiUserInfo> getUserInfo(
            AccountManagerCallback<XiaomiUserInfo> callback, Handler handler) {
        Account account = getXiaomiAccount();
        boolean refused = account != null && ExtendedAuthToken.parse(getPassword(account)) == null;
        return finish(account == null || refused ? null : new XiaomiUserInfo(host(), account),
                refused ? new AuthenticatorException("no pass token") : null, callback, handler);
    }

    public Future<ServiceTokenResult> getServiceToken(Account account, String sid, Bundle options) {
        ExtendedAuthToken pass = account == null ? null : ExtendedAuthToken.parse(getPassword(account));
        ServiceTokenResult result;
        if (pass == null) {
            result = new ServiceTokenResult(sid, account == null ? "" : account.name,
                    ErrorCode.ERROR_NO_ACCOUNT, "no signed-in account with a pass token",
                    null, null, null, null, null);
        } else if (TextUtils.isEmpty(sid)) {
            result = new ServiceTokenResult(sid, account.name, ErrorCode.ERROR_NO_SID, "no sid",
                    null, null, null, null, null);
        } else {
            String seed = account.name + "/" + sid + "/" + pass.authToken + "/"
                    + invalidations.getOrDefault(account.name + "/" + sid, 0);
            result = new ServiceTokenResult(sid, account.name, ErrorCode.ERROR_NONE, null,
                    digest("serviceToken", seed), digest("security", seed),
                    digest("cUserId", account.name), digest("ph", seed), digest("slh", seed));
        }
        return CompletableFuture.completedFuture(result);
    }

    /** Drops the token that result holds, so the next request for its sid gives a new one. */
    public void invalidateServiceToken(ServiceTokenResult result) {
        if (result != null && result.errorCode == ErrorCode.ERROR_NONE) {
            invalidations.merge(result.userId + "/" + result.sid, 1, Integer::sum);
        }
    }

    public Future<ServiceTokenResult> refreshServiceToken(Account account, String sid,
                                                          ServiceTokenResult old, Bundle options) {
        invalidateServiceToken(old);
        return getServiceToken(account, sid, options);
    }

    private static String digest(String label, String seed) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((label + ":" + seed).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A request that has already finished with result or error. callback, when given, runs on
     * handler or else on the main looper.
     */
    private static <T> AccountManagerFuture<T> finish(T result, AuthenticatorException error,
                                                      AccountManagerCallback<T> callback,
                                                      Handler handler) {
        AccountManagerFuture<T> future = new AccountManagerFuture<T>() {
            public boolean cancel(boolean mayInterruptIfRunning) { return false; }

            public boolean isCancelled() { return false; }

            public boolean isDone() { return true; }

            public T getResult() throws AuthenticatorException {
                if (error != null) throw error;
                return result;
            }

            public T getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
                return getResult();
            }
        };
        if (callback != null) {
            (handler != null ? handler : new Handler(Looper.getMainLooper()))
                    .post(() -> callback.run(future));
        }
        return future;
    }
}
