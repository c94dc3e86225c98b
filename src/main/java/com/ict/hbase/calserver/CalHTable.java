package com.ict.hbase.calserver;

import ict.ocrabase.main.java.regionserver.StatResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Threads;

/**
 * An HTable that runs a stat scan on each of its regions, one task per region, each known by its
 * id.
 */
public class CalHTable extends HTable {
	/**
	 * Ids count from 0 for each CalHTable; finished tasks stay in the map, so an id can be polled
	 * or read again.
	 */
	private final AtomicLong nextid = new AtomicLong(0);
	private final Map<Long, Future<StatResult>> tasks = new ConcurrentHashMap<Long, Future<StatResult>>();
	private final ExecutorService pool = Executors.newCachedThreadPool(Threads
			.getNamedThreadFactory("CalHTable", true));

	public CalHTable(Configuration conf, byte[] tablename) throws IOException {
		super(conf, tablename);
	}

	/**
	 * Starts the endpoint's call on every region of the table and returns the task ids.
	 */
	public List<Long> startStat(final CalScan scan) throws IOException {
		List<Long> ids = new ArrayList<Long>();
		// One task per region start key, so a table of two regions returns two ids.
		for (byte[] startkey : getStartKeys()) {
			final StatProtocol region = coprocessorProxy(StatProtocol.class, startkey);
			Long id = nextid.getAndIncrement();
			tasks.put(id, pool.submit(new Callable<StatResult>() {
				public StatResult call() throws IOException {
					return region.stat(scan);
				}
			}));
			ids.add(id);
		}
		return ids;
	}

	public boolean isFinished(Long id) {
		// An unknown id gives a null future and so a NullPointerException.
		return tasks.get(id).isDone();
	}

	/**
	 * Waits for the task and hands back its region's result; a failed task throws IOException.
	 */
	public StatResult getResult(Long id) throws IOException {
		try {
			return tasks.get(id).get();
		} catch (InterruptedException e) {
			throw new IOException(e);
		} catch (ExecutionException e) {
			// The region's own exception is passed on as the cause, not the executor's wrapper.
			throw new IOException(e.getCause());
		}
	}
}
