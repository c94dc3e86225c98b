/*
 * Checks SQLParse on whole select lines: what a full line yields, lines it must refuse, a column
 * named desc and a line without where.
 */
package ict.ocrabase.main.java.regionserver.statclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.Test;

public class SQLParseTest {

	@Test
	public void parsesAFullLine() throws Exception {
		SQLParse parse = new SQLParse("select count(cf1:c1:vint),sum(cf1:c2:vlong),distinct(cf1:c4:vstring) "
				+ "from stat_table <row1,row5> where cf1:c2>'0' and cf1:c2<'9' group by cf1:c1:vint "
				+ "order by sum(cf1:c2:vlong) desc limit 2,5");
		assertTrue(parse.startParseLine());
		assertEquals("stat_table", parse.getTablename());
		// The group by column is added after the selected stats as a group rule.
		assertEquals("[count:cf1:c1:vint, sum:cf1:c2:vlong, distinct:cf1:c4:vstring, group:cf1:c1:vint]",
				parse.getRules().toString());
		assertTrue(parse.isNeedsort());
		assertEquals("sum:cf1:c2:vlong", parse.getSortrule().toString());
		assertTrue(parse.isNeeddesc());
		assertEquals(new Pair<Integer, Integer>(2, 5), parse.getLimits());
		assertEquals("row1", Bytes.toString(parse.getKeyrange().getFirst()));
		assertEquals("row5", Bytes.toString(parse.getKeyrange().getSecond()));
		// The plain line keeps only family:qualifier, drops the key range, leaving two spaces, and
		// ends after the where.
		assertEquals("select cf1:c1, cf1:c2, cf1:c4 from stat_table  where cf1:c2>'0' and cf1:c2<'9' ",
				parse.initNormalSqlLine());
	}

	@Test
	public void refusesBrokenLines() {
		// These lines, in turn, lack select and from, have no stat function, miss the value type
		// in group by, and give a limit above Integer.MAX_VALUE 2147483647.
		String[] lines = { "count(cf1:c1:vint) stat_table", "select cf1:c1 from t",
				"select count(cf1:c1:vint) from t where cf1:c1>'1' group by cf1:c1",
				"select count(cf1:c1:vint) from t where cf1:c1>'1' group by cf1:c1:vint "
						+ "order by count(cf1:c1:vint) limit 99999999999,1" };
		for (String line : lines) {
			try {
				new SQLParse(line).startParseLine();
				// Reached only if no ParseException was thrown.
				fail(line);
			} catch (ParseException e) {
			}
		}
	}

	@Test
	public void descInAColumnNameIsNoSortKeyword() throws Exception {
		SQLParse parse = new SQLParse("select count(cf1:c1:vint) from t where cf1:c1>'1' group by "
				+ "cf1:c1:vint order by sum(cf1:desc:vlong) asc");
		assertTrue(parse.startParseLine());
		assertEquals("sum:cf1:desc:vlong", parse.getSortrule().toString());
		assertFalse(parse.isNeeddesc());
	}

	@Test
	public void aLineWithoutWhereStopsBeforeGroupBy() throws Exception {
		SQLParse parse = new SQLParse("select count(cf1:c1:vint) from t group by cf1:c1:vint "
				+ "order by count(cf1:c1:vint) desc");
		// Without where, group by and order by are not read: no group rule is added and no sort is
		// set.
		assertTrue(parse.startParseLine());
		assertEquals(1, parse.getRules().size());
		assertFalse(parse.isNeedsort());
	}
}
