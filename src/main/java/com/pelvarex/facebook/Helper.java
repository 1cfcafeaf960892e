package com.pelvarex.facebook;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    /**
     * The bundle's entries as the text of one JSON object; a null bundle, as a cancelled or
     * failed dialog gives, is an empty object.
     */
    public static String toJsonString(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                    Log.d("Helper", "Skipped " + key + ": " + e.getMessage());
                }
            }
        }
        return json.toString();
    }
}
