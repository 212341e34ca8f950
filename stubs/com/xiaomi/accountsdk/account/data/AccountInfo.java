/*
 * Stand-in for the passport sign-in SDK, which is not available here: the tokens a pass-token
 * sign-in gives for one sid.
 */
package com.xiaomi.accountsdk.account.data;

public class AccountInfo {
    public final String serviceToken;
    public final String slh;
    public final String ph;
    public final String encryptedUserId;

    public AccountInfo(String serviceToken, String slh, String ph, String encryptedUserId) {
        this.serviceToken = serviceToken;
        this.slh = slh;
        this.ph = ph;
        this.encryptedUserId = encryptedUserId;
    }
}
