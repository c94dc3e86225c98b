/*
 * Runs one region's share of a stat query. A ServerStat built from the CalScan's rules takes every
 * row that this region's scanner returns for the same scan. Its result then goes back to the
 * caller for merging.
 */
package com.ict.hbase.calserver;

import ict.ocrabase.main.java.regionserver.ServerStat;
import ict.ocrabase.main.java.regionserver.StatResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.coprocessor.BaseEndpointCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.RegionScanner;

/**
 * Scans its own region with the CalScan and hands every row to a ServerStat. It is registered
 * for every region by hbase.coprocessor.region.classes in hbase-site.xml.
 */
public class StatEndpoint extends BaseEndpointCoprocessor implements StatProtocol {

	public StatResult stat(CalScan scan) throws IOException {
		ServerStat stat = new ServerStat(scan.getRules());
		stat.setstartstopRow(scan.getStartRow(), scan.getStopRow());
		RegionScanner scanner = ((RegionCoprocessorEnvironment) getEnvironment())
				.getRegion().getScanner(scan);
		try {
			List<KeyValue> kvs = new ArrayList<KeyValue>();
			boolean more;
			do {
				// next appends one row's cells and reports whether more rows follow, so the row
				// from the last call is still processed before the loop ends.
				more = scanner.next(kvs);
				if (!kvs.isEmpty()) {
					stat.process(new Result(kvs));
					kvs.clear();
				}
			} while (more);
		} finally {
			scanner.close();
		}
		StatResult result = stat.getResult();
		stat.close();
		return result;
	}
}
