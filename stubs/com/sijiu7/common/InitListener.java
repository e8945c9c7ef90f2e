/*
 * Stand-in for the 49you SDK's init callback.
 */
package com.sijiu7.common;

public interface InitListener {
    void Success(String msg);

    void fail(String msg);
}
