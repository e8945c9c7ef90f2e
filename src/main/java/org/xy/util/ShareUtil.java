/*
 * Builds an ACTION_SEND intent carrying text and optionally an image file, and opens the system
 * chooser for it.
 */
package org.xy.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ShareUtil {
	// 分享图片和文字：优先filePath的图片，没有时用asset的副本
	public static void share(Activity activity, String filePath, File assetFile, String text) {
		File image = assetFile;
		// filePath wins only when it names an existing regular file; otherwise assetFile is used,
		// which may be null.
		if (filePath != null && new File(filePath).isFile()) {
			image = new File(filePath);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (image != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		} else {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// A null chooser title lets the system use its default.
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
