/*
 * Receives upload progress as bytes written so far and the total body length.
 */
package com.jalrerex.plugin.upload;

public interface ProgressListener {
    void onRequestProgress(long bytesWritten, long contentLength);
}
