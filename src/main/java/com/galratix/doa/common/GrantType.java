/*
 * Each constant carries its wire string, returned by getType; for example, REFRESH_TOKEN gives
 * "refresh_token".
 */
package com.galratix.doa.common;

/**
 * トークンエンドポイントの grant_type。
 */
public enum GrantType {
    AUTHORIZATION_CODE("authorization_code"),
    REFRESH_TOKEN("refresh_token"),
    EXCHANGE_TOKEN("exchange_token");

    private final String type;

    GrantType(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
