package pl.sylafen.satview.objects;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One frame of the animation: its date (yyyyMMddHHmm, UTC) and merged bitmap. The placeholder
 * frame has the date "000000000000", no bitmap and time stamp 0, so it sorts before every real
 * frame.
 */
public class AnimationFrame {
	private static final String EMPTY_DATE = "000000000000";

	private String date;
	private Bitmap bitmap;
	private long timeStamp;

	public AnimationFrame() {
		this(EMPTY_DATE, null);
	}

	public AnimationFrame(String date, Bitmap bitmap) {
		this.date = date;
		this.bitmap = bitmap;
		if (!EMPTY_DATE.equals(date)) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				timeStamp = format.parse(date).getTime() / 1000;
			} catch (Exception e) {
				timeStamp = 0;
			}
		}
	}

	public String GetDate() {
		return date;
	}

	public String GetPlainDate() {
		return date;
	}

	/**
	 * Seconds since the epoch (0 for the placeholder or an unreadable date), so that differences
	 * between frames fit in an int.
	 */
	public long GetTimeStamp() {
		return timeStamp;
	}

	public boolean IsReady() {
		return bitmap != null;
	}

	public Bitmap GetBitmap() {
		return bitmap;
	}

	/**
	 * Day, month, hour and minute of the date as "dd:MM:HH:mm".
	 */
	public String GetTime() {
		return String.format("%s:%s:%s:%s", date.substring(6, 8), date.substring(4, 6), date.substring(8, 10), date.substring(10, 12));
	}
}
