/*
 * Handles each data map the SDK base hands over: it logs the map, sets the native state on a
 * loaded event, then forwards maps whose source is android to the game, in that order.
 */
package com.ralratia.FireJudge;

import android.util.Log;

import java.util.HashMap;

import com.ralratia.util.AbstractSDK;

public class GameSDK extends AbstractSDK {
	private static final String TAG = "GameSDK";

	@Override
	protected void handleData(final HashMap argsmap) {
		Log.d(TAG, "handleData " + argsmap);
		if( "loaded".equals(argsmap.get("event")) ){
			setNativeState(true);
		}
		if( "android".equals(argsmap.get("source")) ){
			sendDataToGame(argsmap);
		}
	}
}
