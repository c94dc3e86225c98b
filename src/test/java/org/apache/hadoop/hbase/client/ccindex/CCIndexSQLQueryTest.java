/*
 * Checks how CCIndexSQLQuery.initQuery turns a where clause into groups of column ranges, using
 * show so each expected string compares the whole parse at once.
 */
package org.apache.hadoop.hbase.client.ccindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class CCIndexSQLQueryTest {

	/**
	 * Each group starts with a bar, and each range prints as column(start,end); a missing bound
	 * prints as null.
	 */
	static String show(Range[][] ranges) {
		StringBuilder sb = new StringBuilder();
		for (Range[] range : ranges) {
			sb.append("|");
			for (Range r : range)
				sb.append(" " + Bytes.toString(r.getColumn()) + "(" + Bytes.toString(r.getStart()) + ","
						+ Bytes.toString(r.getEnd()) + ")");
		}
		return sb.toString();
	}

	@Test
	public void readsTheWhereClause() {
		// The or splits the ranges into two groups, the two bounds on cf:a merge into one range,
		// quotes are stripped, and order by and limit add no ranges.
		assertEquals("| cf:a(1,9) cf:b(null,x)| cf:b(y z,null)", show(new CCIndexSQLQuery(
				"select cf:a, cf:b from t  where cf:a>'1' and cf:b<x and cf:a<'9' or cf:b>'y z' "
						+ "order by count(cf:a:vint) desc limit 0,10").initQuery()));
		assertEquals(0, new CCIndexSQLQuery("select cf:a from t").initQuery().length);
		// A where clause with no operator gives null, while a query with no where clause gives an
		// empty array.
		assertNull(new CCIndexSQLQuery("select cf:a from t where cf:a").initQuery());
	}
}
