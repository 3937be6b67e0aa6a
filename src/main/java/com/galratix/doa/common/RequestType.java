/*
 * Each constant carries a path string, for example "issue_session_id" for ISSUE_SESSION_ID.
 */
package com.galratix.doa.common;

/**
 * APIのパス（環境のベースURLに続く部分）。
 */
public enum RequestType {
    TOKEN("token"),
    ISSUE_SESSION_ID("issue_session_id");

    private final String type;

    RequestType(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
