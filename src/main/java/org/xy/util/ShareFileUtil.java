/*
 * Copies one asset into the app's external cache directory, 4 KB at a time, and returns the copy.
 */
package org.xy.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShareFileUtil {
	// 把asset复制到外部缓存目录，其他应用可以读取；没有该asset时返回null
	public static File getShareFileFromAsset(Context context, String assetFileName) {
		if (assetFileName == null || assetFileName.equals("")) {
			return null;
		}
		// Only the last path segment is kept: "img/share.png" becomes share.png in the cache,
		// overwriting any earlier copy with that name.
		File file = new File(context.getExternalCacheDir(), new File(assetFileName).getName());
		try {
			InputStream in = context.getAssets().open(assetFileName);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[1024 * 4];
				int readsize;
				while ((readsize = in.read(buffer)) > 0) {
					out.write(buffer, 0, readsize);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			// Any read or write failure, including an asset that does not exist, ends in null.
			return null;
		}
		return file;
	}
}
