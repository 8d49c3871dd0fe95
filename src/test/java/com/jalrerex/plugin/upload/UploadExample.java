/*
 * Each entry of the jobs array must hold a url string plus headers and value objects. The objects
 * are turned back into JSON text, as Host.queue stores them, and each output line starts with
 * broadcast or notification followed by the recorded text.
 */
package com.jalrerex.plugin.upload;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: queues the jobs of the JSON file named by -Djobs as the web app does, dispatches
 * imageUpload and prints each local broadcast and notification. Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    @Test
    public void run() throws Exception {
        // Without -Djobs, getProperty gives null and Paths.get throws, so the run fails before
        // anything is queued.
        JSONArray jobs = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("jobs")))));
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.getJSONObject(i);
            Host.queue(job.getString("url"), job.getJSONObject("headers").toString(), job.getJSONObject("value").toString());
        }
        List<String> broadcasts = Host.broadcasts();
        Host.upload();
        for (String broadcast : broadcasts)
            System.out.println("broadcast " + broadcast);
        for (String notification : Host.notifications())
            System.out.println("notification " + notification);
    }
}
