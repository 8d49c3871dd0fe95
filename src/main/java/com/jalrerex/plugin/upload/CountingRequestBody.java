/*
 * Wraps an OkHttp request body so that writing it reports progress. writeTo reads the total length
 * once, then sends the delegate's bytes through a forwarding sink that adds up each write and
 * passes the running count and that total to the listener.
 */
package com.jalrerex.plugin.upload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Writes the wrapped body and tells the listener how many bytes went out so far, against the
 * wrapped body's contentLength (-1 when unknown).
 */
public class CountingRequestBody extends RequestBody {
    private final RequestBody delegate;
    private final ProgressListener listener;

    public CountingRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing, so every callback gets the same total, such as 1000, while the
        // count climbs toward it.
        final long contentLength = contentLength();
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            private long bytesWritten = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // The count grows only after the forwarded write returns, so bytes from a write
                // that throws are never reported as sent.
                super.write(source, byteCount);
                bytesWritten += byteCount;
                listener.onRequestProgress(bytesWritten, contentLength);
            }
        });
        delegate.writeTo(countingSink);
        // Without this flush, bytes still held in the Okio buffer would reach neither the real
        // sink nor the listener before writeTo returns.
        countingSink.flush();
    }
}
