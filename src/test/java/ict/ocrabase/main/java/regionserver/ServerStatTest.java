/*
 * Tests ServerStat on rows built in memory. The helpers make one-row Results in family cf and
 * StatField rules on it, run a ServerStat over them, and turn group keys into strings. The tests
 * check group keys, per-type totals, distinct counts and the merging of two region results.
 */
package ict.ocrabase.main.java.regionserver;

import static org.junit.Assert.assertEquals;

import com.ict.hbase.calserver.CalScan.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class ServerStatTest {
	static final byte[] CF = Bytes.toBytes("cf");

	/** One row from column and value pairs, the columns in sorted order. */
	static Result row(Object... columnvalues) {
		List<KeyValue> kvs = new ArrayList<KeyValue>();
		for (int i = 0; i < columnvalues.length; i += 2) {
			kvs.add(new KeyValue(Bytes.toBytes("row"), CF, Bytes.toBytes((String) columnvalues[i]),
					(byte[]) columnvalues[i + 1]));
		}
		return new Result(kvs);
	}

	static StatField rule(Operator op, String column, Valuetype type) {
		return new StatField(op, CF, Bytes.toBytes(column), type);
	}

	/**
	 * Feeds all rows in one process call and returns the result without setting any start or stop
	 * row.
	 */
	static StatResult stat(List<StatField> rules, Result... rows) throws Exception {
		ServerStat stat = new ServerStat(rules);
		stat.process(Arrays.asList(rows));
		return stat.getResult();
	}

	/**
	 * The list keeps the map's iteration order, so the assertions check key order too.
	 */
	static List<String> keys(Iterable<byte[]> keys) {
		List<String> names = new ArrayList<String>();
		for (byte[] key : keys)
			names.add(Bytes.toString(key));
		return names;
	}

	@Test
	public void groupKeys() throws Exception {
		StatField count = rule(Operator.count, "a", Valuetype.vint);
		Result withgroup = row("g", Bytes.toBytes(42));
		// With no group rule, every row falls under the one key "$".
		assertEquals(Arrays.asList("$"),
				keys(stat(Arrays.asList(count), withgroup).getStatresult().keySet()));
		List<StatField> onegroup = Arrays.asList(rule(Operator.group, "g", Valuetype.vint), count);
		// The row without g and the row with an empty g add no key besides "$" and "42".
		assertEquals(Arrays.asList("$", "42"), keys(stat(onegroup, withgroup,
				row("a", Bytes.toBytes(1)), row("g", new byte[0])).getStatresult().keySet()));
		List<StatField> twogroups = Arrays.asList(rule(Operator.group, "g", Valuetype.vint),
				rule(Operator.group, "h", Valuetype.vstring), count);
		// With two group rules, the key joins the values with "^" and the absent h shows as "$",
		// giving ^5^$ and ^5^x.
		assertEquals(Arrays.asList("^5^$", "^5^x"), keys(stat(twogroups, row("g", Bytes.toBytes(5)),
				row("g", Bytes.toBytes(5), "h", Bytes.toBytes("x"))).getStatresult().keySet()));
	}

	@Test
	public void totalsByValueType() throws Exception {
		List<StatField> rules = Arrays.asList(rule(Operator.sum, "i", Valuetype.vint),
				rule(Operator.sum, "l", Valuetype.vlong), rule(Operator.avg, "d", Valuetype.vdouble),
				rule(Operator.count, "s", Valuetype.vstring));
		// Cells follow rule order: the int sum is 2+3=5 over 2 rows, the long sum is 10 over 1,
		// the double 1.5 goes to dsum with sum left at 0, and the string count is 1; the second
		// row has only i, so the other counts stay at 1.
		StatResult result = stat(rules, row("d", Bytes.toBytes(1.5), "i", Bytes.toBytes(2), "l",
				Bytes.toBytes(10L), "s", Bytes.toBytes("x")), row("i", Bytes.toBytes(3)));
		List<CellResult> cells = result.getStatresult().get(GroupStat.DEFAULT_GROUPKEY);
		long[][] sumandcount = { { 5, 2 }, { 10, 1 }, { 0, 1 }, { 0, 1 } };
		double[] dsums = { 0, 0, 1.5, 0 };
		for (int i = 0; i < cells.size(); i++) {
			assertEquals(sumandcount[i][0], cells.get(i).sum);
			assertEquals(sumandcount[i][1], cells.get(i).count);
			assertEquals(dsums[i], cells.get(i).dsum, 0);
		}
	}

	@Test
	public void distinctCountsAnEmptyValueButNotAnAbsentOne() throws Exception {
		StatResult result = stat(Arrays.asList(rule(Operator.distinct, "s", Valuetype.vstring)),
				row("s", new byte[0]), row("s", Bytes.toBytes("x")), row("s", Bytes.toBytes("x")),
				row("t", Bytes.toBytes("y")));
		// The flag turns each distinct set into its size as an 8-byte long: the empty value and x
		// count, the second x is a duplicate and the row with only t has no s, giving 2.
		result.setRecordResultFlag();
		assertEquals(2, Bytes.toLong(result.getRecordresultlist().get(GroupStat.DEFAULT_GROUPKEY).get(0)));
	}

	@Test
	public void mergerTempResult() throws Exception {
		List<StatField> rules = Arrays.asList(rule(Operator.group, "g", Valuetype.vint),
				rule(Operator.sum, "a", Valuetype.vlong), rule(Operator.distinct, "s", Valuetype.vstring));
		ServerStat left = new ServerStat(rules);
		left.setstartstopRow(Bytes.toBytes("b"), Bytes.toBytes("m"));
		ServerStat right = new ServerStat(rules);
		right.setstartstopRow(Bytes.toBytes("a"), Bytes.toBytes("k"));
		for (int g : new int[] { 1, 2, 4 })
			left.process(row("a", Bytes.toBytes(10L * g), "g", Bytes.toBytes(g), "s", Bytes.toBytes("x")));
		right.process(row("a", Bytes.toBytes(7L), "g", Bytes.toBytes(1), "s", Bytes.toBytes("z")));
		right.process(row("a", Bytes.toBytes(3L), "g", Bytes.toBytes(3), "s", Bytes.toBytes("y")));
		// Group 1 gets 10+7=17 over 2 rows with distinct {x, z}; groups 2 and 4 come only from
		// left and 3 only from right. The start row is the lower a, the stop row the higher m and
		// the row total 3+2=5. The group rule adds no cell, so cell 0 is the sum.
		StatResult merged = ServerStat.mergerTempResult(left.getResult(), right.getResult());
		merged.setRecordResultFlag();
		assertEquals(Arrays.asList("1", "2", "3", "4"), keys(merged.getStatresult().keySet()));
		long[][] sumcountdistinct = { { 17, 2, 2 }, { 20, 1, 1 }, { 3, 1, 1 }, { 40, 1, 1 } };
		int i = 0;
		for (byte[] key : merged.getStatresult().keySet()) {
			CellResult cell = merged.getStatresult().get(key).get(0);
			assertEquals(sumcountdistinct[i][0], cell.sum);
			assertEquals(sumcountdistinct[i][1], cell.count);
			assertEquals(sumcountdistinct[i++][2], Bytes.toLong(merged.getRecordresultlist().get(key).get(0)));
		}
		assertEquals("a", Bytes.toString(merged.getStartrowkey()));
		assertEquals("m", Bytes.toString(merged.getStoprowkey()));
		assertEquals(5, merged.getTotalrownum());
	}
}
