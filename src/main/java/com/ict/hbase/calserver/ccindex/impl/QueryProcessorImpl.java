package com.ict.hbase.calserver.ccindex.impl;

import com.ict.hbase.calserver.CalHTable;
import com.ict.hbase.calserver.CalScan;

import ict.ocrabase.main.java.regionserver.ServerStat;
import ict.ocrabase.main.java.regionserver.StatField;
import ict.ocrabase.main.java.regionserver.StatResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.ccindex.Range;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Starts a stat query on the regions of a table, reports its progress and folds the region
 * results together.
 */
public class QueryProcessorImpl {
	private static final Log LOG = LogFactory.getLog(QueryProcessorImpl.class);

	/**
	 * A row passes when every Range of one Range[] holds for it, for any of the Range[]. ">" keeps
	 * a greater value and "<" a smaller one; a row without the column does not pass. A null key
	 * bound is open.
	 */
	public List<Pair<CalHTable, List<Long>>> startQuery(byte[] startrow, byte[] stoprow,
			Range[][] ranges, List<StatField> rules, HTable table) throws IOException {
		// An empty start and stop row mean the table's first and last row.
		CalScan scan = new CalScan(startrow == null ? HConstants.EMPTY_START_ROW : startrow,
				stoprow == null ? HConstants.EMPTY_END_ROW : stoprow, rules);
		// No ranges, as for a line without where, leaves the scan unfiltered over the whole row
		// range.
		if (ranges.length > 0) {
			FilterList anyof = new FilterList(FilterList.Operator.MUST_PASS_ONE);
			for (Range[] range : ranges) {
				FilterList allof = new FilterList(FilterList.Operator.MUST_PASS_ALL);
				for (Range r : range) {
					// Splits "F:C" into family and qualifier.
					byte[][] fc = KeyValue.parseColumn(r.getColumn());
					if (r.getStart() != null)
						allof.addFilter(bound(fc, CompareOp.GREATER, r.getStart()));
					if (r.getEnd() != null)
						allof.addFilter(bound(fc, CompareOp.LESS, r.getEnd()));
				}
				anyof.addFilter(allof);
			}
			scan.setFilter(anyof);
		}
		// A new CalHTable per query, so its task ids start again at 0.
		CalHTable caltable = new CalHTable(table.getConfiguration(), table.getTableName());
		List<Pair<CalHTable, List<Long>>> tablelist = new ArrayList<Pair<CalHTable, List<Long>>>();
		tablelist.add(new Pair<CalHTable, List<Long>>(caltable, caltable.startStat(scan)));
		return tablelist;
	}

	private static SingleColumnValueFilter bound(byte[][] fc, CompareOp op, byte[] value) {
		SingleColumnValueFilter filter = new SingleColumnValueFilter(fc[0], fc[1], op, value);
		// Without this a row lacking the column would pass the bound.
		filter.setFilterIfMissing(true);
		return filter;
	}

	/**
	 * @return the finished share of all tasks, 1 when all are done
	 */
	public float checkFinish(List<Pair<CalHTable, List<Long>>> tablelist) {
		int total = 0;
		int finished = 0;
		for (Pair<CalHTable, List<Long>> pair : tablelist) {
			for (Long id : pair.getSecond()) {
				total++;
				if (pair.getFirst().isFinished(id))
					finished++;
			}
		}
		// No tasks counts as finished so a poller stops; 1 of 2 region tasks done gives 0.5.
		return total == 0 ? 1.0f : (float) finished / total;
	}

	/**
	 * @return the region results merged into one, or null when a task failed
	 */
	public StatResult getResult(List<Pair<CalHTable, List<Long>>> tablelist) {
		StatResult result = null;
		try {
			for (Pair<CalHTable, List<Long>> pair : tablelist) {
				for (Long id : pair.getSecond()) {
					StatResult part = pair.getFirst().getResult(id);
					// The first part is kept as is and each later one merged into it; no tasks
					// leaves null too.
					result = result == null ? part : ServerStat.mergerTempResult(result, part);
				}
			}
		} catch (IOException e) {
			// The first failure ends the merge; later tasks are not waited for.
			LOG.info("Stat task failed", e);
			return null;
		}
		return result;
	}
}
