/*
 * A mutable latitude/longitude pair in degrees, which GeoBounds compares field by field.
 */
package com.service.placepicker.geo;

public class GeoPoint {
	public double latitude;
	public double longitude;

	public GeoPoint(double latitude, double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
