/*
 * Builds bitmap frames for string keys in the background. Create puts a key into a fixed-size slot
 * queue, and while the queue is non-empty a Timer task scans it every 250 ms. For each idle key it
 * checks that every image of the set is cached, asks FileDownloader for the missing ones, and once
 * all are present builds the bitmap, hands it to FrameHolder and removes the key. Emptying the
 * queue cancels the task, stops the downloader and clears the app's updating flag.
 */
package pl.sylafen.satview;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import pl.sylafen.satview.objects.ImagesResolution;

public class FrameCreator {
    private SatViewApp app;
    private QueueItem[] queue;
    private int MAX_QUEUE_SIZE = 1024;
    private int items;
    private ImageSets is;
    private FrameHolder fh;
    private FileDownloader fd;
    private String LOG_TAG = "FRAME_CREATOR";
    private Timer timer;
    private TimerTask ttask;

    public FrameCreator(SatViewApp app, ImageSets is, FrameHolder fh, FileDownloader fd) {
        this.app = app;
        queue = null;
        items = 0;
        // Without a FrameHolder the constructor stops here with queue and timer null, so Create
        // always returns false.
        if (fh == null) return;
        SetQueue(fh.GetFrameCount());
        SetImageSet(is);
        SetFrameHolder(fh);
        SetFileDownloader(fd);
        ttask = null;
        timer = new Timer();
    }

    public void Destroy() {
        stopQueue();
        if (timer != null) timer.cancel();
    }

    /**
     * Sizes outside 1..1024 are rejected; on success any keys queued before are dropped and the
     * count restarts at zero.
     */
    public boolean SetQueue(int size) {
        if ((size < 1) || (size > MAX_QUEUE_SIZE)) return false;
        try {
            queue = new QueueItem[size];
            items = 0;
        } catch (Exception e) {
            app.log(String.format("{FC}> SetQueue(%d) [FAILED: %s]", size, e));
            return false;
        }
        app.log(String.format("{FC}> SetQueue(%d) [SUCCESS]", size));
        return true;
    }

    /**
     * Null arguments are ignored here and in the two setters below, so the previous collaborator
     * is kept.
     */
    public void SetImageSet(ImageSets is) {
        if (is != null) {
            this.is = is;
        }
    }

    public void SetFrameHolder(FrameHolder fh) {
        if (fh != null) {
            this.fh = fh;
        }
    }

    public void SetFileDownloader(FileDownloader fd) {
        if (fd != null) {
            this.fd = fd;
        }
    }


    private boolean isInQueue(String val) {
        if (items == 0) return false;
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] != null) {
                if (queue[i].val.compareTo(val) == 0) {
                    app.log (String.format("{FC}> isInQueue(%s) [TRUE:  q=%d]", val, items));
                    return true;
                }
            }
        }
        app.log(String.format("{FC}> isInQueue(%s) [FALSE: q=%d]", val, items));
        return false;
    }

    /**
     * Returns true when the key is queued now or already was. Only the step from zero to one item
     * starts the timer.
     */
    public synchronized boolean Create(String val) {
        int i;

        if (queue == null) return false;
        if (queue.length < 1) return false;

        // check if is already in queue
        if (isInQueue(val)) return true;

        // put it into the first free slot of the queue
        for (i = 0; i < queue.length; i++) {
            if (queue[i] == null) {
                queue[i] = new QueueItem();
                queue[i].val = val;
                queue[i].state = false; // inactive
                app.log(String.format("{FC}> Create(%s)    [TRUE:  q=%d]", val, items));
                if (++items == 1) startQueue();
                return true;
            }
        }
        app.log(String.format("{FC}> Create(%s) [FALSE: NO_PLACE_IN_QUEUE(q=%d, s=%d)]", val, items, queue.length));
        return false;
    }

    /**
     * Marks matching keys active so processQueue skips them; keys not exactly 12 characters long
     * are ignored.
     */
    private void SetBusy(String val) {
        if (items == 0) return;
        if (val == null) return;
        if (val.length() != 12) return;
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] != null) {
                if (queue[i].val.compareTo(val) == 0) {
                    queue[i].state = true; // active
                    app.log (String.format("{FC}> SetBusy(%s) [q=%d; i=%d]", val, items, i));
                }
            }
        }
    }

    /**
     * An empty queue reports true, while null or a key not exactly 12 characters long reports
     * false; removing the last key stops the queue.
     */
    public synchronized boolean Delete(String val) {
        if (items == 0) return true;
        if (val == null) return false;
        if (val.length() != 12) return false;
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] != null) {
                if (queue[i].val.compareTo(val) == 0) {
                    queue[i] = null;
                    app.log(String.format("{FC}> Delete(%s) [TRUE:  q=%d]", val, items));
                    if (--items == 0) stopQueue();
                    return true;
                }
            }
        }
        app.log(String.format("{FC}> Delete(%s) [FALSE: q=%d]", val, items));
        return false;
    }

    private void startQueue() {
        app.log("{FC}> startQueue() --------------------------------");
        // A new TimerTask is made on each start, because a cancelled TimerTask cannot be scheduled
        // again, while the same Timer is reused.
        ttask = new TimerTask() {
            @Override
            public void run() {
                processQueue(); // every 250 millis checks state
            }
        };
        if (timer != null) {
            // Runs at once and then every 250 ms on the Timer's own thread, not the main thread.
            timer.schedule(ttask, 0, 250);
        }
    }

    private void stopQueue() {
        app.log("{FC}> StopQueue() --------------------------------");
        // This cancels every running download of the shared FileDownloader.
        if (fd != null) fd.StopDownloading();
        if (ttask != null) ttask.cancel();
        ttask = null;
        app.updating = false;
    }

    private void processQueue() {
        app.log(String.format("{FC}> processQueue() [q=%d]", items));
        if (items == 0) return;
        if (queue == null) return;
        if (queue.length == 0) return;
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] != null) {
                // Idle keys are retried on each tick, so a frame that was waiting for downloads is
                // checked again once its files arrive.
                if (!queue[i].state) {
                        createFrame(queue[i].val);
                }
            }
        }
    }

    private void createFrame(String val) {
        if (val == null) return;
        if (app == null) return;
        if (fh == null) return;
        if (is == null) return;
        if (fd == null) return;

        if (fh.FrameExists(val)) {
            Delete(val);
            return;
        }

        app.log(String.format("{FC}> Try to createFrame(%s)", val));

        String cachePath = app.cache.GetCachePath();
        boolean ready = true;

        // 1. check if all images for this frame are already in cache
        for (int i = 0; i < is.GetCount(); i++) {
            String filename = is.GetFilename(val, i);
            File file = new File(cachePath + filename);
            if (!file.exists()) {
                app.log(String.format("{FC}> Try to createFrame(%s) ** waiting for file [%s].", val, filename));
                String from = is.GetLink(i);
                String to = is.GetFileFormat(i);
                // The link is a format string filled with the current region and the key, and
                // %DATE% in the destination becomes the key; repeat ticks return early in Download
                // for files already cached or queued.
                fd.Download(String.format(from, app.getCurrentRegion(), val), cachePath + to.replace("%DATE%", val));
                ready = false;
            }
        }
        // 2. if all are cached then try to create bitmap and add it to FrameHolder
        if (ready) {
            try {
                // Marked busy first, so later ticks skip it while it is built.
                SetBusy(val);
                long start = System.currentTimeMillis();
                createBitmap(val);
                app.log(String.format("{FC}> createFrame(%s) [TRUE: %d millis]", val, (System.currentTimeMillis() - start)));
                // The key is also deleted in the catch below, so a failed frame is not retried by
                // later ticks.
                Delete(val);
            } catch (Exception e) {
                app.log(String.format("{FC}> createFrame(%s) [FAILED: %s]", val, e));
                Delete(val);
            }
        }
    }

    /**
     * A thrown build error or a null bitmap yields false; otherwise the result is what
     * FrameHolder.SetBitmap returns.
     */
    private boolean createBitmap(String val) throws Exception {
        Bitmap bitmap = null;
        String cachePath = app.cache.GetCachePath();
        ImagesResolution resolution = app.getImagesResolution();
        try {
            bitmap = is.BuildBitmap(cachePath, val, resolution.width, resolution.height);
        } catch (Exception e) {
            app.log(String.format("{FC}> createBitmap(%s) [FAILED: %s]", val, e.getMessage()));
        }
        if (bitmap == null) {
            app.log(String.format("{FC}> createBitmap(%s) [FAILED]", val));
            return false;
        } else {
            app.log(String.format("{FC}> createBitmap(%s) [SUCCESS]", val));
            return fh.SetBitmap(val, bitmap);
        }

    }

    /**
     * state becomes true once the frame for val is being built.
     */
    public class QueueItem {
        public String val;
        public boolean state;
    }
}
