/*
 * Downloads remote files to local paths on background AsyncTasks and keeps at most one task per
 * source checksum in a slot array. Download checks the cache, the connection status fixed at
 * construction and the queue. It then builds a Downloader keyed by the checksum of the source URL,
 * stores it in a free slot and starts it. When a task finishes or is cancelled, a callback clears
 * its slot by that checksum, and StopDownloading cancels every task still held. Bytes read are
 * reported to an optional ProgressIndicator.
 */
package pl.sylafen.satview;

import android.os.AsyncTask;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    private SatViewApp app;
    private ProgressIndicator pi;
    /**
     * A null entry is a free slot, and downloadsNum counts the non-null entries.
     */
    private Downloader[] buff;
    private int downloadsNum;
    private boolean connection;
    /**
     * Set from the first successful enqueue until the count drops back to zero; StopDownloading
     * cancels jobs only while it is set.
     */
    private boolean isDownloading;
    private boolean stopDownloading;
    private static final String LOG_TAG = "FILE_DOWNLOADER";

    public FileDownloader(SatViewApp app, ProgressIndicator pi) {
        this.app = app;
        this.pi = pi;
        buff = new Downloader[32 * 2];
        downloadsNum = 0;
        isDownloading = false;
        stopDownloading = false;
        // The status is sampled once, so only WiFi or permitted mobile data enable downloads for
        // this instance's whole life; mobile data with the 3G preference off counts as no
        // connection.
        int cs = ConnectionManager.getInternetConnectionStatus(app);
        connection = (cs == ConnectionManager.SATVIEW_CONNECTION_3G ||
                            cs == ConnectionManager.SATVIEW_CONNECTION_WIFI);
    }

    private boolean resizeBuff(int newSize) {
        app.log(String.format("{FD}> resizeBuff(%d)", newSize));
        if ((buff != null) && (newSize > 0)) {
            Downloader newBuff[] = new Downloader[newSize];
            System.arraycopy(buff, 0, newBuff, 0, buff.length);
            buff = newBuff;
        }
        return true;
    }

    /**
     * Duplicates are found by the checksum of the source URL, not the URL text, so two URLs with
     * equal checksums count as the same file.
     */
    private boolean isFileInQueue(String src) {
        if (buff == null) return false;
        long crc = ImageSets.GetChecksum(src);
        for (int i = 0; i < buff.length; i++) {
            if (buff[i] != null) {
                if (buff[i].crc == crc) return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the slot now holding the task, or -1 when nothing was stored.
     */
    private int addFileToQueue(Downloader file) {
        if (buff == null) {
            app.log("{FD}> addFileToQueue(" + Long.toHexString(file.crc).toUpperCase() + ") [FAILED: BUFFER_NOT_INITIALIZED]");
            return -1;
        }
        if (downloadsNum == buff.length) {
            if (!resizeBuff((int)Math.floor(buff.length * 1.5))) {
                app.log("{FD}> addFileToQueue(" + Long.toHexString(file.crc).toUpperCase() + ") [FAILED: CANT_RESIZE_BUFFER]");
            }
            return -1;
        }
        // Only the first 32 slots are searched and the lowest free one is taken; with slots 0 and
        // 1 busy and 2 free, the task goes to index 2.
        for (int i = 0; i < 32; i++) {
            if (buff[i] == null) {
                buff[i] = file;
                downloadsNum++;
                isDownloading =true;
                app.log("{FD}> addFileToQueue(" + Long.toHexString(file.crc).toUpperCase() + ")      [SUCCESS]");
                return i;
            }
        }
        app.log("{FD}> addFileToQueue(" + Long.toHexString(file.crc).toUpperCase() + ")      [FAILED]");
        return -1;
    }

    /**
     * Clears the first slot carrying this checksum; a second call with the same checksum finds
     * nothing, returns false and leaves the count alone.
     */
    private boolean removeFileFromQueue(long checksum) {
        if (buff == null) {
            app.log("{FD}> removeFileFromQueue(" + Long.toHexString(checksum).toUpperCase() + ") [BUFFER NOT INITIALIZED]");
            return false;
        }
        for (int i = 0; i < buff.length; i++) {
            if (buff[i] != null) {
                if (buff[i].crc == checksum) {
                    buff[i] = null;
                    downloadsNum--;
                    if (downloadsNum == 0) {
                        isDownloading = false;
                    }
                    app.log("{FD}> removeFileFromQueue(" + Long.toHexString(checksum).toUpperCase() + ") [SUCCESS]");
                    return true;
                }
            }
        }
        app.log("{FD}> removeFileFromQueue(" + Long.toHexString(checksum).toUpperCase() + ") [FAILED]");
        return false;
    }

    /**
     * This only requests cancellation with interruption; each slot is freed later, when that
     * task's onCancelled runs.
     */
    private boolean stopAllJobs() {
        if (buff == null) return true;
        for (int i = 0; i < buff.length; i++) {
            if (buff[i] != null) {
                buff[i].cancel(true);
            }
        }
        return true;
    }

    /**
     * Returns true only when a new task was queued and started; false means the file is cached,
     * the connection is unusable, the source is already queued, no slot was stored, or starting
     * threw.
     */
    public boolean Download(final String src, String dst) {
        final long crc = ImageSets.GetChecksum(src);

        // check if file already exists
        if (app.cache.checkFileExists(src)) return false;
        // check if internet connection exists and it should be downloaded
        if (!connection) return false;
        // check if file is not in download queue
        if (isFileInQueue(src)) return false;

        app.log("{FD}> Download(" + Long.toHexString(crc).toUpperCase() + ")");

        Downloader fileDownloader;

        // generate downloader object
        fileDownloader = new Downloader(src, dst.replace("%CRC%", Long.toHexString(crc).toUpperCase()), crc,
            null,
            new Runnable() {
                @Override
                public void run() {
                    // Runs from onPostExecute or onCancelled, so the slot is released however the
                    // task ends.
                    removeFileFromQueue(crc);
                }
            }
        );

        int buffIndex = addFileToQueue(fileDownloader);
        if (buffIndex < 0) {
            app.log("{FD}> executing: [FAILED: Cant execute <index = -1; Out Of Array> ]");
            return false;
        }
        try {
            // The thread pool executor lets several queued files download in parallel, where plain
            // execute runs tasks one after another on newer releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                buff[buffIndex].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                app.log("{FD}> executing: [SUCCESS] [" + Long.toHexString(crc).toUpperCase() + "] [>=ICS]");
            } else {
                buff[buffIndex].execute("");
                app.log("{FD}> executing: [SUCCESS] [" + Long.toHexString(crc).toUpperCase() + "] [<ICS]");
            }
        } catch (Exception e) {
            app.log(String.format("{FD}> executing: [FAILED] [" + Long.toHexString(crc).toUpperCase() + "] [ %s ]", e.getMessage()));
            return false;
        }
        return true;
    }

    public boolean StopDownloading() {
        if (isDownloading) {
            return stopAllJobs();
        } else {
            return false;
        }
    }

    /**
     * The whole response body is buffered in memory, written to dst plus .tmp and renamed to dst.
     * The result is an error text for non-200 replies and null otherwise, and onPostExecute does
     * not read it.
     */
    class Downloader extends AsyncTask<String, Integer, String> {
        private String src;
        private String dst;
        public long crc;
        private Runnable onPreDownload;
        private Runnable onPostDownload;

        public Downloader(String src, String dst, long crc, Runnable onPreDownloadCallback, Runnable onPostDownloadCallback) {
            this.src = src;
            this.dst = dst;
            this.crc = crc;
            onPreDownload = onPreDownloadCallback;
            onPostDownload = onPostDownloadCallback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (onPreDownload != null) {
                onPreDownload.run();
            }
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            HttpURLConnection connection = null;
            ByteArrayOutputStream baos = null;
            try {
                URL url = new URL(src);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    app.log("{FD}>{Downloader}> [" + Long.toHexString(ImageSets.GetChecksum(src)).toUpperCase() + "] Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    // On a non-200 reply nothing is written, so an existing file at dst is left as
                    // it was.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                input = connection.getInputStream();
                baos = new ByteArrayOutputStream();
                byte data[] = new byte[4096];
                int count;
                // Reads 4096-byte chunks; after each chunk a closed app or cancelled task drops
                // the partial data with no file written. Progress is the chunk's byte count,
                // published only when a Content-Length was sent.
                while ((count = input.read(data)) != -1) {
                    // stop when the app closes, downloading is stopped or the task is cancelled
                    if (app.close || stopDownloading || this.isCancelled()) {
                        input.close();
                        return null;
                    }
                    // publishing the progress....
                    if (fileLength > 0) {
                        // only if total length is known
                        publishProgress(count);
                    }
                    baos.write(data, 0, count);
                }
                input.close();
                connection.disconnect();

                // write data to temp file..
                File out = new File(dst + ".tmp");
                // Writing a temp file and renaming keeps dst from ever holding a half-written
                // file. A failed write deletes the temp file, so the rename then fails too.
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(out);
                    // The buffer is written in one call; a 10000-byte body read as chunks of 4096,
                    // 4096 and 1808 bytes is written here at once.
                    baos.writeTo(fos);
                } catch (Exception e) {
                    app.log(String.format("{FD}> doInBackground(" + dst + ") [FAILED 1: %s; %s] ", e.getMessage(), e.toString()));
                    out.delete();
                } finally {
                    // The buffer is closed and the stream flushed and closed before the rename, so
                    // the renamed file holds every written byte.
                    try {
                        baos.close();
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                        // rename file..
                        if (out.renameTo(new File(dst))) {
                            app.log("{FD}> renaming() [SUCCESS] ");
                        } else {
                            app.log("{FD}> renaming() [FAILED] ");
                        }
                    } catch (Exception e) {
                        app.log(String.format("{FD}> doInBackground(" + dst + ") [FAILED 2: %s] ", e.getMessage()));
                    }
                }
            } catch (Exception e) {
                app.log(String.format("{FD}>{Downloader}> [" + Long.toHexString(ImageSets.GetChecksum(src)).toUpperCase() + " : %s]", e.getMessage()));
                return null;
            } finally {
                // Disconnects on every path, including the early returns for HTTP errors and
                // cancellation.
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (pi != null) {
                // Adds the chunk's byte count to the indicator's running total, on the main
                // thread.
                pi.IncreaseDownloadedData(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (onPostDownload != null) {
                onPostDownload.run();
            }
        }

        /**
         * A cancelled task frees its slot here, as one that ran to the end does above.
         */
        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }
    }
}
