/*
 * Drives a whole upload pass end to end. Each test starts UploadBackEnd on a free port and queues
 * job rows whose headers point the token request at it. It then runs the service once through
 * Host.upload and checks the saved files, the remaining rows, the broadcasts and the
 * notifications. Success, oversize, rejection and unreadable rows drop the job with its files,
 * while a refused token, a refused upload or an unreachable back end end the pass and keep the
 * job.
 */
package com.jalrerex.plugin.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import backend.UploadBackEnd;

@RunWith(RobolectricTestRunner.class)
public class ImagePollingServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File saved;
    private UploadBackEnd backEnd;
    private String url;

    @Before
    public void startBackEnd() throws Exception {
        saved = folder.newFolder("saved");
        // Port 0 lets the system pick a free port, which url reads back on the next line.
        backEnd = new UploadBackEnd(0, saved);
        url = "http://localhost:" + backEnd.server.getAddress().getPort();
    }

    @After
    public void stopBackEnd() {
        backEnd.server.stop(0);
    }

    /**
     * dedupe becomes the key of backEnd.answers, so tests look up what each job sent by it; an
     * empty refreshToken makes the token request answer 401.
     */
    private String headers(String refreshToken, String dedupe) {
        return "{\"refreshToken\":\"" + refreshToken + "\",\"userId\":\"42\",\"refreshTokenUrl\":\"" + url
                + "/token\",\"dedupe\":\"" + dedupe + "\"}";
    }

    private File file(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private static JSONObject response(String broadcast) throws Exception {
        // Broadcasts are recorded as the action, a space, then the response extra, so everything
        // after the first space is that extra's JSON.
        return new JSONObject(broadcast.substring(broadcast.indexOf(' ') + 1));
    }

    @Test
    public void queuedJobsAreUploadedThenDeletedAndReported() throws Exception {
        File scan = file("scan.jpg", "jpeg bytes"), voice = file("voice.png", "png bytes"), notes = file("notes", "text");
        // The ?v=1 suffix on image0 has to be stripped before the file is read and named, since
        // its bytes are expected under saved/scan.jpg.
        Host.queue(url + "/upload", headers("r-1", "job-1"), "{\"type\":\"report\",\"patientName\":\"Asha\","
                + "\"reportType\":\"LAB\",\"note\":\"fasting\",\"media\":\"" + notes + "\",\"image0\":\"" + scan + "?v=1\"}");
        Host.queue(url + "/upload", headers("r-1", "job-2"), "{\"type\":\"chat\",\"media\":\"" + voice + "\"}");
        List<String> broadcasts = Host.broadcasts();

        Host.upload();

        assertArrayEquals("jpeg bytes".getBytes(), Files.readAllBytes(new File(saved, "scan.jpg").toPath()));
        assertArrayEquals("png bytes".getBytes(), Files.readAllBytes(new File(saved, "voice.png").toPath()));
        assertArrayEquals("text".getBytes(), Files.readAllBytes(new File(saved, "notes").toPath()));
        assertTrue(backEnd.answers.get("job-1").contains("\"note\":\"fasting\""));
        assertEquals(new HashSet<>(Arrays.asList("job-1", "job-2")), backEnd.answers.keySet());
        assertFalse(scan.exists() || voice.exists() || notes.exists());
        assertNull(new DatabaseHandler(RuntimeEnvironment.getApplication()).get());

        // Each job gives can-go-back and then its success broadcast, so two jobs give four in that
        // order; both use the image prefix whatever the job's type.
        assertEquals(4, broadcasts.size());
        assertEquals("can-go-back null", broadcasts.get(0));
        assertEquals("can-go-back null", broadcasts.get(2));
        assertTrue(broadcasts.get(1).startsWith("image-uploaded-success "));
        assertTrue(broadcasts.get(3).startsWith("image-uploaded-success "));
        assertEquals(backEnd.answers.get("job-1"), response(broadcasts.get(1)).getString("response"));
        assertEquals("report", response(broadcasts.get(1)).getString("type"));
        assertEquals(backEnd.answers.get("job-2"), response(broadcasts.get(3)).getString("response"));
        assertEquals("chat", response(broadcasts.get(3)).getString("type"));
        assertTrue(Host.notifications().contains("Uploaded chat media: Completed"));
    }

    private static final String FAILED = "Uploading chat media: Upload failed. Don't worry, we will keep trying...";

    @Test
    public void failedJobsAreDroppedWithTheirFilesAndReported() throws Exception {
        File rejected = file("rejected.png", "png bytes"), large = file("large.png", "");
        try (RandomAccessFile sparse = new RandomAccessFile(large, "rw")) {
            // Sets the length to 64 × 1,048,576 + 524,288 = 67,633,152 bytes without writing data,
            // just over 64 MiB, and the test expects a sizeExceeded failure.
            sparse.setLength(64L * 1024 * 1024 + 512 * 1024);
        }
        Host.queue(url + "/upload", headers("r-1", "job-1"), "{\"type\":\"chat\",\"media\":\"" + large + "\"}");
        // An empty dedupe makes the back end answer 400, so this job is one that the back end
        // rejects.
        Host.queue(url + "/upload", headers("r-1", ""), "{\"type\":\"chat\",\"media\":\"" + rejected + "\"}");
        List<String> broadcasts = Host.broadcasts();

        Host.upload();

        // The oversized job fails before any can-go-back broadcast, while the rejected job gets
        // can-go-back first, as an attempted upload does.
        assertEquals("image-uploaded-failure", broadcasts.get(0).split(" ")[0]);
        assertEquals("sizeExceeded", response(broadcasts.get(0)).getString("error"));
        assertEquals(Arrays.asList("can-go-back", "image-uploaded-failure"),
                Arrays.asList(broadcasts.get(1).split(" ")[0], broadcasts.get(2).split(" ")[0]));
        assertFalse(large.exists() || rejected.exists());
        assertNull(new DatabaseHandler(RuntimeEnvironment.getApplication()).get());
        assertEquals(Arrays.asList(FAILED, FAILED), Host.notifications());
    }

    @Test
    public void unreadableRowsAreDroppedAndTheNextJobIsUploaded() throws Exception {
        File voice = file("voice.png", "png bytes");
        Host.queue(url + "/upload", headers("r-1", "job-1"), "not json");
        Host.queue(url + "/upload", headers("r-1", "job-2"), "{\"type\":\"chat\",\"media\":\"" + voice + "\"}");
        Host.queue(url + "/upload", headers("r-1", "job-3"), "{\"type\":\"report\"}");
        List<String> broadcasts = Host.broadcasts();

        Host.upload();

        // A row that is not JSON has no type, so its failure action has the empty prefix. The
        // report without media then fails under image after the chat job succeeds, and all three
        // rows end up deleted.
        assertTrue(broadcasts.get(0).startsWith("-uploaded-failure "));
        assertTrue(broadcasts.get(2).startsWith("image-uploaded-success "));
        assertEquals(backEnd.answers.get("job-2"), response(broadcasts.get(2)).getString("response"));
        assertTrue(broadcasts.get(3).startsWith("image-uploaded-failure "));
        assertNull(new DatabaseHandler(RuntimeEnvironment.getApplication()).get());
    }

    /**
     * Shared body of the tests whose pass stops early. It repoints url, which moves both the
     * upload URL and the token URL in the headers. It then queues one chat job and expects its
     * file kept, its row still at id 1 and nothing stored by the back end.
     */
    private void assertPassEndsAndJobIsKept(String tokenUrl, String refreshToken, String uploadPath) throws Exception {
        File voice = file("voice.png", "png bytes");
        url = tokenUrl;
        Host.queue(url + uploadPath, headers(refreshToken, "job-1"), "{\"type\":\"chat\",\"media\":\"" + voice + "\"}");

        Host.upload();

        assertTrue(voice.exists());
        assertEquals(1, (int) new DatabaseHandler(RuntimeEnvironment.getApplication()).get().getId());
        assertTrue(backEnd.answers.isEmpty());
    }

    @Test(timeout = 20000)
    public void refusedTokenEndsThePassAndKeepsTheJob() throws Exception {
        List<String> broadcasts = Host.broadcasts();

        assertPassEndsAndJobIsKept(url, "", "/upload");

        // A refused token gives no failure broadcast, only the can-go-back.
        assertEquals(Arrays.asList("can-go-back null"), broadcasts);
    }

    @Test(timeout = 20000)
    public void refusedUploadEndsThePassAndKeepsTheJobWhoseProgressAlertsOnce() throws Exception {
        List<String> broadcasts = Host.broadcasts();

        // Uploading to /token sends the multipart form to the token handler, which finds no
        // refreshToken in it and answers 401.
        assertPassEndsAndJobIsKept(url, "r-1", "/token");

        assertEquals(Arrays.asList("can-go-back null"), broadcasts);
        Notification progress = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Uploading chat media", progress.extras.getString(Notification.EXTRA_TITLE));
        // Progress reuses notification id 1 with only-alert-once set, so repeated progress updates
        // do not alert again.
        assertTrue((progress.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    }

    @Test
    public void unreachableBackEndEndsThePassAndKeepsTheJob() throws Exception {
        List<String> broadcasts = Host.broadcasts();
        int closedPort;
        // The port is bound and then closed, so nothing listens on it and connections to it are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        assertPassEndsAndJobIsKept("http://localhost:" + closedPort, "r-1", "/upload");

        // Unlike a refused token or upload, an unreachable back end broadcasts a failure and shows
        // the failure notification, yet the job is still kept.
        assertEquals("image-uploaded-failure", broadcasts.get(1).split(" ")[0]);
        assertEquals(Arrays.asList(FAILED), Host.notifications());
    }
}
