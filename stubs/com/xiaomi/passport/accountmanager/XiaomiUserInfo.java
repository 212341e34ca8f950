/*
 * Stand-in for the passport sign-in SDK, which is not available here: the profile of the
 * signed-in account, read from its user data in the host's AccountManager.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;

public class XiaomiUserInfo {
    public final String userId;
    public final String userName;
    public final String nickName;
    public final String emailAddress;
    public final String avatarAddress;
    public final String safePhone;
    public final String region;

    XiaomiUserInfo(AccountManager host, Account account) {
        userId = account.name;
        userName = host.getUserData(account, "userName");
        nickName = host.getUserData(account, "nickName");
        emailAddress = host.getUserData(account, "emailAddress");
        avatarAddress = host.getUserData(account, "avatarAddress");
        safePhone = host.getUserData(account, "safePhone");
        region = host.getUserData(account, "region");
    }
}
