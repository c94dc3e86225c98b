/*
 * Names one column by family and column name and serializes the pair as a Hadoop Writable.
 * Equality and hashing compare byte contents, so two instances built from separate arrays holding
 * the same bytes match in list contains checks.
 */
package ict.ocrabase.main.java.regionserver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

public class FieldCell implements Writable {
	private byte[] familyname;
	private byte[] columnname;

	public FieldCell() {
	}

	public FieldCell(byte[] familyname, byte[] columnname) {
		this.familyname = familyname;
		this.columnname = columnname;
	}

	public byte[] getFamilyname() {
		return familyname;
	}

	public void setFamilyname(byte[] familyname) {
		this.familyname = familyname;
	}

	public byte[] getColumnname() {
		return columnname;
	}

	public void setColumnname(byte[] columnname) {
		this.columnname = columnname;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (obj instanceof FieldCell) {
			FieldCell field = (FieldCell) obj;
			if (Bytes.equals(field.familyname, familyname)
					&& Bytes.equals(field.columnname, columnname)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// XOR of the two content hashes keeps hashCode consistent with the content-based equals.
		return Bytes.hashCode(familyname) ^ Bytes.hashCode(columnname);
	}

	/**
	 * Reads the two arrays in the order write emits them, family first; changing one side without
	 * the other would swap family and column.
	 */
	public void readFields(DataInput in) throws IOException {
		familyname = Bytes.readByteArray(in);
		columnname = Bytes.readByteArray(in);
	}

	public void write(DataOutput out) throws IOException {
		Bytes.writeByteArray(out, familyname);
		Bytes.writeByteArray(out, columnname);
	}
}
