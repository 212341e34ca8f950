/*
 * Stand-in for the passport sign-in SDK, which is not available here: a service token for one
 * account and sid, or an error code with its message.
 */
package com.xiaomi.passport.servicetoken;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import java.util.Objects;

public class ServiceTokenResult {
    public enum ErrorCode { ERROR_NONE, ERROR_NO_ACCOUNT, ERROR_NO_SID }

    public final String sid;
    public final String userId;
    public final ErrorCode errorCode;
    public final String errorMessage;
    public final String serviceToken;
    public final String security;
    public final String cUserId;
    public final String ph;
    public final String slh;

    /** An error result has null tokens and a userId that is never null. */
    public ServiceTokenResult(String sid, String userId, ErrorCode errorCode, String errorMessage,
                              String serviceToken, String security, String cUserId, String ph,
                              String slh) {
        this.sid = sid;
        this.userId = userId;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.serviceToken = serviceToken;
        this.security = security;
        this.cUserId = cUserId;
        this.ph = ph;
        this.slh = slh;
    }

    /** The plain ExtendedAuthToken of serviceToken and security, empty for an error result. */
    public String toAuthToken() {
        return new ExtendedAuthToken(Objects.toString(serviceToken, ""), Objects.toString(security, ""))
                .toPlain();
    }
}
