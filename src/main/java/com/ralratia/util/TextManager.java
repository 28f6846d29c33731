/*
 * Looks up a string resource of the running activity's package by its name, such as
 * UPDATE_TEXT_CKSO.
 */
package com.ralratia.util;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;

public class TextManager {
	public static String getText(String key) {
		Context context = Cocos2dxActivity.getContext();
		return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
	}
}
