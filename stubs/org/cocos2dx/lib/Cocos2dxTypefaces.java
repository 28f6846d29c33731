/* Stand-in for the Cocos2d-x engine's Cocos2dxTypefaces: loads a font from the assets once and keeps it. */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Cocos2dxTypefaces {
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface get(Context context, String assetName) {
        if (!typefaces.containsKey(assetName)) {
            typefaces.put(assetName, Typeface.createFromAsset(context.getAssets(), assetName));
        }
        return typefaces.get(assetName);
    }
}
