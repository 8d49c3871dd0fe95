/*
 * Uploads queued jobs from the database to a server, one at a time, on the IntentService worker
 * thread. onHandleIntent pulls jobs through DatabaseHandler.get(). doUpload then exchanges a
 * refresh token for an access token and posts the job's fields and files as a multipart form. Its
 * result decides whether the job and its files are deleted and which local broadcast goes out.
 * Fields type, fileType, payload, responseBody, builder and notificationManager carry state from
 * doUpload into sendBroadcast and the notification methods, so these must run for the same job in
 * that order.
 */
package com.jalrerex.plugin.upload;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;
import com.jalrerex.doctor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePollingService extends IntentService {

    /**
     * Result codes of doUpload. A result of 0 keeps the job queued; doUpload returns it when the
     * token request fails or the upload gets an unhandled status.
     */
    private final long UPLOADSUCCESS = 1;
    private final long NETWORKERROR = -1;
    private final long SIZEEXCEEDED = -2;

    /**
     * doUpload sets these for each file: fileMimeType from the file's extension, and fileType as
     * the part before the slash, e.g. "image" from "image/jpeg". type is the job's type key. They
     * start empty and keep an earlier job's values when a later job fails before doUpload sets
     * them.
     */
    private  String fileMimeType = new String();
    private  String fileType = new String();
    private  String type = new String();
    private final String TAG  = ImagePollingService.class.getSimpleName();


    /**
     * Body of the last successful upload response, which the success broadcast sends.
     */
    private String responseBody = null;
    Context context = null;

    /**
     * builder is the current job's notification, which upload progress also updates.
     * notificationManager is assigned in getNotificationBuilder and read by the notify and cancel
     * calls.
     */
    NotificationCompat.Builder builder = null;
    NotificationManager notificationManager = null;
    PayloadModel payload = null;
    Call currentCall = null;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final DatabaseHandler handler;



    /**
     * The helper only stores the context here. The database opens on the first handler call in
     * onHandleIntent.
     */
    public ImagePollingService() {
        super("ImagePollingService");
        handler = new DatabaseHandler(this);
    }

    private void deleteImages(PayloadModel payload){
        Iterator<String> iterator = payload.getPayload().keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            if (!(key.matches("image.*") || key.matches("media")))
                continue;
            try {

                Uri uri = Uri.parse(payload.getPayload().getString(key).split("\\?")[0]);
                File file = new File(uri.getPath());
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        handler.delete(payload.getId());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the helper once the worker has handled every queued intent and the service is
        // torn down.
        if (handler != null) {
            Log.i(TAG, "Closing db connection!");
            handler.close();
        }
        Log.i(TAG, "Destroy intent service and closing db connections");
    }


    /**
     * Runs on the worker thread, and started intents queue behind each other, so only one loop
     * runs at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
            Log.i(TAG, "I have started service");
            context = getApplicationContext();

            // i is the loop flag. Any catch or result that sets it to 0 ends this pass and leaves
            // the remaining jobs for the next start.
            int i = 1;
            payload = null;

            // Keeps processing queued jobs; connection-type failures and a result of 0 stop the loop
            while (i != 0)
                try {
                     // Each pass takes one row. The loop ends when the table is empty or after a
                     // connection-type failure or a result of 0.
                     payload = null;
                     payload = handler.get();

                     if(payload == null) {
                         Log.i(TAG, "payload is null");
                     }

                     if(payload == null)
                         break;

                    // doUpload also sets type, fileType and responseBody, which sendBroadcast
                    // reads next.
                    long status = doUpload(payload);

                    // On 0 nothing is deleted and nothing is broadcast: the job stays queued and
                    // the pass ends.
                    if (status > 0 || status == NETWORKERROR || status == SIZEEXCEEDED) {
                        // The row is deleted before the broadcast, but the payload object stays in
                        // memory for the notification code. Example: status -1 from an HTTP 400 or
                        // 500 removes the job and broadcasts failure with no error text.
                        deleteImages(payload);

                        if(status == SIZEEXCEEDED)
                            sendBroadcast(false, "sizeExceeded");
                        else
                            sendBroadcast(status > 0, null);

                    } else
                        i = 0;
                } catch (JSONException e) {
                    // Malformed job JSON or an unreadable file drops the job and its files, and
                    // the loop moves on to the next job. A row that get() can't map has no payload.
                    if (payload == null)
                        handler.deleteNext();
                    else
                        deleteImages(payload);
                    Crashlytics.logException(e);
                    sendBroadcast(false, e.getMessage());
                } catch (FileNotFoundException e){
                    deleteImages(payload);
                    Crashlytics.logException(e);
                    sendBroadcast(false, e.getMessage());
                } catch (ConnectException e) {
                    Crashlytics.logException(e);
                    sendBroadcast(false, e.getMessage());
                    i = 0;
                } catch (SocketTimeoutException e) {
                    if(!type.equals("prescription"))
                        deleteImages(payload);

                    Crashlytics.logException(e);
                    sendBroadcast(false, e.getMessage());
                    i = 0;
                } catch (UnknownHostException e) {
                    Crashlytics.logException(e);
                    sendBroadcast(false, e.getMessage());
                    i = 0;
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    sendBroadcast(false, e.getMessage());
                    i = 0;
                } catch (SQLiteException e) {
                    Crashlytics.logException(e);
                    sendBroadcast(false, e.getMessage());
                    i = 0;
                } catch (Exception e) {
                    deleteImages(payload);
                    Crashlytics.logException(e);
                    sendBroadcast(false, e.getMessage());
                    i = 0;
                }
    }

    /**
     * Each file's delete result is only logged, and a failed delete does not stop the rest.
     */
    private void deleteTempFiles(List<File> fl){
        for (File f: fl){
            boolean isDeleted = f.delete();
            Log.i(TAG, "Is file deleted " + isDeleted);
        }
    }

    /**
     * Replaces the job's notification with a red one that has no progress bar, under the job id.
     * Prescription jobs name the patient in the title; others name the type, e.g. type chat gives
     * "Uploading chat media".
     */
    public void uploadFailsUpdateNotification(PayloadModel payload) throws JSONException {
        String contentTitle;
        if(payload.getPayload().get("type").equals("prescription")){
            contentTitle = "Uploading record for " + payload.getPatientName();
        }else {
            contentTitle = "Uploading " + payload.getPayload().get("type") + " media";
        }
        builder = getNotificationBuilder(contentTitle, "Upload failed. Don't worry, we will keep trying...", R.color.red, false);
        notificationManager.cancel(payload.getId());
        notificationManager.notify(payload.getId(), builder.build());
    }

    /**
     * notificationManager is read here before getNotificationBuilder reassigns it. It is already
     * set, because success is only reported after doUpload called FileUploadNotification.
     */
    public void updateCompletedUploadNotification(PayloadModel payload) throws JSONException {

        String contentTitle;
        if(payload.getPayload().get("type").equals("prescription")){
            contentTitle = "Uploaded record for " + payload.getPatientName();
        }else {
            contentTitle = "Uploaded " + payload.getPayload().get("type") + " media";
        }

        notificationManager.cancel(payload.getId());
        builder = getNotificationBuilder(contentTitle, "Completed", R.color.blue, false);
        notificationManager.notify(payload.getId(), builder.build());
    }


    /**
     * Called from the progress listener. Does nothing while builder is null, which covers the
     * token request. Below 100 the text shows the percentage, e.g. 50 gives "50%". At 100 only the
     * bar moves, and the text keeps its last value.
     */
    public void updateNotification(int progress, PayloadModel payload) {

        if(builder != null) {
            builder.setProgress(100, progress, false).setColor(ContextCompat.getColor(context, R.color.blue));
            if(progress < 100)
                builder.setContentText(progress + "%");

            notificationManager.notify(payload.getId(), builder.build());
        }
    }

    /**
     * Starts the job's notification with a 0 to 100 bar and the text "0". The builder it sets is
     * the one updateNotification advances.
     */
    public void FileUploadNotification(PayloadModel payload) throws JSONException {

        String contentTitle;
        if(payload.getPayload().get("type").equals("prescription")){
            contentTitle = "Uploading record for " + payload.getPatientName();
        }else {
            contentTitle = "Uploading " + payload.getPayload().get("type") + " media";
        }
        builder = getNotificationBuilder(contentTitle, "0", R.color.blue, true);
        notificationManager.notify(payload.getId(), builder.build());

    }

    /**
     * On API 26 and above the channel "ID" is created on every call. DEFAULT_ALL turns on sound,
     * vibration and lights.
     */
    private NotificationCompat.Builder getNotificationBuilder(String title, String message, int color, Boolean hasProgress){
        // Sets the shared notificationManager as a side effect, and the notify and cancel calls
        // elsewhere rely on it.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Name";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("ID", name, importance);
            notificationManager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(context, mChannel.getId());

        } else {
            builder = new NotificationCompat.Builder(context);
        }

        builder.setSmallIcon(R.mipmap.notification_icon)
                .setColor(ContextCompat.getColor(context, color))
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // With a progress bar, setOnlyAlertOnce stops the sound and vibration from DEFAULT_ALL
        // from repeating on each progress update.
        if(hasProgress){
            builder.setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, false);
        } else {
            builder.setAutoCancel(false);
        }

        return builder;
    }


    /**
     * Returns UPLOADSUCCESS, NETWORKERROR for HTTP 400 or 500, SIZEEXCEEDED, or 0 when the token
     * request fails or the upload gets any other non-success status. JSON errors in the job and
     * I/O errors from either request are thrown to onHandleIntent.
     */
    private long doUpload(final PayloadModel payload) throws JSONException, IOException {
        Log.d(TAG, "ME COMING HERE do upload");
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength) {

                System.out.println(bytesWritten);
                if (contentLength != -1) {
                    // Integer percent of the request body written, e.g. 300 of 1200 bytes gives
                    // 25. contentLength is -1 when the length is unknown, and then no update is
                    // made.
                    int progress = (int) ((bytesWritten * 100) / contentLength);
                    updateNotification(progress, payload);
                }
            }
        };
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    Request request = chain.request();
                    if (request.body() == null) {
                        return chain.proceed(request);
                    }
                    Request progressRequest = request.newBuilder()
                            .method(request.method(), new CountingRequestBody(request.body(), progressListener))
                            .build();
                    return chain.proceed(progressRequest);
                }).build();

        MultipartBody.Builder body = new MultipartBody.Builder();
        Iterator<String> iterator = payload.getPayload().keys();

        List<File> filesToDelete = new ArrayList<File>();

        // getString throws JSONException when the job has no type. type is set before any file or
        // network work, so the catch blocks see this job's type.
        type = payload.getPayload().getString("type");

        while(iterator.hasNext()) {
            String key = iterator.next();
            // Keys other than image.* and media are sent as text fields, the type key included.
            // File keys become file parts named by their local path.
            if (!(key.matches("image.*") || key.matches("media"))) {
                body.addFormDataPart(key, payload.getPayload().getString(key));
                continue;
            }

            try {

                Uri uri = Uri.parse(payload.getPayload().getString(key).split("\\?")[0]);
                File file = new File(uri.getPath());
                // Size in MiB; a file over 64 MiB ends the whole job with SIZEEXCEEDED.
                float size = file.length() / (1024f * 1024);
                // The MIME type is worked out before the size check, so a SIZEEXCEEDED broadcast
                // is named after the oversized file's kind. A file that does not exist has length
                // 0 and passes the check.
                fileMimeType = getMimeType(payload.getPayload().getString(key));
                fileType = fileMimeType.split("\\/")[0];

                // Example: 70,000,000 bytes is about 66.8 MiB, so the job returns before any
                // request is made.
                if (size > 64) {
                    return SIZEEXCEEDED;
                }

                filesToDelete.add(file);
                body.addFormDataPart(
                        key,
                        uri.getPath(),
                        RequestBody.create(MediaType.parse(fileMimeType), file));
            }catch (Exception e){
                // Any other error on a file part is logged and the file is left out, and the
                // upload goes on without it.
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        // Sent synchronously once the form is built and before any request, so local receivers run
        // before the network work starts.
        Intent dataPassed = new Intent("can-go-back");
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(dataPassed);

        Map<String, String> headersToPass = new HashMap<>();
        String refreshTokenUrl = null;

        Iterator<String> headerIterator = payload.getHeaders().keys();
        // refreshToken and userId go into the token request's JSON body, and refreshTokenUrl
        // becomes its address. dedupe is read later, and other keys are ignored here.
        // refreshTokenUrl stays null when the key is absent.
        while(headerIterator.hasNext()) {
            String key = headerIterator.next();
            if (key.equals("refreshToken") || key.equals("userId")) {
                headersToPass.put(key, payload.getHeaders().getString(key));
            } else if(key.equals("refreshTokenUrl")){
                refreshTokenUrl = payload.getHeaders().getString(key);
            }
        }

        JSONObject headersToPassJSON = new JSONObject(headersToPass);

        // Exchange the refresh token for an access token before uploading. Its request shows no
        // progress: the last job's builder is dropped, and this job's is made after it.
        builder = null;
        Response response = client.newCall(new Request.Builder()
                .url(refreshTokenUrl)
                .post(RequestBody.create(JSON, headersToPassJSON.toString()))
                .build()).execute();

        // On success the body must be JSON with an accessToken key, or JSONException is thrown.
        if (response.isSuccessful()) {
            JSONObject tokenJSON = new JSONObject(response.body().string());
            String accessToken = tokenJSON.getString("accessToken");

            RequestBody formBody = body.setType(MultipartBody.FORM).build();

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + accessToken);
            headers.put("dedupe", payload.getHeaders().getString("dedupe"));


            // headers() replaces all request headers, so the upload carries only Authorization and
            // dedupe. getString above throws JSONException when dedupe is missing.
            Headers headerWithAuthorization = Headers.of(headers);


            currentCall = client.newCall(new Request.Builder()
                    .url(payload.getUrl())
                    .post(formBody)
                    .headers(headerWithAuthorization)
                    .tag(payload.getId())
                    .build());

            try{
                // A failure to build the notification is logged and does not stop the upload.
                FileUploadNotification(payload);
            } catch (JSONException e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            Response uploadResponse = currentCall.execute();
            if (uploadResponse.isSuccessful()) {

                // Prescription jobs delete their sent files here as well. For every type,
                // deleteImages in onHandleIntent then removes the listed files together with the
                // row.
                if (type.compareTo("prescription") == 0)
                    deleteTempFiles(filesToDelete);

                responseBody = uploadResponse.body().string();
                return UPLOADSUCCESS;
            } else if (uploadResponse.code() == 500 || uploadResponse.code() == 400) {
                // Only 400 and 500 count as NETWORKERROR, which drops the job. Other codes, such
                // as 401 or 503, fall through to return 0, and the job stays queued.
                uploadResponse.close();
                return NETWORKERROR;
            }
            uploadResponse.close();
        }

        // Reached when the token request failed or the upload got another status. Returning 0 ends
        // the pass with no broadcast.
        response.close();
        return 0;
    }

    /**
     * Works from the last dot. For example, "a/photo.jpg?x=1" becomes ".jpg?x=1" and then "jpg". A
     * URL with no dot or an unknown extension gets "application/octet-stream".
     */
    public static String getMimeType(String fileUrl){
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUrl.substring(Math.max(fileUrl.lastIndexOf("."), 0)));
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * The action comes from fileType: prescription jobs use "prescription", and other jobs use the
     * kind of the last file doUpload saw. For example, an image/jpeg job sends
     * "image-uploaded-success" or "image-uploaded-failure". The "response" extra holds JSON with
     * type plus the response body on success or the error text on failure. sendBroadcastSync runs
     * the receivers before it returns.
     */
    private void sendBroadcast(Boolean isUploadSuccess, String errorMessage) {

        if(type.compareTo("prescription") == 0)
            fileType = type;
        Bundle bundle = new Bundle();

        if(isUploadSuccess) {
            try {
                updateCompletedUploadNotification(payload);
            }catch (JSONException e){
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            Intent intent = new Intent(fileType + "-uploaded-success");

            Map<String, String> message = new HashMap<>();
            // responseBody belongs to this job; doUpload set it just before returning success.
            message.put("response", responseBody);
            message.put("type", type);
            JSONObject json = new JSONObject(message);
            bundle.putString("response", json.toString());
            intent.putExtras(bundle);

            LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
        } else {
            try{
                // Errors in the notification are logged, including a null payload when get() could
                // not map the row, and the broadcast still goes out.
                uploadFailsUpdateNotification(payload);
            }catch(Exception e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            Intent intent = new Intent(fileType + "-uploaded-failure");

            Map<String, String> message = new HashMap<>();
            message.put("type", type);

            // When errorMessage is null, as for an HTTP 400 or 500 result, only type is sent.
            if(errorMessage != null){
                message.put("error", errorMessage);
            }

            JSONObject json = new JSONObject(message);
            bundle.putString("response", json.toString());
            intent.putExtras(bundle);

            LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
        }
    }

}
