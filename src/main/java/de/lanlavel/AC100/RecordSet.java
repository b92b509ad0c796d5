/*
 * Holds one parsed record: count fields as strings with their byte lengths, both arrays sized by
 * the constructor.
 */
package de.lanlavel.AC100;

public class RecordSet {
	public int count;
	public String[] fields;
	public int[] lengths;

	public RecordSet(int fieldCount) {
		count = fieldCount;
		fields = new String[count];
		lengths = new int[count];
	}
}
