package standin;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the system download service, which Robolectric does not perform: each enqueued
 * request's URL is fetched on its own thread into its destination file, its status and bytes are
 * kept for query, and DOWNLOAD_COMPLETE is broadcast with its id on the main looper. A body shorter
 * than its Content-Length fails with a data error; remove() cancels the fetch and deletes its file.
 */
@Implements(DownloadManager.class)
public class ShadowFetchingDownloadManager extends ShadowDownloadManager {
    static class Download {
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long bytes;
        volatile long total = -1;
        volatile HttpURLConnection connection;
        final String localUri;
        final File file;

        Download(String localUri, File file) {
            this.localUri = localUri;
            this.file = file;
        }
    }

    private static final AtomicLong nextId = new AtomicLong();
    private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = nextId.getAndIncrement();
        // mUri and mDestinationUri are read directly. A request with no destination set gives a
        // NullPointerException here, whereas Android downloads it into its own cache.
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
        Download download = new Download(destination.toString(), new File(destination.getPath()));
        downloads.put(id, download);
        new Thread(() -> fetch(id, download, uri.toString()), "download-" + id).start();
        return id;
    }

    private static void fetch(long id, Download download, String url) {
        download.status = DownloadManager.STATUS_RUNNING;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            download.connection = connection;
            int code = connection.getResponseCode();
            if (code != 200) {
                download.reason = code;
                download.status = DownloadManager.STATUS_FAILED;
            } else {
                download.total = connection.getContentLengthLong();
                OutputStream out;
                synchronized (download) {
                    if (!downloads.containsKey(id))
                        throw new IOException("removed");
                    out = new FileOutputStream(download.file);
                }
                try (InputStream in = connection.getInputStream(); OutputStream file = out) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        synchronized (download) { // a removed download writes no more
                            if (!downloads.containsKey(id))
                                throw new IOException("removed");
                            file.write(buf, 0, n);
                        }
                        download.bytes += n;
                    }
                }
                if (download.total >= 0 && download.bytes != download.total)
                    throw new IOException("body ended after " + download.bytes + " of " + download.total + " bytes");
                download.status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (IOException e) {
            download.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
            download.status = DownloadManager.STATUS_FAILED;
        }
        if (!downloads.containsKey(id))
            return; // removed meanwhile: remove() deleted its file
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(done));
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download download = downloads.get(id);
            if (download == null)
                continue;
            removed++;
            synchronized (download) {
                downloads.remove(id);
                download.file.delete();
            }
            if (download.connection != null)
                download.connection.disconnect();
        }
        return removed;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only the ids of the query are applied. A status filter set with setFilterByStatus is
        // ignored here, whereas Android returns only the rows that match it.
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        // The cursor has only these six columns. Android's cursor also has columns such as
        // COLUMN_URI, COLUMN_TITLE and COLUMN_MEDIA_TYPE, so asking for those with
        // getColumnIndexOrThrow throws here.
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI});
        for (Map.Entry<Long, Download> e : downloads.entrySet()) {
            if (ids != null && !contains(ids, e.getKey()))
                continue;
            Download d = e.getValue();
            cursor.addRow(new Object[]{e.getKey(), d.status, d.reason, d.bytes, d.total, d.localUri});
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long i : ids)
            if (i == id) return true;
        return false;
    }
}
