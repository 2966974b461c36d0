/*
 * Keeps an ordered list of up to 16 image layers, each a link format string plus a file name
 * pattern, and merges the cached files of one frame into a single bitmap. Layers are added with
 * set() and indexed from zero. GetFilename and BuildBitmap both expand the link with the current
 * region and frame date, take its CRC32, and put the date and CRC into the pattern. BuildBitmap
 * needs every layer's file to exist under the given path. It then decodes each file, makes the key
 * color transparent, scales it to the target size and draws the layers in index order, so later
 * layers cover earlier ones.
 */
package pl.sylafen.satview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.zip.CRC32;

import pl.sylafen.satview.objects.Coord;

public class ImageSets {
	private final static int IMAGE_SETS_MAX_LAYERS_COUNT = 16;
	private final static String LOG_TAG = "IMAGE_SETS";
	
	private SatViewApp app;
	
	/**
	 * Parallel arrays indexed by layer id: a layer's link format and its file name pattern sit at
	 * the same index.
	 */
	private String[] link = new String[IMAGE_SETS_MAX_LAYERS_COUNT];
	private String[] fileFormat = new String[IMAGE_SETS_MAX_LAYERS_COUNT];
	/**
	 * Number of layers added so far, which is also the id the next set() call fills.
	 */
	private int count;

	public ImageSets(SatViewApp app) {
		// Handle app object
		this.app = app; 

		this.count = 0;
	}

	private void set(int id, String link, String format) {
		// Ids from 0 up to count are accepted, so an id equal to count appends; ids at or past the
		// array size are dropped silently.
		if ((id > this.count) || (id < 0) || (id >= IMAGE_SETS_MAX_LAYERS_COUNT)) return;
		this.link[id] = link;
		this.fileFormat[id] = format;
	}
	
	public int set(String link, String format) {
		// The old count is the id written and the new count is returned, so the first call fills
		// slot 0 and returns 1.
		this.set(this.count++, link, format);
		return this.count;
	}
	
	public int GetCount() {
		return this.count;
	}
		
	public String GetLink(int id) {
		// Same bounds as set(): an id outside 0..count, or 16 and above, gives null instead of an
		// index error.
		if ((id > this.count) || (id < 0) || (id >= IMAGE_SETS_MAX_LAYERS_COUNT)) return null;
		return this.link[id];
	}

	public String GetFileFormat(int id) {
		if ((id > this.count) || (id < 0) || (id >= IMAGE_SETS_MAX_LAYERS_COUNT)) return null;
		return this.fileFormat[id];
	}
	
	public String GetFilename(String date, int layer) {
		String f = this.GetFileFormat(layer);
		// The link is a format string that takes the current region, then the frame date. The CRC
		// is taken over this expanded text.
		String l = String.format(this.GetLink(layer), this.app.getCurrentRegion(), date);
		// %DATE% becomes the frame date. %CRC% becomes the upper-case hex CRC32 with no leading
		// zeros, so 0x0A1B2C3D gives "A1B2C3D".
		return f.replace("%DATE%", date).replace("%CRC%", Long.toHexString(GetChecksum(l)).toUpperCase());
	}
	
	public static long GetChecksum(String url) {
		CRC32 checksum = new CRC32();
		// CRC32 over the string's bytes in the platform default charset; getValue gives the
		// unsigned 32-bit result held in a long.
		checksum.update(url.getBytes(), 0, url.getBytes().length);
		return checksum.getValue();
	}

	private Canvas createUserLocation(Canvas ivcanvas, int dwidth, int dheight) {
		
		if(this.app.uloc != null) {	
			
			// Verify when user location has been set
			if(!this.app.uloc.isReady()) return ivcanvas;
			
			// Check if bitmap is covered with user location
			Coord c = getCoordRecord();
			if(c == null) return ivcanvas;
			
			// Check if user location is covered with bitmap
			if(!c.isInRange(this.app.uloc.lon, this.app.uloc.lat)) {
				return ivcanvas;
			}
	
			Bitmap marker = null;
			int margin_left, margin_top, offset_x, offset_y;
			
			// Maps the location linearly from the Coord box to pixels: with long1 10, long2 20,
			// lon 15 and dwidth 800 the column is 400. Rows are measured down from lat1, so they
			// grow as latitude falls.
			margin_left = (int) Math.floor(((this.app.uloc.lon - c.long1) * dwidth) / (c.long2 - c.long1));
			margin_top  = (int) Math.floor(((c.lat1 - this.app.uloc.lat) * dheight) / (c.lat1 - c.lat2));
			
			// The marker's top-left corner is drawn this many pixels left of and above the
			// location pixel, so a location at (400, 300) puts it at (368, 246).
			offset_x = 18 + 14;
			offset_y = 22 + 32;
			
			try {
				marker = BitmapFactory.decodeResource(this.app.res, R.drawable.imagelayer_location);
				ivcanvas.drawBitmap(marker, margin_left - offset_x, margin_top - offset_y, null);
			} catch(Exception e) {
				this.app.log(String.format("{IS}> createUserLocation() [FAILED: %s]", e.getMessage()));
			}				
		}
		return ivcanvas;
	}
		
	private Coord getCoordRecord() {
		Coord c = null;
		return c;
	}
	
	public Bitmap BuildBitmap(String path, String date, int dwidth, int dheight) {
		long lTime = System.currentTimeMillis();
		this.app.log(String.format("{IS}> BuildBitmap(%s, %s, %dx%d)", path, date, dwidth, dheight));

		Bitmap ivcanvas = null;
		
		try {
			// Transparent target of the requested size; every layer is scaled to exactly these
			// dimensions before it is drawn.
			ivcanvas = Bitmap.createBitmap(dwidth, dheight, Bitmap.Config.ARGB_8888);
		} catch(OutOfMemoryError e) {
			Log.d(LOG_TAG, "Out Of Memory Exception1!");
			return null;
		}

		int files = this.GetCount();		
		String[] p = new String[files]; 
		
		// The first pass builds each layer's path the same way as GetFilename and returns null if
		// any file is missing, so a frame is never built from only some layers.
		for(int i=0; i<files; i++) {
			this.app.log(String.format("{IS}> BuildBitmap(%s, ...) addBitmap(%d)", path, i));
			String l = String.format(this.GetLink(i), this.app.getCurrentRegion(), date);
			p[i] = path + this.GetFileFormat(i).replace("%DATE%", date).replace("%CRC%", Long.toHexString(GetChecksum(l)).toUpperCase());
			
			// Return NULL if not found at least one file 
			File f;
			f = new File(p[i]);
			if (!f.exists()) return null;
		}

		try {		
			Canvas canvas = new Canvas(ivcanvas);			

			this.app.log(String.format("{IS}> BuildBitmap(%s, ...) [mergingFiles: %d]", path, files));						
	
			for(int i=0; i<files; i++) {
				if (p[i] != null) {
					long attempts = 0;
					Bitmap bitmap = null;
					// Retries decoding, key-color removal and scaling while the result is null, up
					// to 10000 times; an OutOfMemoryError ends the retries at once.
					do {
						try {
							bitmap = BitmapFactory.decodeFile(p[i]);
							bitmap = eraseBG(bitmap, 0x0100FF00);
							bitmap = resize(bitmap, dwidth, dheight);
						} catch(OutOfMemoryError e) {
							Log.d(LOG_TAG, "Out Of Memory Exception : " + e.getMessage() + "!");
							break;
						}
						attempts++;
					} while ((bitmap == null) && (attempts < 10000));
					
					if (attempts < 10000) app.log(String.format("{IS}> BuildBitmap(%s, ...) [mergingFiles(%d): SUCCESS: COULDNT DECODE: WAITED %d ms]", path, i, attempts));
					if (attempts >= 10000) app.log(String.format("{IS}> BuildBitmap(%s, ...) [mergingFiles(%d): FAILED: TIMEOUT]", path, i));
					
					// Drawn at the origin because resize() has already matched the canvas size;
					// the layer is recycled right away since only the merged canvas is kept.
					canvas.drawBitmap(bitmap, 0, 0, null);
					bitmap.recycle();
				}
			}
		} catch(Exception e) {
			// A failure while merging is only logged; the canvas is still returned with the layers
			// drawn before it.
			this.app.log(String.format("{IS}> BuildBitmap(%s ...) [FAILED: %s]", path, e.getMessage()));			
		}
		this.app.log(String.format("{IS}> BuildBitmap(%s ...) [SUCCESS: %d millis]", path, System.currentTimeMillis() - lTime));
		return ivcanvas;
	}
	
	private Bitmap eraseBG(Bitmap get, int color) {
		Bitmap put = null;
		
		if(get != null) {
			// Below KITKAT the decoded bitmap is returned unchanged, without the transparency
			// step.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
				// NOT KITKAT (no transparent layers needed)
				this.app.log("{IS}> eraseBG() [KITKAT = skipping]");
		        return get;
			}
			int pixels[];
			int w = get.getWidth();
			int h = get.getHeight();
			// Works on a mutable ARGB_8888 copy because setPixels needs a mutable bitmap; if the
			// copy fails the method returns null.
			put = get.copy(Bitmap.Config.ARGB_8888, true);
			
			if(put != null) {
				put.setHasAlpha(true);
				
				pixels = new int[w * h];
				get.getPixels(pixels, 0, w, 0, 0, w, h);
				// Make every pixel of the background color fully transparent
				for (int i = 0; i < w * h; i++) {
					// Pixels are compared as whole ARGB ints, so a pixel matches only if its alpha
					// equals the key's alpha as well as its color.
					if (pixels[i] == color) {
						pixels[i] = 0x00000000;
					}
				}
				
				put.setPixels(pixels, 0, w, 0, 0, w, h);
			}
	       }
		this.app.log(String.format("{IS}> eraseBG() [%s]", (put == null ? "FAILED" : "SUCCESS")));
		return put;		
	}
	
	private Bitmap resize(Bitmap src, int width, int height) {
		Bitmap dest = null;
		
		if(src != null) {
			try {
				// When no scaling is needed, the same object is returned rather than a copy.
				if(src.getWidth() == width && src.getHeight() == height) {
					return src;
				} else {
					int counter = 0;
					do {
						this.app.log(String.format("{IS}> resize() : createScaledBitmap() [attempt: %d]", counter));
						try {
							dest = Bitmap.createScaledBitmap(src, width, height, false);
							counter++;
							// In a do-while, continue jumps to the loop condition. After the first
							// successful scale, the loop therefore repeats only while the scaled
							// top-left pixel differs from the source's, for at most 10 attempts.
							if (counter <= 1) continue;
						} catch (OutOfMemoryError e) {
							counter++;
							continue;
						}					
						Log.d(LOG_TAG, String.format("Attempt %d", counter));
					} while ((dest.getPixel(0, 0) != src.getPixel(0, 0)) && ((counter < 10))); 
				}
			} catch(Exception e) {
				this.app.log(String.format("{IS}> resize() [FAILED: %s]", e.getMessage()));
			} 
		}
		this.app.log("{IS}> resize() [" + (dest == null ? "FAILED" : "SUCCESS") + "]");		
		return dest;
	}
}
