/*
 * Plain holder for the four edges of a rectangle as doubles.
 */
package de.lanlavel.AC100;

public class Bounds {
	double left;
	double top;
	double right;
	double bottom;
}
