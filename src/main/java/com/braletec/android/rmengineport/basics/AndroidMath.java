package com.braletec.android.rmengineport.basics;

import android.location.Location;

import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class AndroidMath
{

	/**
	 * A one-element buffer shared by all calls. Location.distanceBetween writes the distance in
	 * meters into index 0.
	 */
	private final static float[] distanceResult = new float[1];

    /**
     *  Calculates the distance between two points on the globe.
     *
     * @param lat1 latitude of the first point in decimal format (degrees)
     * @param lon1 longitude of the first point in decimal format (degrees)
     * @param lat2 latitude of the second point in decimal format (degrees)
     * @param lon2 longitude of the second point in decimal format (degrees)
     *
     * @return distance between the two points in meters, 0 on failure
     */
    @ScriptExposed
    public static float distanceBetween(float lat1, float lon1, float lat2, float lon2)
    {

        try {
            Location.distanceBetween(lat1, lon1, lat2, lon2, distanceResult);
        } catch(Exception e) {
            // Any exception yields 0, as documented above.
            distanceResult[0] = 0;
        }

        return distanceResult[0];
    }

}
