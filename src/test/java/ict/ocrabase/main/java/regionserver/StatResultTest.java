/*
 * Checks that a StatResult written with write and read back by readFields writes the same bytes
 * again. This holds both in its raw form, which keeps each group's distinct values, and after the
 * flags turn those into counts and add a sort order and limits.
 */
package ict.ocrabase.main.java.regionserver;

import static ict.ocrabase.main.java.regionserver.ServerStatTest.row;
import static ict.ocrabase.main.java.regionserver.ServerStatTest.rule;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ict.hbase.calserver.CalScan.Operator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.Test;

public class StatResultTest {

	static byte[] write(StatResult result) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		result.write(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	static StatResult read(byte[] bytes) throws IOException {
		StatResult result = new StatResult();
		result.readFields(new DataInputStream(new ByteArrayInputStream(bytes)));
		return result;
	}

	@Test
	public void rawAndCountedFormsReadBackTheSame() throws Exception {
		List<StatField> rules = Arrays.asList(rule(Operator.group, "g", Valuetype.vint),
				rule(Operator.count, "a", Valuetype.vint), rule(Operator.distinct, "s", Valuetype.vstring));
		StatResult result = ServerStatTest.stat(rules,
				row("a", Bytes.toBytes(1), "g", Bytes.toBytes(1), "s", Bytes.toBytes("x")),
				row("a", Bytes.toBytes(2), "g", Bytes.toBytes(2), "s", Bytes.toBytes("x")),
				row("g", Bytes.toBytes(2), "s", Bytes.toBytes("y")));
		byte[] raw = write(result);
		StatResult rawcopy = read(raw);
		assertArrayEquals(raw, write(rawcopy));
		// Rules are compared as sets, so their order after the round trip is not checked.
		assertEquals(new HashSet<StatField>(rules), new HashSet<StatField>(rawcopy.getRules()));
		// Raw group 2 still holds the values x and y themselves.
		assertEquals(Arrays.asList("x", "y"), ServerStatTest.keys(
				rawcopy.getRecordresult().get(Bytes.toBytes("2")).get(0)));

		result.setRecordResultFlag();
		// Keys 2 then 1 and limits 1 and 5 are given by hand, and the sorted keys must survive the
		// round trip as given.
		result.setSortResultFlag(Arrays.asList(Bytes.toBytes("2"), Bytes.toBytes("1")),
				new Pair<Integer, Integer>(1, 5));
		byte[] counted = write(result);
		StatResult countedcopy = read(counted);
		assertArrayEquals(counted, write(countedcopy));
		assertEquals(Arrays.asList("2", "1"), ServerStatTest.keys(countedcopy.getSortedGroupKeys()));
		// Group 2 has distinct count 2, but its count of a is 1 since the third row has no a.
		assertEquals(2, Bytes.toLong(countedcopy.getRecordresultlist().get(Bytes.toBytes("2")).get(0)));
		assertEquals(1, countedcopy.getStatresult().get(Bytes.toBytes("2")).get(0).count);
	}
}
