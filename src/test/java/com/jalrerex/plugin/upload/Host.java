/*
 * Plays the host app around the plug-in in Robolectric tests. queue writes job rows straight into
 * the app's SQLite table, and plugins builds a Cordova web view from plugin.xml. upload dispatches
 * imageUpload and then runs the started service by hand, while broadcasts and notifications
 * capture what the service reports. Tests must call broadcasts before upload, because its receiver
 * hears only what is sent after registration.
 */
package com.jalrerex.plugin.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/** The app's part, for the tests and the example: its database, its Cordova host, its listeners. */
class Host {

    /** Creates upload_jobs in arogya.db as the app does and queues one row. */
    static void queue(String url, String headers, String value) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("arogya.db", 0, null);
        // id is an INTEGER PRIMARY KEY left unset on insert, so SQLite numbers rows 1, 2, 3 in
        // queue order, which tests rely on when they expect ids by position.
        db.execSQL("CREATE TABLE IF NOT EXISTS upload_jobs(id INTEGER PRIMARY KEY, value TEXT, url TEXT, headers TEXT, created_at INTEGER)");
        ContentValues row = new ContentValues();
        row.put("url", url);
        row.put("headers", headers);
        row.put("value", value);
        row.put("created_at", System.currentTimeMillis());
        db.insert("upload_jobs", null, row);
        db.close();
    }

    /** A Cordova web view holding the plug-ins that plugin.xml adds to the app's config.xml. */
    static PluginManager plugins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XmlPullParser xml = Xml.newPullParser();
        // A relative path, so it resolves against the working directory, which must be the folder
        // holding plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences()));
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
        return webView.getPluginManager();
    }

    /** Dispatches imageUpload as cordova.exec does and runs the service that it started. */
    static void upload() throws Exception {
        // The arguments are service, action, callback id and raw JSON arguments; the empty array
        // gives imageUpload no arguments.
        plugins().exec("RemedoImageUpload", "imageUpload", "RemedoImageUpload1", "[]");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records the start, so the recorded intent is handed to the service
        // here. handleIntent runs its work on this thread, so the call returns once the upload
        // pass is over.
        Robolectric.buildIntentService(ImagePollingService.class, started).create().handleIntent();
    }

    /** Each local broadcast from now on, as its action and its "response" extra. */
    static List<String> broadcasts() {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("can-go-back");
        // The empty prefix catches bare -uploaded-success and -uploaded-failure actions, which a
        // row whose value is not JSON produces.
        for (String type : new String[] {"", "image", "video", "audio", "application", "text", "prescription"}) {
            filter.addAction(type + "-uploaded-success");
            filter.addAction(type + "-uploaded-failure");
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions without the extra are recorded with the word null, as in "can-go-back
                // null".
                heard.add(intent.getAction() + " " + intent.getStringExtra("response"));
            }
        }, filter);
        return heard;
    }

    /** The notifications shown, as title and text. */
    static List<String> notifications() {
        List<String> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric keeps one entry per notification id, so a later notify with the same id
        // replaces the earlier one in this list.
        for (Notification notification : shadowOf(manager).getAllNotifications())
            shown.add(notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        return shown;
    }
}
