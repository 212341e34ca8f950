/*
 * Stand-in for the passport sign-in SDK, which is not available here: what a pass-token sign-in
 * asks for.
 */
package com.xiaomi.accountsdk.account.data;

public class PassTokenLoginParams {
    public final String userId;
    public final String passToken;
    public final String serviceId;

    private PassTokenLoginParams(Builder builder) {
        userId = builder.userId;
        passToken = builder.passToken;
        serviceId = builder.serviceId;
    }

    public static class Builder {
        private String userId;
        private String passToken;
        private String serviceId;

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder passToken(String passToken) {
            this.passToken = passToken;
            return this;
        }

        public Builder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public PassTokenLoginParams build() {
            return new PassTokenLoginParams(this);
        }
    }
}
