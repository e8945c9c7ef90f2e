/*
 * Stand-in for the 49you SDK's user callback, called when the user logs out in the SDK.
 */
package com.sijiu7.common;

public class UserApiListenerInfo {
    public void onLogout(Object result) {
    }
}
