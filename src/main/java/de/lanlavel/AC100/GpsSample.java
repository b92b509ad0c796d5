package de.lanlavel.AC100;

/**
 * One stored GPS fix for the track view (PositionService adds it, GpsView draws it).
 */
public class GpsSample {
	public double latitude;
	public double longitude;
	public float accuracy;
	public float distance;
}
