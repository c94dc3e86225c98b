/*
 * Starts ZooKeeper and a one-master, one-region-server HBase under target/hbase-test, then loads
 * eight rows into stat_test split at r4. It then runs a grouped, sorted, limited query through
 * SQLStatus and checks the merged result and the refusal of mismatched operators and types. Both
 * tests share the cluster, which is stopped once after them.
 */
package ict.ocrabase.main.java.regionserver.statclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ict.ocrabase.main.java.regionserver.CellResult;
import ict.ocrabase.main.java.regionserver.StatResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs SQLStatus as TestForSQLStatus does, on a local HBase that this test starts with the
 * StatEndpoint of hbase-site.xml, over a table of two regions.
 */
public class SQLStatusTest {
	private static MiniZooKeeperCluster zookeeper;
	private static LocalHBaseCluster cluster;

	@BeforeClass
	public static void startHBase() throws Exception {
		Configuration conf = HBaseConfiguration.create();
		File dir = new File("target/hbase-test").getAbsoluteFile();
		// Deleting the directory first makes every run start with an empty root and empty
		// ZooKeeper data.
		FileUtil.fullyDelete(dir);
		conf.set("hbase.rootdir", new File(dir, "root").toURI().toString());
		// A port of -1 keeps the master and region server from opening their web info servers.
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.info.port", -1);
		zookeeper = new MiniZooKeeperCluster(conf);
		// ZooKeeper listens on the client port of the configuration, 2181 unless set, so clients
		// built from conf find it.
		zookeeper.setDefaultClientPort(conf.getInt("hbase.zookeeper.property.clientPort", 2181));
		zookeeper.startup(new File(dir, "zookeeper"));
		cluster = new LocalHBaseCluster(conf, 1, 1);
		cluster.startup();
		// The table can only be created once the master is up and initialized; this polls every
		// 200 ms without a limit.
		while (cluster.getActiveMaster() == null || !cluster.getActiveMaster().isInitialized()) {
			Thread.sleep(200);
		}
		HTableDescriptor desc = new HTableDescriptor("stat_test");
		desc.addFamily(new HColumnDescriptor("cf1"));
		// Split key r4 gives two regions: r1 to r3 and r4 to r8.
		new HBaseAdmin(conf).createTable(desc, new byte[][] { Bytes.toBytes("r4") });
		HTable table = new HTable(conf, "stat_test");
		// row, c1 int, c2 long, c3 double, c4 string; null is an absent column
		Object[][] rows = { { "r1", 1, 10L, 1.5, "a" }, { "r2", 1, 20L, 2.5, "b" },
				{ "r3", 2, 30L, 0.5, "a" }, { "r4", 2, 40L, 1.0, "a" }, { "r5", 3, 5L, 4.0, "c" },
				{ "r6", 1, null, 8.0, "x" }, { "r7", 3, 50L, null, "d" }, { "r8", 2, 0L, 9.0, "e" } };
		byte[] cf1 = Bytes.toBytes("cf1");
		List<Put> puts = new ArrayList<Put>();
		for (Object[] row : rows) {
			Put put = new Put(Bytes.toBytes((String) row[0]));
			put.add(cf1, Bytes.toBytes("c1"), Bytes.toBytes((Integer) row[1]));
			if (row[2] != null)
				put.add(cf1, Bytes.toBytes("c2"), Bytes.toBytes((Long) row[2]));
			if (row[3] != null)
				put.add(cf1, Bytes.toBytes("c3"), Bytes.toBytes((Double) row[3]));
			put.add(cf1, Bytes.toBytes("c4"), Bytes.toBytes((String) row[4]));
			puts.add(put);
		}
		table.put(puts);
		table.close();
	}

	@AfterClass
	public static void stopHBase() throws IOException {
		cluster.shutdown();
		cluster.join();
		zookeeper.shutdown();
	}

	@Test
	public void groupsSortsAndLimitsOverAllRegions() throws Exception {
		SQLStatus st = new SQLStatus("select count(cf1:c1:vint),sum(cf1:c2:vlong),"
				+ "avg(cf1:c3:vdouble),distinct(cf1:c4:vstring) from stat_test where cf1:c2>'0' "
				+ "group by cf1:c1:vint order by sum(cf1:c2:vlong) desc limit 0,2");
		st.start();
		long deadline = System.currentTimeMillis() + 60000;
		// Polls every 100 ms until all region tasks finish or 60 seconds pass; the asserts after
		// it fail on a timeout.
		while (st.getRate() < 1.0f && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(st.isIsfinished());
		assertEquals(1.0f, st.getRate(), 0);
		StatResult result = st.getStatresult();
		// r6 has no c2 and r8 has c2 0, so the where leaves six rows
		assertEquals(6, result.getTotalrownum());
		// each group: count c1, sum c2, dsum and count c3, distinct c4
		Object[][] expected = { { "2", 2L, 70L, 1.5, 2L, 1L }, { "3", 2L, 55L, 4.0, 1L, 2L },
				{ "1", 2L, 30L, 4.0, 2L, 2L } };
		Map<byte[], List<CellResult>> groups = result.getStatresult();
		// All three groups remain, so the limit 0,2 does not cut the result map.
		assertEquals(expected.length, groups.size());
		// Group 2 takes r3 from the first region and r4 from the second, so its sum 30+40=70 shows
		// the merge. Sorted by sum descending, the groups run 70, then 55 (5+50), then 30 (10+20).
		// Group 3 has one c3 since r7 lacks it. Distinct c4 is {a} for group 2 and two values each
		// for groups 1 and 3.
		for (int i = 0; i < expected.length; i++) {
			byte[] key = result.getSortedGroupKeys().get(i);
			assertEquals(expected[i][0], Bytes.toString(key));
			List<CellResult> cells = groups.get(key);
			assertEquals(expected[i][1], cells.get(0).count);
			assertEquals(expected[i][2], cells.get(1).sum);
			assertEquals((Double) expected[i][3], cells.get(2).dsum, 1e-9);
			assertEquals(expected[i][4], cells.get(2).count);
			assertEquals(expected[i][5], Bytes.toLong(result.getRecordresultlist().get(key).get(0)));
		}
		assertEquals(new Pair<Integer, Integer>(0, 2), st.getLimit());
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is swapped to capture showresult's output and restored in finally. The two
		// gpname: entries show that the display keeps to the limit of 2.
		System.setOut(new PrintStream(shown));
		try {
			result.showresult();
		} finally {
			System.setOut(out);
		}
		assertEquals(2, shown.toString().split("gpname:").length - 1);
	}

	@Test
	public void refusesSumOnAStringColumnAndIntOnAText() throws Exception {
		for (String line : new String[] { "select sum(cf1:c4:vstring) from stat_test where cf1:c2>'0'",
				"select count(cf1:c4:vint) from stat_test where cf1:c2>'0'" }) {
			try {
				// The constructor already throws IOException for both lines, before start is
				// called.
				new SQLStatus(line);
				fail(line);
			} catch (IOException e) {
				assertEquals("Stat Operator and ValueType doesn't match!", e.getMessage());
			}
		}
	}
}
