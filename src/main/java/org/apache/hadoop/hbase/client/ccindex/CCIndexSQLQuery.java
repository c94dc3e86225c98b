package org.apache.hadoop.hbase.client.ccindex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads the where clause of a plain select line into ranges. Conditions joined by "and" form one
 * Range[], and "or" starts the next one.
 */
public class CCIndexSQLQuery {
	//$1==> F:C $2==> < or > $3==> quoted value $4==> bare value
	private static final Pattern CONDITION_PATTERN = Pattern.compile(
			"\\s*([0-9a-zA-Z-]+:[0-9a-zA-Z-]+)\\s*(<|>)\\s*(?:'([^']*)'|([^\\s']+))");
	/**
	 * A join needs whitespace on both sides; anything else after a condition ends the clause.
	 */
	private static final Pattern JOIN_PATTERN = Pattern.compile("\\s+(and|or)\\s+",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern WHERE_PATTERN = Pattern.compile("\\swhere\\s",
			Pattern.CASE_INSENSITIVE);
	private final String sql;

	public CCIndexSQLQuery(String sql) {
		this.sql = sql;
	}

	/**
	 * @return an empty array when the line has no where, which means the whole table, or null
	 *         when the where holds no condition that can be read. Text after the last condition
	 *         is left out.
	 */
	public Range[][] initQuery() {
		Matcher where = WHERE_PATTERN.matcher(sql);
		if (!where.find()) {
			return new Range[0][];
		}
		List<Range[]> groups = new ArrayList<Range[]>();
		List<Range> group = new ArrayList<Range>();
		Matcher condition = CONDITION_PATTERN.matcher(sql);
		Matcher join = JOIN_PATTERN.matcher(sql);
		int position = where.end();
		// lookingAt anchors at position, so conditions must follow each other with only joins
		// between.
		while (condition.region(position, sql.length()).lookingAt()) {
			addBound(group, condition);
			if (!join.region(condition.end(), sql.length()).lookingAt()) {
				break;
			}
			// "and" keeps adding to the current group. Example: "a:b>1 and a:b<5 or c:d>x" gives
			// [[a:b 1 to 5], [c:d from x]].
			if (join.group(1).equalsIgnoreCase("or")) {
				groups.add(group.toArray(new Range[group.size()]));
				group = new ArrayList<Range>();
			}
			position = join.end();
		}
		if (!group.isEmpty()) {
			groups.add(group.toArray(new Range[group.size()]));
		}
		// A where with no readable condition gives null, unlike the empty array for no where.
		return groups.isEmpty() ? null : groups.toArray(new Range[groups.size()][]);
	}

	/**
	 * ">" sets the start of the column's range and "<" its end, so two bounds on one column make
	 * one Range.
	 */
	private static void addBound(List<Range> group, Matcher condition) {
		byte[] column = Bytes.toBytes(condition.group(1));
		Range range = null;
		for (Range r : group) {
			if (Bytes.equals(r.getColumn(), column)) {
				range = r;
			}
		}
		if (range == null) {
			range = new Range(column);
			group.add(range);
		}
		// Quotes are dropped; the bound is the text's UTF-8 bytes.
		String value = condition.group(3) != null ? condition.group(3) : condition.group(4);
		if (condition.group(2).equals(">")) {
			// A second ">" on the same column replaces the first start.
			range.setStart(Bytes.toBytes(value));
		} else {
			range.setEnd(Bytes.toBytes(value));
		}
	}
}
