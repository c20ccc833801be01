/*
 * Holds the extra keys and result names that the plug-in's activities share. It also has two
 * stateless helpers: one puts an activity's window into immersive full screen, and one turns JSON
 * object text into a map.
 */
package com.elnotro.androidplugin;

import android.app.Activity;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Names and helpers shared by the plug-in's activities.
 */
public class CommonUtil {

    /** Names of the intent extras passed between the activities. */
    public enum ENUM_PARAM {
        /**
         * The tests read extras by these exact names, such as eParam_FileName and eParma_Title, so
         * renaming a constant changes a key that both sides must agree on.
         */
        eParam_FileName, eParma_Title, eParam_WebviewUrl, eParam_ObjectName, eParam_FuncName, eParam_OpenType
    }

    /** PicUtils' request codes (by ordinal) and the results Unity receives (by name). */
    public enum ENUM_RESULT {
        /**
         * The ordinals make eResult_Camera 0 and eResult_Picture 1, so inserting or reordering
         * constants shifts those request codes.
         */
        eResult_Camera, eResult_Picture, eResult_Success, eResult_Failed
    }

    /*隐藏底部导航栏，全屏显示*/
    public static void HideBottomUIMenu(Activity activity) {
        // The three flags are combined into one call. The sticky immersive flag lets a swipe show
        // the bars for a moment before they hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Reads a JSON object's text into a map of its keys. A nested object's value gives JSON text
     * again through toString. Text that is no JSON object gives an empty map.
     */
    public static HashMap<String, Object> strToMap(String str) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(str);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values keep org.json's own types, so numbers arrive as Integer, Long or Double,
                // and a JSON null arrives as JSONObject.NULL rather than Java null.
                map.put(key, json.get(key));
            }
        } catch (JSONException e) {
            // Not a JSON object: the map stays empty.
        }
        return map;
    }
}
