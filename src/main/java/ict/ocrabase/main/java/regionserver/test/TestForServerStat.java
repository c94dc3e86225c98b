/*
 * Benchmarks ServerStat by reading three rows from stat_table and feeding those same rows to
 * process five million times, printing the elapsed time every 200000 iterations. After marking the
 * stat finished, writetest takes the StatResult and orders its keys with StatUtils. It then
 * serializes the result to /root/hello.txt and prints it. readtest reads that file back into a new
 * StatResult, so writetest must have run first. main calls only writetest.
 */
package ict.ocrabase.main.java.regionserver.test;

import com.ict.hbase.calserver.CalScan;

import ict.ocrabase.main.java.regionserver.ServerStat;
import ict.ocrabase.main.java.regionserver.StatField;
import ict.ocrabase.main.java.regionserver.StatResult;
import ict.ocrabase.main.java.regionserver.StatUtils;
import ict.ocrabase.main.java.regionserver.Valuetype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class TestForServerStat {
	
	public static void main(String[] args) {
		try {
			writetest();
	    } catch (IOException e) {
		  e.printStackTrace();
	    } catch (Exception e) {
		  e.printStackTrace();
	    }
	}

	
	public static void writetest() throws Exception {
		List<StatField> rules = new ArrayList<StatField>();
		rules.add(new StatField(CalScan.Operator.group,Bytes.toBytes("cf1"),Bytes.toBytes("c1"),Valuetype.vint));
		// sortrule is only passed to getSortedKeys as the sort key and is not part of rules. An
		// equal field is added to rules separately on the next line.
		StatField sortrule = new StatField(CalScan.Operator.distinct,Bytes.toBytes("cf1"),Bytes.toBytes("c1"),Valuetype.vint);
		rules.add(new StatField(CalScan.Operator.distinct,Bytes.toBytes("cf1"),Bytes.toBytes("c1"),Valuetype.vint));
		
		ServerStat stat = new ServerStat(rules);
		stat.setstartstopRow(Bytes.toBytes("111"), Bytes.toBytes("222"));
		HTable table = new HTable("stat_table");
		Scan scan = new Scan();
		scan.setCaching(1000);
		ResultScanner rs = table.getScanner(scan);
		long startTime = System.currentTimeMillis();
		// Only the first three rows are read. If the table has fewer, next() returns null for the
		// rest, and those nulls are passed to process.
		Result rr1 = rs.next();
		Result rr2 = rs.next();
		Result rr3 = rs.next();
		rs.close();
		// Because the test uses index-- > 0, the body runs for index 4999999 down to 0. That is
		// 5000000 iterations and 15000000 process calls.
		int index = 5000000;
		long first = System.currentTimeMillis();
		while (index-- > 0) {
			stat.process(rr1);
			stat.process(rr2);
			stat.process(rr3);
			// The check fires at index 4800000, 4600000, down to 0, which is after every 200000
			// iterations: 25 reports in all, the last when index is 0.
			if(index % 200000 == 0){
				long second = System.currentTimeMillis();
				System.out.println(index+":"+(second-first)+"--200000");
				first = second;
			}
	    }
		System.out.println("Processed all row!");
		stat.setFinished(true);
		StatResult strt = stat.getResult();
		long stopTime = System.currentTimeMillis() ;
		System.out.println("Process Time "+(stopTime-startTime));
		strt.setRecordResultFlag();
		boolean sort = true;
		//sort
		if (sort){
			List<byte[]> sortedKeys = StatUtils.getSortedKeys(
					sortrule, rules, strt.getStatresult(),
					strt.getRecordresultlist(), true);
			strt.setSortResultFlag(sortedKeys,null);
		}
		long endTime = System.currentTimeMillis() ;
		System.out.println("Cost Time "+(endTime-startTime));
		// This fixed absolute path is the same file readtest opens.
		FileOutputStream fout = new FileOutputStream(new File("/root/hello.txt"));
		DataOutputStream out = new DataOutputStream(fout);
		strt.write(out);
		strt.showresult();
		stat.close();
		// The reported write time covers write, showresult and stat.close, but not closing out,
		// which happens after the measurement.
		long stopsTime = System.currentTimeMillis() ;
		System.out.println("\nwrite Serinized Time "+(stopsTime-endTime));
		out.close();
	}
	
	public static void readtest() throws IOException{
		long sttime = System.currentTimeMillis() ;
		FileInputStream fin = new FileInputStream(new File("/root/hello.txt"));
		DataInputStream in = new DataInputStream(fin);
		StatResult srt = new StatResult();
		// readFields must read the stream in the same layout that write produced in writetest.
		srt.readFields(in);
		srt.showresult();
		in.close();
		long ovtime = System.currentTimeMillis() ;
		System.out.println("Read Serinized Time "+(ovtime-sttime));
	}
	
}
