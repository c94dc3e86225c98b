/*
 * Checks StatUtils.getSortedKeys over three hand-made groups. Each group holds a long cell for l,
 * a double cell for d and a distinct count. Each case names the sort rule, the descending flag and
 * the expected key order.
 */
package ict.ocrabase.main.java.regionserver;

import static ict.ocrabase.main.java.regionserver.ServerStatTest.CF;
import static ict.ocrabase.main.java.regionserver.ServerStatTest.keys;
import static ict.ocrabase.main.java.regionserver.ServerStatTest.rule;
import static org.junit.Assert.assertEquals;

import com.ict.hbase.calserver.CalScan.Operator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class StatUtilsTest {

	@Test
	public void getSortedKeys() {
		List<StatField> rules = Arrays.asList(rule(Operator.sum, "l", Valuetype.vlong),
				rule(Operator.avg, "d", Valuetype.vdouble), rule(Operator.distinct, "s", Valuetype.vstring));
		Map<byte[], List<CellResult>> stats = new TreeMap<byte[], List<CellResult>>(Bytes.BYTES_COMPARATOR);
		Map<byte[], List<byte[]>> distincts = new TreeMap<byte[], List<byte[]>>(Bytes.BYTES_COMPARATOR);
		// group: long sum and count, double sum and count, distinct count
		Object[][] groups = { { "g1", 30L, 3L, 1.0, 1L, 2L }, { "g2", 20L, 1L, 9.0, 3L, 5L },
				{ "g3", 25L, 0L, 5.0, 0L, 1L } };
		for (Object[] g : groups) {
			// CellResult takes the double sum first, then the long sum and the count.
			stats.put(Bytes.toBytes((String) g[0]), Arrays.asList(
					new CellResult(0, (Long) g[1], (Long) g[2], CF, Bytes.toBytes("l"), Valuetype.vlong),
					new CellResult((Double) g[3], 0, (Long) g[4], CF, Bytes.toBytes("d"), Valuetype.vdouble)));
			distincts.put(Bytes.toBytes((String) g[0]), Arrays.asList(Bytes.toBytes((Long) g[5])));
		}
		// false sorts ascending: count l is 0, 1, 3 for g3, g2, g1. avg puts a zero count lowest,
		// so g3 (25 over 0) leads g1 (10) and g2 (20). For d, g3 likewise leads g1 (1.0) and g2
		// (3.0).
		Object[][] cases = { { Operator.count, "l", Valuetype.vlong, false, "g3", "g2", "g1" },
				{ Operator.count, "l", Valuetype.vlong, true, "g1", "g2", "g3" },
				{ Operator.sum, "l", Valuetype.vlong, true, "g1", "g3", "g2" },
				{ Operator.avg, "l", Valuetype.vlong, false, "g3", "g1", "g2" },
				{ Operator.sum, "d", Valuetype.vdouble, true, "g2", "g3", "g1" },
				{ Operator.avg, "d", Valuetype.vdouble, false, "g3", "g1", "g2" },
				{ Operator.distinct, "s", Valuetype.vstring, true, "g2", "g1", "g3" },
				{ Operator.distinct, "s", Valuetype.vstring, false, "g3", "g1", "g2" } };
		for (Object[] c : cases) {
			List<byte[]> sorted = StatUtils.getSortedKeys(rule((Operator) c[0], (String) c[1], (Valuetype) c[2]),
					rules, stats, distincts, (Boolean) c[3]);
			assertEquals(c[0] + ":" + c[1], Arrays.asList(c[4], c[5], c[6]), keys(sorted));
		}
		// A group rule gives no sort key, so the list is empty.
		assertEquals(0, StatUtils.getSortedKeys(rule(Operator.group, "l", Valuetype.vlong), rules,
				stats, distincts, true).size());
	}
}
