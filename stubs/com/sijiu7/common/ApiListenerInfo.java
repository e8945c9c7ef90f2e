/*
 * Stand-in for the 49you SDK's login and payment callback.
 */
package com.sijiu7.common;

public class ApiListenerInfo {
    public void onSuccess(Object obj) {
    }
}
