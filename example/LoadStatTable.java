/**
 * The README's example: creates stat_table with family cf1 in two regions and puts a dozen rows,
 * cf1:c1 an int, cf1:c2 a long, cf1:c3 a double and cf1:c4 a string.
 */
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class LoadStatTable {
	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		HBaseAdmin admin = new HBaseAdmin(conf);
		// Dropping an existing table lets the example run again; HBase deletes only a disabled
		// table.
		if (admin.tableExists("stat_table")) {
			admin.disableTable("stat_table");
			admin.deleteTable("stat_table");
		}
		HTableDescriptor desc = new HTableDescriptor("stat_table");
		desc.addFamily(new HColumnDescriptor("cf1"));
		// The single split key makes two regions: row01 to row06, then row07 to row12.
		admin.createTable(desc, new byte[][] { Bytes.toBytes("row07") });
		HTable table = new HTable(conf, "stat_table");
		byte[] cf1 = Bytes.toBytes("cf1");
		for (int i = 1; i <= 12; i++) {
			// Two digits keep keys in numeric order under byte sorting, so row10 follows row09.
			Put put = new Put(Bytes.toBytes(String.format("row%02d", i)));
			put.add(cf1, Bytes.toBytes("c1"), Bytes.toBytes(i % 3));
			put.add(cf1, Bytes.toBytes("c2"), Bytes.toBytes(i * 100L));
			put.add(cf1, Bytes.toBytes("c3"), Bytes.toBytes(i * 1.5));
			put.add(cf1, Bytes.toBytes("c4"), Bytes.toBytes("s" + (i % 4)));
			table.put(put);
		}
		table.close();
		System.out.println("stat_table loaded with 12 rows in 2 regions");
	}
}
