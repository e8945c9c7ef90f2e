/*
 * Resolves raw resource ids by name through AppActivity.instance, so it works only after that
 * activity's onCreate has run.
 */
package org.xy.util;

import android.text.TextUtils;

import org.cocos2dx.lua.AppActivity;

public class SoundUtil {
	// raw资源的ID，名字为空或不存在时为0
	public static int getSoundIDbyStr(String name) {
		if (TextUtils.isEmpty(name)) {
			return 0;
		}
		return AppActivity.instance.getResources().getIdentifier(name, "raw", AppActivity.instance.getPackageName());
	}
}
