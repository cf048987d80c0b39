/*
 * Stand-in for the VPN SDK (com.garsadex.ssl) and its gateway: why a login failed.
 */
package com.garsadex.ssl.common;

public enum ErrorCode {
    /** No gateway answers at the address. */
    CONNECT_FAILED,
    /** The gateway knows no such account, or the password is wrong. */
    AUTH_FAILED,
    /** The picture code typed is not the one shown. */
    RANDCODE_FAILED
}
