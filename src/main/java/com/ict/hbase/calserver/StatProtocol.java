package com.ict.hbase.calserver;

import ict.ocrabase.main.java.regionserver.StatResult;

import java.io.IOException;

import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;

/**
 * The region side call of a stat query: runs the scan's rules over one region.
 */
public interface StatProtocol extends CoprocessorProtocol {
	/**
	 * Runs inside one region server; CalHTable calls it once per region.
	 */
	StatResult stat(CalScan scan) throws IOException;
}
