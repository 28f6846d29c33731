/*
 * Singleton bridge for map-based messages between native game code and a Java SDK handler.
 * sendToSDK tags a map and hands it to the last-built subclass, and sendDataToGame forwards maps
 * to native code only after setNativeState(true). A "sync" value of "true" runs on the caller's
 * thread; otherwise work is posted to the UI or GL thread.
 */
package com.ralratia.util;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class AbstractSDK {
	/**
	 * Overwritten by every constructor, so only the newest subclass receives messages; while null,
	 * incoming maps are dropped.
	 */
	private static AbstractSDK _instance = null;
	protected boolean	nativeReady = false;
	
	protected AbstractSDK(){
		_instance = this;
	}
	
	protected abstract void handleData(final HashMap argsmap);
	private static native void sendToGame(final HashMap argsmap);
	
	private static void receiveFromGame(final HashMap argsmap){
		if(_instance != null){
			String str = (String)argsmap.get("sync");
			if( str!=null && str.equals("true") ){
				_instance.handleData(argsmap);
			}
			else{
				Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
					public void run() {
						_instance.handleData(argsmap);
					}
				});
			}
		}
	}
	
	public static void sendToSDK(final HashMap argsmap){
		argsmap.put("source", "android");
		receiveFromGame(argsmap);
	}
	
	protected void sendDataToGame(final HashMap argsmap){
		if(nativeReady){
			String str = (String)argsmap.get("sync");
			if( str!=null && str.equals("true") )
				sendToGame(argsmap);
			else{
				Cocos2dxActivity.getContext().runOnGLThread( new Runnable(){
					public void run(){
						sendToGame(argsmap);
					}
				});
			}
		}
	}
	
	public void setNativeState(boolean isReady){
		nativeReady = isReady;
	}
}
