/*
 * Describes one aggregation rule: an operator applied to a column with a declared value type,
 * serializable as a Hadoop Writable. GroupStat and RecordStat scan these rules to choose which
 * columns to group by, sum, count or collect distinct values from. Unlike CellResult, equality
 * here includes the operator.
 */
package ict.ocrabase.main.java.regionserver;

import com.ict.hbase.calserver.CalScan.Operator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

/**
 * 统计规则类
 * 
 */
public class StatField implements Writable {
	private Operator op = null;
	public byte[] family = null;
	public byte[] cellname = null;
	private Valuetype type = null;

	public StatField() {
	}

	public StatField(Operator op, byte[] family, byte[] cellname,
			Valuetype type) {
		this.op = op;
		this.family = family;
		this.cellname = cellname;
		this.type = type;
	}

	public Operator getOp() {
		return op;
	}

	public byte[] getFamily() {
		return family;
	}

	public byte[] getCellname() {
		return cellname;
	}

	public Valuetype getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (obj instanceof StatField) {
			StatField sf = (StatField) obj;
			if (op.equals(sf.op) && type.equals(sf.type)
					&& Bytes.equals(family, sf.family)
					&& Bytes.equals(cellname, sf.cellname)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return op.hashCode() ^ Bytes.hashCode(family) ^ Bytes.hashCode(cellname)
				^ type.hashCode();
	}

	@Override
	public String toString() {
		// Renders as op:family:column:type, for example sum:f:age:vint.
		return op.name() + ":" + Bytes.toString(family) + ":"
				+ Bytes.toString(cellname) + ":" + type.name();
	}

	public void readFields(DataInput in) throws IOException {
		byte[] value = Bytes.readByteArray(in);
		// Enums are written as their names and rebuilt with Enum.valueOf, which throws
		// IllegalArgumentException for a name the enum lacks.
		op = Enum.valueOf(Operator.class, Bytes.toString(value));
		family = Bytes.readByteArray(in);
		cellname = Bytes.readByteArray(in);
		value = Bytes.readByteArray(in);
		type = Enum.valueOf(Valuetype.class, Bytes.toString(value));
	}

	public void write(DataOutput out) throws IOException {
		// Field order must match readFields: operator, family, column, then type.
		Bytes.writeByteArray(out, Bytes.toBytes(op.name()));
		Bytes.writeByteArray(out, family);
		Bytes.writeByteArray(out, cellname);
		Bytes.writeByteArray(out, Bytes.toBytes(type.name()));
	}

}
