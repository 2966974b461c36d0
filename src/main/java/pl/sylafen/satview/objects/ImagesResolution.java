/*
 * Holds an image width and height as public, mutable ints.
 */
package pl.sylafen.satview.objects;

public class ImagesResolution {
	
	public int width,height;

	public ImagesResolution(int width, int height) {
		this.width = width;
		this.height = height;
		
	}

}
