/*
 * Accumulates a long sum, a floating-point sum and a count for one column, identified by family,
 * column name and value type. Equality and hashing use only those three identity fields and ignore
 * the totals, so a list's contains check matches a column whatever its running totals are.
 */
package ict.ocrabase.main.java.regionserver;

import org.apache.hadoop.hbase.util.Bytes;

public class CellResult {
	public double dsum = 0;
	public long sum = 0;
	public long count = 0;
	public byte[] family = null;
	public byte[] cellname = null;
	public Valuetype type = null;
	public CellResult() {
	}

	public CellResult(byte[] family, byte[] cellname, Valuetype type) {
		this.family = family;
		this.cellname = cellname;
		this.type = type;
	}

	public CellResult(double dsum, long sum, long count, byte[] family,
			byte[] cellname, Valuetype type) {
		this.dsum = dsum;
		this.sum = sum;
		this.count = count;
		this.family = family;
		this.cellname = cellname;
		this.type = type;
	}

	/**
	 * Copies only the identity fields, so the totals start at zero and the copy is a fresh
	 * accumulator for a new group.
	 */
	public CellResult(CellResult  cell) {
		this.family = cell.family;
		this.cellname = cell.cellname;
		this.type = cell.type;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (obj instanceof CellResult) {
			CellResult sf = (CellResult) obj;
			if (type.equals(sf.type) && Bytes.equals(family, sf.family)
					&& Bytes.equals(cellname, sf.cellname)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Bytes.hashCode(family) ^ Bytes.hashCode(cellname) ^ type.hashCode();
	}

}
