/*
 * Stand-in for the 49you SDK's application class (sign-in, billing and game-data reporting SDK,
 * not served anywhere). It is a plain Application.
 */
package com.sijiu7.common;

import android.app.Application;

public class SijiuApplication extends Application {
}
