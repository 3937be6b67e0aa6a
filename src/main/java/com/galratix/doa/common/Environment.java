/*
 * Binds each runtime environment (production, staging, develop) to the matching connect API base
 * URL in DOADefine, which getUrl returns.
 */
package com.galratix.doa.common;

/**
 * 実行環境を格納する。
 */
public enum Environment {
    PRODUCTION(DOADefine.BASIC_API_CONNECT_URL_RELEASE),
    STAGING(DOADefine.BASIC_API_CONNECT_URL_STAGING),
    DEVELOP(DOADefine.BASIC_API_CONNECT_URL_DEVELOP),
    ;

    private final String url;

    Environment(final String _url) {
        url = _url;
    }

    public String getUrl() {
        return url;
    }
 }
