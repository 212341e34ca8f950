/*
 * Stand-in for the passport sign-in SDK, which is not available here. The plain form is
 * "authToken,security"; a signed-in account's password holds its pass token in this form.
 */
package com.xiaomi.accountsdk.account.data;

public class ExtendedAuthToken {
    public final String authToken;
    public final String security;

    public ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    /** Null for null, empty or a text without ','. */
    public static ExtendedAuthToken parse(String plain) {
        int comma = plain == null ? -1 : plain.indexOf(',');
        return comma < 0 ? null
                : new ExtendedAuthToken(plain.substring(0, comma), plain.substring(comma + 1));
    }

    public String toPlain() {
        return authToken + "," + security;
    }
}
