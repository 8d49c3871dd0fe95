/*
 * Checks the plug-in's action routing through a Cordova web view built from plugin.xml:
 * imageUpload starts ImagePollingService, and any other action returns false and starts nothing.
 */
package com.jalrerex.plugin.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemedoImageUploadTest {

    @Test
    public void imageUploadStartsTheServiceAndOtherActionsAreRefused() throws Exception {
        PluginManager plugins = Host.plugins();

        plugins.exec("RemedoImageUpload", "imageUpload", "RemedoImageUpload1", "[]");
        assertEquals(ImagePollingService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());

        // Called on the plug-in directly with a null callback context, so a refused action must
        // return false without touching the context, or this call would throw.
        assertFalse(plugins.getPlugin("RemedoImageUpload").execute("imageDownload", new JSONArray(), null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
