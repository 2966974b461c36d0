/*
 * Plays the frames of a FrameHolder in an image view, keeping a seek bar and an optional
 * region-and-time label in step. Timing runs on a Handler. switchFrameJob advances one frame every
 * speed ms and reposts itself while running is true, with loop_delay added after the last frame.
 * loadFirstFrameJob polls every 250 ms until a frame is ready, shows it and drops the handler.
 * Start, Stop and LoadFirst replace or clear that shared handler, so one job chain is live at a
 * time. Settings are read from shared preferences in the constructor.
 */
package pl.sylafen.satview;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

public class LiveAnimation {
	/**
	 * Frame interval in milliseconds; loop_delay is the extra pause at the end of the sequence.
	 */
	int speed;
	int loop_delay;
	/**
	 * True only while switchFrameJob should keep reposting; LoadFirst leaves it false.
	 */
	boolean running;

	private SatViewApp app;
	Handler handler;
	private FrameHolder fh;
	private TouchImageView image_view;
	private SeekBar seekBar;
	private TextView image_region_and_time;
	private boolean show_region_and_time;
	private String region;
	/**
	 * Local offset from UTC in whole hours, added to frame hours in updateView; it is set only
	 * when the label is shown.
	 */
	private int utc;

	private final static String LOG_TAG = "LIVE_ANIMATION";
	
	private Runnable switchFrameJob = new Runnable() {

		@Override
		public void run() {
			int delay = speed;
			if(fh != null) {
				if(fh.Next()) updateView();
				// The pause is added when the frame just reached is the last one, so with speed
				// 500 and loop_delay 2000 that frame stays up for 2500 ms.
				if(fh.isLast()) delay += loop_delay;
			}
			// Once Stop clears the handler and running, this job posts nothing more and the chain
			// ends.
			if(handler != null && running) {
				handler.postDelayed(switchFrameJob, delay);
			}
		}
	};		
	
	private Runnable loadFirstFrameJob = new Runnable() {

		@Override
		public void run() {
			if(fh != null) {
				
				// Retry later until the first frame is ready
				while(!fh.Next()) {
					if(handler != null) {
						handler.postDelayed(loadFirstFrameJob, 250);
						return;
					}
				}
				
				// Show the first frame
				updateView();
				
				// Close the handler when job has been completed 
				handler.removeCallbacks(loadFirstFrameJob);
				handler = null;
				
			}
		}
	};		
	
	public LiveAnimation(SatViewApp app, Activity activity, FrameHolder fh) {
		// Handle app object
		this.app = app; 
		
		// Handle FrameHolder object 
		this.fh = fh;
		
		// Read settings from shared preferences
		readSettings();

		// Select components
		image_view = activity.findViewById(R.id.ivcanvas_images);		
		image_region_and_time = activity.findViewById(R.id.image_region_and_time);		
		seekBar = activity.findViewById(R.id.seekBar);		
		// The bar starts at 0 until updateView sets its range from the frame count.
		seekBar.setProgress(0);
		seekBar.setMax(0);
				
		// Setup animation controller listener
		animationControllerListener();		
		
		// Setup animation according user settings
		setupAnimation();
	}
	
	public void Destroy() {
		Stop();
		if(handler != null) {
			handler.removeCallbacks(switchFrameJob);
			handler = null;
		}
		running = false;
		fh = null;
		image_view = null;
		image_region_and_time = null;
		seekBar = null;
	}

	private void animationControllerListener() {
		if(seekBar == null) return;
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// Remembers whether playback was on when the drag began, so releasing the thumb
			// resumes playback only in that case.
			boolean hold_running_state_while_seeking;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// updateView's own setProgress calls also reach this listener; they are ignored so
				// that only user drags seek.
				if(fromUser) {
					Seek(progress);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				hold_running_state_while_seeking = running;
				Stop();				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				if(hold_running_state_while_seeking) Start();
			}
		});		
	}
	
	private void readSettings() {
		try {
			
			// Speed
			this.speed = Integer.parseInt(this.app.prefs.getString("pref_animation_speed", "500"));

			// Loop delay
			this.loop_delay = Integer.parseInt(this.app.prefs.getString("pref_loop_delay", "0"));

			// Show animation region & time
			this.show_region_and_time = this.app.prefs.getBoolean("pref_animation_show_region_and_time", false);
						
			// Frame holder
			if(this.fh != null) this.fh.Init(this.app.getFramesCount());
		
			// Region name
			this.region = getStringResourceByName("region_" + this.app.getCurrentRegion());
			
		} catch(Exception e) {
			this.speed = 500;
			this.show_region_and_time = false;
			if(this.fh != null) this.fh.Init(8);
			this.app.log(String.format("{LA}> readSettings() [FAILED: %s]", e.getMessage()));
		}
	}

	private String getStringResourceByName(String aString) {
		  String packageName = this.app.getPackageName();
		  Resources resources = this.app.getResources();
		  // Resource names are lower case with underscores, so "region_Ab-Cd" is looked up as
		  // "region_ab_cd"; an unknown name gives id 0 and falls back to the empty string
		  // resource.
		  int resId = resources.getIdentifier(aString.toLowerCase().replace("-", "_"), "string", packageName);
		  if(resId == 0) resId = R.string.empty;
		  return resources.getString(resId);
	}

	private void setupAnimation() {
		if(image_region_and_time != null) {		
			if(show_region_and_time) {
				// Local offset from UTC in hours
				image_region_and_time.setVisibility(View.VISIBLE);
				image_region_and_time.setText("");
				Date date = new Date();
			    TimeZone tz = TimeZone.getDefault();
			    // Integer division truncates toward zero, so an offset of +5:30 gives 5 and -3:30
			    // gives -3.
			    this.utc = tz.getOffset(date.getTime()) / (60 * 60 * 1000); /* milliseconds in one hour */				
			} else {
				image_region_and_time.setVisibility(View.INVISIBLE);
			}
		}
		if(image_view != null) {
			// Clears any previous image until the first frame is shown.
			image_view.setImageResource(R.drawable.transparent);
		}
	}
			
	public void Start() {
		if(handler != null) {
			// Playback shows the frames as they come, so a pending first-frame load is dropped.
			handler.removeCallbacks(loadFirstFrameJob);
			handler.removeCallbacks(switchFrameJob);
			handler = null;
		}
		try {
			// Each Start creates a fresh Handler, and the first frame switch comes after one full
			// interval.
			handler = new Handler();
			handler.postDelayed(switchFrameJob, speed);
			running = true;
		} catch(Exception e) {
			this.app.log(String.format("{LA}> Start() [FAILED: %s]", e.getMessage()));
		}
	}
	
	public void Stop() {
		// While the first frame loads nothing plays, and its job keeps the handler.
		if(handler != null && running) {
			handler.removeCallbacks(switchFrameJob);
			handler = null;
			running = false;
		}
	}
	
	public void LoadFirst() {
		// Cancels playback before polling for the first frame; running stays false, so Stop leaves
		// this job alone.
		if(handler != null) {
			handler.removeCallbacks(switchFrameJob);
			handler = null;
		}
		try {
			handler = new Handler();
			handler.postDelayed(loadFirstFrameJob, 100);
			running = false;
		} catch(Exception e) {
			this.app.log(String.format("{LA}> LoadFirst() [FAILED: %s]", e.getMessage()));
		}
	}

	public void Seek(int seek) {
		if(fh != null) {
			fh.Seek(seek);
			updateView();
		}
	}
	
	public boolean IsRunning() {
		return running;
	}
	
	private void updateView() {		
		//	- Handle SeekBar
		if(seekBar != null) {
			// The bar spans frame indexes, so 8 frames give a range of 0 to 7.
			seekBar.setMax(fh.GetFrameCount() - 1);
			seekBar.setProgress(fh.GetCurrentNum());
		}		
		//	- Handle Canvas
		if(image_view != null) {
			Bitmap current_bitmap = fh.GetBitmap();
			// Draw current canvas
			if(current_bitmap != null) {
				image_view.setImageBitmap(current_bitmap);
			} else {
				image_view.setImageResource(R.drawable.transparent);
			}
		}		
		//	- Handle region name & time
		if(image_region_and_time != null && show_region_and_time) {
			String time = fh.GetTime();
			if(time != null) {
				int d, m, h, i;
				// Fields are read in the order d, m, h, i. h is shifted by utc and wrapped into 0
				// to 23, so 22 with an offset of 3 becomes 1. Unparsable fields fall back to 1/1
				// 00:00.
				String[] t = time.split(":");
				try {
					d = Integer.parseInt(t[0]);
					m = Integer.parseInt(t[1]);
					h = Integer.parseInt(t[2]) + utc;
					if(h > 23) h -= 24;
					else if(h < 0) h += 24;
					i = Integer.parseInt(t[3]);
				} catch(Exception e) {
					this.app.log(String.format("{LA}> updateView() [FAILED: %s]", e.getMessage()));
					d = m = 1;
					h = i = 0;
				}
				// The values go to the format resource in the order region, m, d, h, i.
				image_region_and_time.setText(String.format(this.app.res.getString(R.string.image_region_and_time), region, m, d, h, i));
			}
		}
	}

	public boolean isZoomOn() {
		// Any zoom level other than 1 counts as zoomed.
		return (image_view != null && image_view.getCurrentZoom() != 1);
	}

	public void resetZoom() {
		if(image_view != null) image_view.resetZoom();		
	}	
}
