/*
 * Static helpers: decode an asset into a bitmap through the activity that
 * Cocos2dxActivity.getContext() gives, return the external storage path, and expose the status
 * text the game writes for the update screen.
 */
package com.ralratia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Device {
	/** 游戏设置的更新状态文字 */
	static volatile String updateString = "";

	public static Bitmap getImageFromAssetsFile(String fileName) {
		// Stays null when opening fails, since the exception is only printed, and also when
		// decodeStream cannot decode the data.
		Bitmap image = null;
		try {
			InputStream is = Cocos2dxActivity.getContext().getAssets().open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String getUpdateString() {
		return updateString;
	}
}
