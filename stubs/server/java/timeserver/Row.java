/* Part of the stand-in for the time-recording server (TimeServer.java): a row of its records and tables. */
package timeserver;

/** A row of named columns: a stored record (its fields and extra columns) or a row of a table. */
interface Row {
	boolean has(String name);

	String get(String name);

	void set(String name, String value);
}
