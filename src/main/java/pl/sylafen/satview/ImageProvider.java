/*
 * Runs periodic refreshes of the image animation. A job posted to a Handler calls Update, which
 * clears cached files older than the shown window and starts a RetrieveWebPage task. In the
 * background, that task either computes dates from the configured interval, or downloads the
 * configured page and extracts entries with the first pattern and dates from those entries with
 * the second. It then sorts the dates and fits them to the FrameHolder's frame count. Back on the
 * UI thread, it asks the holder which dates are missing and has the FrameCreator build each one.
 * Start begins the schedule, and Destroy stops rescheduling and releases the holder and creator.
 */
package pl.sylafen.satview;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.sylafen.satview.config.ConfigImageType;

public class ImageProvider {

	private static final String LOG_TAG = "IMAGE_PROVIDER";
	
	/**
	 * Runs one update and, while auto-update is on, reposts itself for the next interval boundary
	 * from getTimeToNextUpdate. With no image type configured, that delay is computed for 1
	 * minute.
	 */
	private Runnable updateJob = new Runnable() {
        @Override
        public void run() {
            if(running) {
                // Run task only if we are active
                Update();

                if(handler != null && autoupdate) {
                    int min = imageTypes != null ? imageTypes.GetAutoUpdateDelay() : 1;
                    handler.postDelayed(updateJob, getTimeToNextUpdate(min));
                }
            }
        }
    };
	private Handler handler;
	
	/**
	 * Number of dates the latest update found missing.
	 */
	private int frames_count;
	private Activity act;
	private SatViewApp app;
		
    private ConfigImageType imageTypes;
    private FrameHolder fh;
    private boolean autoupdate;     // czy włączony auto-update
    private boolean running;        // czy jest włączony
    private FrameCreator fc;
    
    public ImageProvider(SatViewApp app, Activity act, FrameHolder fh, boolean autoupdate, ConfigImageType imageTypes, ImageSets sets){
        this.app = app;
        this.act = act;
        this.fh = fh;
        this.autoupdate = autoupdate;
        this.imageTypes = imageTypes;
    	running = false;
        // The creator and its downloader share the holder's progress indicator.
        fc = new FrameCreator(app, sets, fh, new FileDownloader(app, fh.GetProgressIndicator()));
    }

    /* Description: Starts the update loop
     * condition:  Call immediately after create object
    */
    public void Start() {
    	
    	// The Handler binds to the calling thread's looper, so the first run happens after running
    	// is set below.
    	handler = new Handler();
        handler.postDelayed(updateJob, 0);
    	
    	running = true;
    }
    
    public void Destroy() {
    		//stop autoupdate
    	if (handler!= null) handler.removeCallbacks(updateJob);
    	handler = null;
        running = false;

        autoupdate = false;
        fh = null;
        
        if (fc != null) {
        	fc.Destroy();
        	fc = null;
        }
    }
    
    /**
     *
     * Method for update image
     *
     * */
    public void Update() {
        // Skips the whole cycle while the updating flag raised in onPostExecute is still set.
        if (app.updating) return;

        // The holder's frame count is passed as the number of intervals to keep in the cache.
        clearCache(this.fh.GetFrameCount());

        // Start updating
        new RetrieveWebPage().execute("");
    }

    // Method for extract values from source (reg) to display (reg2)
    private String [] prepareDates(String [] src, Pattern reg2) {
    	String date = "";

    	// Holds only the entries that reg2 matched, in src's order.
    	String [] dates = new String[src.length];
    	int n = 0;
    	
    	for (int i=0; i<src.length; i++) {

    		// trying to find matches
    		Matcher m = reg2.matcher(src[i]);
    		// Only the first match in each entry is kept. For example, three entries of which two
    		// match give an array of two dates.
    		if (m.find()){
    			date = m.group();
    		} else {
    			continue; // not matched
    		}
			
    		dates[n++] = date;
		}
    	
    	return Arrays.copyOf(dates, n);
    }
    
    public void clearCache(int interval){
        // A count below 1, or no image type, clears every cached file. Otherwise the cutoff date
        // from getDate is passed on.
        if (interval < 1 || imageTypes == null){
            // clear all frames
            app.cache.clearCache(null);
        } else {
            String before = getDate(interval, imageTypes.GetInterval());
            app.cache.clearCache(before);
        }
    }

    public void clearCacheAll(){
        if (app.cache != null) app.cache.clearCache(null);
    }

    public long getTimeToNextUpdate(int minutes) {

        long interval =  minutes * 60 * 1000;
        int offset = TimeZone.getDefault().getOffset(new Date().getTime());

        Timestamp stampPresent = new Timestamp(System.currentTimeMillis() - interval-offset);
        long present = stampPresent.getTime();

        // Equals interval minus (present mod interval), a value in (0, interval]; the extra minus
        // interval in present does not change it. Example: 15 minutes and present mod 900000 =
        // 300000 give 600000 ms.
        long next_update = ((long) Math.floor((present + interval) / (double) interval) * interval) - present;

        // When more than 95% of the interval remains, a full interval is used instead. For 15
        // minutes, any wait above 855000 ms becomes 900000.
        if (next_update > interval * 0.95){
            next_update = interval;
        }

		Log.d(LOG_TAG, "NEXT_UPDATE= " + next_update);

		return next_update;
		
	}
	
	private String getDate(int interval, int minutes){
		
		String date = "";
		
		long period =  minutes * 60 * 1000;
        int offset = TimeZone.getDefault().getOffset(new Date().getTime());
		
		//get current gmt time
		Timestamp stamp = new Timestamp(System.currentTimeMillis() - period - offset);
		
		long m = stamp.getTime();
        // m is already one period back, and interval-1 more periods are removed before flooring to
        // a period boundary. With 15-minute periods and interval 6, the cutoff is the boundary at
        // or below 90 minutes before the offset-adjusted present.
        Date d = new Date(((long) Math.floor(( m - ( (interval -1) * period) ) / (double)period)) * period);

        date = (String) DateFormat.format("yyyyMMddkkmm", d);
		
		Log.d(LOG_TAG, "Delete cache files older than: " + date);

        return date;
	}
	
	private String [] getDates(int max_limit, int minutes){
		String [] dates = new String [max_limit];
		
		long period =  minutes * 60 * 1000;
        int offset = TimeZone.getDefault().getOffset(new Date().getTime());
		long current = System.currentTimeMillis();
		
		for(int i=0; i < max_limit; i++){
			
			// Each step is one more period ahead of now and is floored to a period boundary, so
			// the entries ascend. For example, at 10:07 with 15-minute periods the first two are
			// 10:15 and 10:30, before the zone offset is subtracted.
			long next = current + (i+1) * period;
            Date d = new Date(next - (next % period) - offset);
            dates[i] = (String) DateFormat.format("yyyyMMddkkmm", d);

		}

		return dates;
	}

    /**
     *
     * Recieving page {RUNNING ON SEPARATE THREAD}
     *
     * */
    public class RetrieveWebPage extends AsyncTask<String, Void , String[]> {

    	/**
    	 * Frame count read on the UI thread before the task starts; it is used to trim the date
    	 * list.
    	 */
    	private int frames_num;    	
    	/**
    	 * Dates found in the background. onPostExecute reads them from here because doInBackground
    	 * returns null on every path.
    	 */
    	public String [] RWP_dates;
    	
    	@Override
        protected void onPreExecute() {
        	super.onPreExecute();
    		if (fh!=null) {
    			frames_num = fh.GetFrameCount();
    			// Shows the indicator with a count of 1 and notifications off while the page
    			// loads.
    			fh.ShowProgressIndicator(false);
    		}
        }
        
        @Override
        protected void onPostExecute(String[] result) {
                super.onPostExecute(result);

                if (fh!=null && fc!=null) {
                	// hiding progress
            		fh.HideProgressIndicator();
                	// Gets null when no dates were set, for example after a failed download, and
                	// then nothing is created.
                	String [] missingDates = fh.CalculateMissingFrames(RWP_dates);
                	if (missingDates == null) {
                		return;
                	}
                	
                	frames_count = missingDates.length;
                	if (frames_count==0) {
                		return;
                	}
                	// now iterate missing frames
                	
                	app.updating = true;
                	// The updating flag is raised before the frames are queued, so Update returns
                	// early while it stays set.
                	for(int i=0; i<missingDates.length; i++) {
                		fc.Create(missingDates[i]);
                	}
                }
        }

        @Override
        protected String[] doInBackground(String... urls) {

            URL url;
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            InputStream stream = null;

            StringBuilder buff;
            String line;

            String data = "";

            long t = System.currentTimeMillis();
            long start = t;
            Log.d(LOG_TAG, String.format(Locale.US, "Start: %d", t));
            long t2;

            // With no first pattern configured, no page is fetched, and dates are computed from
            // the app's frame count and the interval.
            if (imageTypes.GetReg1().length() == 0) {
                RWP_dates = getDates(app.getFramesCount(), imageTypes.GetInterval());

                return null;
            }

            try {
                t2 = System.currentTimeMillis();
                Log.d(LOG_TAG, String.format(Locale.US, "Create connection: + %d", t2 - t));
                t = t2;
                
                String _url = imageTypes.GetURL();
                // A URL that holds a %1$s placeholder gets the current region filled in.
                if (_url.matches(".*%1\\$s.*")) {
                	_url = String.format(_url, app.getCurrentRegion());
                }
                
                url = new URL(_url);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {


                    // Loading content
                    t2 = System.currentTimeMillis();
                    Log.d(LOG_TAG, String.format(Locale.US, "Connected: + %d", t2 - t));
                    t = t2;

                    stream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(stream, "utf-8"), 1024);
                    buff = new StringBuilder();

                    // Lines are joined without separators, so the patterns see the page as a
                    // single line.
                    while ((line = reader.readLine()) != null) {
                        buff.append(line);
                    }
                    data = buff.toString();

                    t2 = System.currentTimeMillis();
                    Log.d(LOG_TAG, String.format(Locale.US, "Content received: + %d", t2 - t));
                    t = t2;

                    // Content loaded
                } else {
                    // Error connecting
                    return null;
                }
            } catch (Exception e) {
                // A failure here leaves data empty, so parsing is skipped and RWP_dates stays
                // null.
                app.log(String.format("{IP}> {RetrieveWebPage}> doInBackground() [FAILED: %s]", e.getMessage()));
            } finally {
                try {
                    // Close sockets
                    if (stream != null) stream.close();
                    if (connection != null) connection.disconnect();
                } catch (Exception e) {
                    app.log(String.format("{IP}> {RetrieveWebPage}> doInBackground() [FAILED: %s]", e.getMessage()));
                }
            }


            // PARSING CONTENT
            if (data.length() > 0) {
            	Log.d(LOG_TAG, String.format(Locale.US, "Content length (in KB): %d", data.length()/1024));
            	t2 = System.currentTimeMillis();
                try {
                    Log.d(LOG_TAG, String.format(Locale.US, "Starting of parsing: + %d", t2 - t));
                    t = t2;
                    Matcher m;

                    Pattern regex = Pattern.compile(imageTypes.GetReg1());
                    m = regex.matcher(data);
                    ArrayList<String> img_arr = new ArrayList<String>();

                    // Each whole match of the first pattern counts as one image entry.
                    while (m.find()) {
                        img_arr.add(m.group(0));
                    }

                    t2 = System.currentTimeMillis();
                    Log.d(LOG_TAG, String.format(Locale.US, "Content parsed: + %d", t2 - t));
                    t = t2;

                    // Save values to array, and extract dates
                    String [] unprocessed = img_arr.toArray(new String[img_arr.size()]);
                    Pattern regex2 = Pattern.compile(imageTypes.GetReg2());

                    RWP_dates = prepareDates(unprocessed, regex2);

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                t2 = System.currentTimeMillis();
                Log.d(LOG_TAG, String.format(Locale.US, "Dates received: + %d", t2 - t));
                t = t2;

                try {
                    // Sorts lexicographically, which is chronological for digit-only dates of
                    // equal width.
                    Arrays.sort(RWP_dates);
                } catch (Exception e){
                    e.printStackTrace();
                }

                // When there are more dates than frames, the newest frames_num dates go to the
                // front of a full-length array whose tail stays null. For example, 10 dates and 6
                // frames put dates 4 to 9 in slots 0 to 5 and leave slots 6 to 9 null, which
                // CalculateMissingFrames discards.
                if (frames_num < RWP_dates.length ){
                    String [] dates = new String[RWP_dates.length];
                    for (int i=0; i<frames_num; i++){
                        dates[i] = RWP_dates[RWP_dates.length - frames_num + i];
                    }
                    RWP_dates = dates;
                } else if (frames_num > RWP_dates.length && fh != null) {
                    // When there are fewer dates than frames, the holder shrinks to the number of
                    // dates and keeps its newest frames.
                    fh.ResizeFrameCount(RWP_dates.length);
                }

                t2 = System.currentTimeMillis();
                Log.d(LOG_TAG, String.format(Locale.US, "End: + %d", t2 - t));
                t = t2;
                
                long finish = System.currentTimeMillis();
                Log.d(LOG_TAG, String.format(Locale.US, "Total time: + %d", finish - start));
            }

            return null;
        }
            
    }
    


}
