/*
 * Opens the app's listing in one named store activity, or shows a toast when that activity cannot
 * be found.
 */
package org.xy.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dm.cyzz.pushdh.R;

public class RateUtil {
	// 在指定的应用市场打开App的详情页，没有能打开的市场时提示
	public static void Rate(Activity activity, String marketPkgName, String marketActivityName, String appID) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appID));
		intent.setClassName(marketPkgName, marketActivityName);
		// resolveActivity is null when that exact store activity is missing, so startActivity is
		// only reached with an intent that resolves.
		if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
			activity.startActivity(intent);
		} else {
			Toast.makeText(activity, R.string.start_app_store_faild, Toast.LENGTH_SHORT).show();
		}
	}
}
