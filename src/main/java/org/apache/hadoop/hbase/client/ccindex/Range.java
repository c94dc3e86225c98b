package org.apache.hadoop.hbase.client.ccindex;

/**
 * The bounds of one column in a where clause. The column is "F:C"; a null start or end leaves
 * that side open.
 */
public class Range {
	private final byte[] column;
	/**
	 * The setters store the array given, so a caller must not change it later.
	 */
	private byte[] start = null;
	private byte[] end = null;

	public Range(byte[] column) {
		this.column = column;
	}

	public byte[] getColumn() {
		return column;
	}

	public byte[] getStart() {
		return start;
	}

	public void setStart(byte[] start) {
		this.start = start;
	}

	public byte[] getEnd() {
		return end;
	}

	public void setEnd(byte[] end) {
		this.end = end;
	}
}
