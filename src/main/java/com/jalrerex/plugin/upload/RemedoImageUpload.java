/*
 * Cordova plugin entry point. The imageUpload action starts ImagePollingService with an intent
 * that carries no data, since the service reads its jobs from the database. It returns true
 * without calling the callback context, and false for any other action.
 */
package com.jalrerex.plugin.upload;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RemedoImageUpload extends CordovaPlugin {
    private final String TAG = RemedoImageUpload.class.getSimpleName();

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext context) throws JSONException {
        if (action.equals("imageUpload")) {
            Intent intent = new Intent(cordova.getActivity(), ImagePollingService.class);
            ComponentName name = cordova.getActivity().startService(intent);

            if(name == null)
                Log.i(TAG, "NAME IS null");
            return true;
        }
        return false;
    }
}
