/*
 * Stand-in for the VPN SDK (com.garsadex.ssl) and its gateway: what the gateway sends with a login
 * step; the app reads nothing from it.
 */
package com.garsadex.ssl;

public class BaseMessage {
}
