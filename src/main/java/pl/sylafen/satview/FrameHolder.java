/*
 * Keeps an array of animation frames in timestamp order, plus a cursor (next_frame) into it. The
 * animation moves the cursor with Next or Seek and reads the frame there with GetBitmap and
 * GetTime. Downloaded bitmaps arrive through SetBitmap. While the first slot still carries the
 * marker date, SetBitmap fills that slot; otherwise it appends the frame, sorts, and drops the
 * oldest, so the array length stays the same. CalculateMissingFrames reduces a list of dates to
 * those not held yet and tells the progress indicator how many frames to expect. Lookups, inserts,
 * resizes and cursor moves are synchronized on the holder, and each real resize resets the cursor
 * to -1.
 */
package pl.sylafen.satview;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.Comparator;

import pl.sylafen.satview.objects.AnimationFrame;

public class FrameHolder {
	
    // fields
    private int iterator = -1;
    /**
     * Index of the selected frame; -1 means no frame is selected yet.
     */
    private int next_frame = -1;
    private AnimationFrame[] af = null;
    /**
     * While true, Next and Seek refuse to move the cursor. It is raised during resizes and left
     * true by Destroy.
     */
    private boolean freeze = true;
    private ProgressIndicator pi;
    
    public FrameHolder(int frames_total, ProgressIndicator pi) {
    	this.pi = pi;
        Init(frames_total);
    	freeze = false;
    }
    
    
    // initialization of array
    public void Init(int frames_total) {
        af = new AnimationFrame[frames_total];
        for (int i = 0; i < af.length; i++) {
            af[i] = new AnimationFrame(); // instance
        }
    }
    
    public void Destroy(){
    	freeze = true;
    	iterator = 0;
    	next_frame = -1;
    	af = null;
    }
    
    // calculate frames
    public String []  CalculateMissingFrames(String [] dates){
    	
    	String [] temp = null;
    	int num;
    	if (dates == null) {
    		return temp;
    	}
    	
		// Dates already held are set to null in the caller's own array, so the array passed in is
		// changed.
		for (int i=0; i < dates.length; i++) {    		
			if(FrameExists(dates[i])) {
				dates[i] = null;
			}
		}
		
    	num = 0;
		for (int i=0; i < dates.length; i++) {    		
			if(dates[i] != null) {
				num++;
			}
		}

		// Compacts the remaining dates. For example, [a, null, c] gives [a, c], and 2 is reported
		// to the indicator.
		int j=0;
    	temp = new String[num];
		for (int i=0; i < dates.length; i++) {    		
			if(dates[i] != null) {
				temp[j++] = dates[i];
			}
		}
    	
		if (pi!=null) {
			pi.SetFramesNum(num);
		}
  	
    	return temp;
    }

    public synchronized boolean FrameExists(String date) {     // sprawdza czy element istnieje
		if (af == null || date == null) return false;
		for(int i=0; i < af.length; i++) {
			if( af[i] != null ) {
				if ( date.compareTo(af[i].GetPlainDate()) == 0) {
					return true;
				}
			}
		}
		return false;
    }
    
    // setter
    public synchronized boolean SetBitmap(String date, Bitmap bitmap) {
    	
    	boolean insert = false;
    	
    	// check if exists, add only not existing
    	if (FrameExists(date)) return true;
    	
		if (af==null) {
			return false;
		}
		
		// The first slot is overwritten in place only while its date equals the marker string.
		// Otherwise the array grows by one slot and the new frame is placed last before sorting.
		if( af[0].GetDate().compareTo("000000000000") == 0) {	
			af[0] = new AnimationFrame(date, bitmap);
		}
		else {
			// resize
			ResizeFrameCount(af.length + 1);
			// add
			af[af.length-1] = new AnimationFrame(date, bitmap);
			insert = true;
		}
		SortAscending(af);
		
		if (insert) {
			// After the ascending sort, index 0 is the oldest frame, and this shrink drops it. For
			// example, length 6 grows to 7 and returns to 6.
			ResizeFrameCount(af.length - 1);   // remove first
		}
		
		// Counted once the frame is in order: the hidden indicator's signal takes long, and the
		// animation must not meanwhile show a frame that still stands in the first slot.
		pi.DecreaseFramesNum();
		
		return true;
    }
    
    private void SortAscending(AnimationFrame [] af) {
    	Arrays.sort(af, new Comparator<AnimationFrame>() 
	    	{
	    		public int compare(AnimationFrame p1, AnimationFrame p2) 
	    		{
	    			// Orders frames by the timestamp difference, narrowed to int.
	    			return (int)(p1.GetTimeStamp() - p2.GetTimeStamp());
	    		}
	    	}
    	);
    }
    
    // advances to the next ready frame
    public synchronized boolean Next() {
        if (af == null || af.length == 0) return false; // array not initiated or destroyed
        if (freeze) {
        	return false;
        }

        // set pointer++
        if (next_frame + 1 < af.length) {
            // wait for frame
            if (af[next_frame + 1].IsReady()) {
            	next_frame++;
            } else {
            	return false;
            }
        } else {
        	if(af[0].IsReady()) {
        		next_frame = 0;
            } else {
            	return false;
            }
        }
        return true;
    }
    
    public boolean isLast(){
    	return (af != null && next_frame == af.length-1);
    }
    
    public synchronized boolean Seek(int index) {
    	if(af == null || af.length == 0) return false;
    	if(freeze) return false;
    	if (index < af.length) {
    		// Steps back from the requested slot to the nearest ready frame. For example, Seek(5)
    		// with slots 4 and 5 not ready lands on 3, and a negative index returns false.
    		while(index > -1 && !af[index].IsReady()) {
        		index--;
        	}
    		if (index < 0) return false;
    		next_frame = index;
    		return true;
    	}
    	return false;
    }
    
    public int GetCurrentNum() {
    	return next_frame;
    }
    
    public int GetFrameCount() 
    {
        return af.length;
    }
   
    public ProgressIndicator GetProgressIndicator() {
    	return pi;
    }
    
    public void ShowProgressIndicator(boolean previous_values) {
    	if (pi != null) {
    		// Resets the expected count to 1 and turns notifications on or off according to the
    		// flag.
    		pi.SetFramesNum(1);
    		if (previous_values) {
    			pi.EnableNotifications();
    		} else {
    			pi.DisableNotifications();
    		}
    	}
    }
    
    public void HideProgressIndicator() {
    	if (pi != null) {
    		pi.SetFramesNum(0);
    	}
    }
    
    
    public synchronized void ResizeFrameCount(int newSize) {
    	if (af==null) {
    		Init(newSize);
    		return;
    	} else if (af.length == newSize) {
    		return;
    	}
    	
    	freeze = true;
    	
   	
    	// The cursor is reset because indices shift when frames are added or dropped.
    	iterator = -1;
    	next_frame = -1;
    	
    	// create temp array 
    	if (af.length<newSize) {
    		    		
    		// resize to bigger
    		AnimationFrame[] tmp = new AnimationFrame[newSize];
    		
    		// Move old
    		System.arraycopy(af, 0, tmp, 0, af.length);
    		
    		// Slots past the old length stay null until the caller fills them.
    		af = tmp;
    		
    	} else {
    		
    		AnimationFrame [] old_frames = af;
    		
    		// resize to smaller, keeping the newest frames
    		af = new AnimationFrame[newSize];
    		
    		// Copies the last newSize entries, so shrinking from 7 to 6 drops index 0.
    		for (int i=0; i<newSize; i++) {
    			af[i] = old_frames[old_frames.length - newSize + i];
    		}

    	}
    	
    	freeze = false;
    }

    // returns bitmap of the current frame
    public synchronized Bitmap GetBitmap() {
        // Returns null while no frame is selected or the selected frame is not ready.
        if (next_frame > -1 && next_frame < af.length && af[next_frame].IsReady()) {
        	return af[next_frame].GetBitmap();
        } else {
            return null;
        }
    }

    // returns time
    public synchronized String GetTime() {
        if (next_frame > -1 && next_frame < af.length && af[next_frame].IsReady()) {
            return af[next_frame].GetTime();
        } else {
            return null;
        }
    }

    private int CountNotReady() {
        int counter = 0;
        for (AnimationFrame a : af) {
            if (!a.IsReady()) {
                counter++;
            }
        }
        return counter;
    }
}
