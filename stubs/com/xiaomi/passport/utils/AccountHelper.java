/*
 * Stand-in for the passport sign-in SDK, which is not available here. A pass-token sign-in gives
 * the tokens of the signed-in account for a sid, as XiaomiAccountManager computes them.
 */
package com.xiaomi.passport.utils;

import android.accounts.Account;
import android.content.Context;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.account.data.PassTokenLoginParams;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import java.io.IOException;

public class AccountHelper {
    /** Throws IOException unless userId and passToken are those of the signed-in account. */
    public static AccountInfo getServiceTokenByPassToken(Context context, PassTokenLoginParams params)
            throws Exception {
        XiaomiAccountManager manager = XiaomiAccountManager.get(context);
        Account account = manager.getXiaomiAccount();
        ExtendedAuthToken pass = account == null ? null : ExtendedAuthToken.parse(manager.getPassword(account));
        if (pass == null || !account.name.equals(params.userId) || !pass.authToken.equals(params.passToken)) {
            throw new IOException("pass token refused for user " + params.userId);
        }
        ServiceTokenResult result = manager.getServiceToken(account, params.serviceId, null).get();
        if (result.errorCode != ServiceTokenResult.ErrorCode.ERROR_NONE) {
            throw new IOException(result.errorMessage);
        }
        return new AccountInfo(result.serviceToken, result.slh, result.ph, result.cUserId);
    }
}
