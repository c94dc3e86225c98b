package com.ict.hbase.calserver;

import ict.ocrabase.main.java.regionserver.StatField;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Scan;

/**
 * A Scan that carries the stat rules to the region side. The rules are written after the Scan's
 * own fields.
 */
public class CalScan extends Scan {
	/**
	 * The stat operators. max and min are accepted by the parser but computed by nothing.
	 */
	public enum Operator {
		group, sum, count, avg, distinct, max, min
	}

	private List<StatField> rules = new ArrayList<StatField>();

	public CalScan() {
	}

	public CalScan(byte[] startrow, byte[] stoprow, List<StatField> rules) {
		super(startrow, stoprow);
		this.rules = rules;
	}

	public List<StatField> getRules() {
		return rules;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// readFields must read back in this order: the Scan fields, then the rule count, then each
		// rule.
		super.write(out);
		out.writeInt(rules.size());
		for (StatField rule : rules) {
			rule.write(out);
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		super.readFields(in);
		// A fresh list, so reading into a used CalScan replaces its rules instead of adding to
		// them.
		rules = new ArrayList<StatField>();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			StatField rule = new StatField();
			rule.readFields(in);
			rules.add(rule);
		}
	}
}
