package com.service.placepicker.geo;

public class GeoBounds {
	public GeoBounds(GeoPoint corner1, GeoPoint corner2) {
		this.corner1 = corner1;
		this.corner2 = corner2;
	}

	public GeoPoint corner1;
	public GeoPoint corner2;

	/**
	 * Equal when both corners have the same coordinates (EditTextPlace compares saved bounds).
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GeoBounds))
			return false;
		GeoBounds bounds = (GeoBounds) other;
		return corner1.latitude == bounds.corner1.latitude && corner1.longitude == bounds.corner1.longitude
				&& corner2.latitude == bounds.corner2.latitude && corner2.longitude == bounds.corner2.longitude;
	}

	/**
	 * corner1 is taken as the west edge and corner2 as the east edge. Corners at longitude 170 and
	 * -170 give an east edge of 190, so the centre is 180.
	 */
	public final GeoPoint getCenter() {
		double centreLat = (corner1.latitude + corner2.latitude) / 2.0;
		double eastLongitude = corner2.longitude;
		// a box crossing the date line has its east edge west of its west edge
		if (corner1.longitude > eastLongitude) {
			eastLongitude += 360.0;
		}
		return new GeoPoint(centreLat, (eastLongitude + corner1.longitude) / 2.0);
	}
}
