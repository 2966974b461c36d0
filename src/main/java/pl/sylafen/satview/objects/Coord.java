/*
 * Holds a longitude/latitude box and checks whether a point falls inside it.
 */
package pl.sylafen.satview.objects;

public class Coord {
	
	public double lat1,lat2,long1,long2;
	
	public boolean isInRange(double lon, double lat){
		// Bounds are inclusive, and lat1 must be the upper latitude while long1 is the lower
		// longitude.
		if(lon>= long1 && lon<=long2 && lat<=lat1 && lat>=lat2){
			return true;
		}else{
			return false;
		}
	}
	

}
