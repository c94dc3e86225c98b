/*
 * Runs per-row aggregation for one scan and packages the totals. The constructor builds a
 * GroupStat and then a RecordStat, passing the group flag to the latter. process routes each row
 * to its group's sum and count accumulators and, when distinct rules exist, to its distinct-value
 * sets. getResult wraps both result maps, the row range and the row count in a StatResult, and
 * mergerTempResult combines two such results into whichever holds more groups.
 */
package ict.ocrabase.main.java.regionserver;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 统计分析程序的调度者。
 *        它负责组件的创建，组件间的调度，返回结果的封装以及程序退出时资源的回收
 * 
 */
public class ServerStat {
	private static final Log LOG = LogFactory.getLog(ServerStat.class);
	private volatile boolean finished = false;
	private volatile boolean needgroup = false;
	private volatile boolean needdistinct = false;
	private final List<StatField> rules;
	/**
	 * These bounds hold until setstartstopRow replaces them; mergerTempResult keeps the smaller
	 * start and the larger stop.
	 */
	private byte[] startrowkey = Bytes.toBytes("0");
	private byte[] endrowkey = Bytes.toBytes("z");
	private long totalrow = 0;
	
	// GroupBy产生的组的列集合
	private List<CellResult> TEMP_STAT_FIELD;
	// 当前组key
	private byte[] groupkey = null;
	//GroupBy语句的操作者
	private GroupStat grouphandler = null;
	//Distinct语句的操作者
	private RecordStat recordhandler = null;
	//Distinct操作的临时结果集
	private List<Set<byte[]>> TEMP_STAT_RECORD;
	
	public ServerStat(List<StatField> rules) {
		this.rules = rules;
		grouphandler = new GroupStat(rules);
		this.needgroup=grouphandler.isNeedgroup();
		// RecordStat needs the group flag that GroupStat computes, so GroupStat must be built
		// first.
		recordhandler = new RecordStat(rules, this.needgroup);
		this.needdistinct = recordhandler.isNeeddistinct();
		LOG.info("Initialize ServerStat Successfully...");
	}

	public void process(Result result) throws IOException {
		// Every row counts toward totalrow, even one carrying none of the requested columns.
		this.totalrow++;
		// 创建groupkey
		if (needgroup) {
			groupkey = grouphandler.generateGroupKeyName(result);
			TEMP_STAT_FIELD = grouphandler.findGroupList(groupkey);
		} else {
			// All ungrouped rows update the same template list that GroupStat already holds under
			// DEFAULT_GROUPKEY.
			TEMP_STAT_FIELD = grouphandler.getSTAT_FIELD();
		}
		//GroupBy
		grouphandler.addToStatField(result, TEMP_STAT_FIELD);
		//Distinct
		if (this.needdistinct) {
			if (needgroup) {
				// Reuses the group key computed above, so a row's distinct sets and its sums land
				// in the same group.
				TEMP_STAT_RECORD = recordhandler.findRecordList(groupkey);
			} else {
				TEMP_STAT_RECORD = recordhandler.getSTAT_RECORD();
			}
			recordhandler.addToRecordField(result, TEMP_STAT_RECORD);
		}
	}

	/**
	 * 对Result集合进行处理
	 * 
	 * @param results
	 * @throws IOException
	 */
	public void process(List<Result> results) throws IOException {
		for (Result rs : results) {
			process(rs);
		}
	}

	public StatResult getResult() {
		StatResult result = new StatResult(grouphandler.getSTAT_RESULT(),
				recordhandler.getRECORD_RESULT(), startrowkey, endrowkey,
				totalrow, finished, rules);
		LOG.debug("Server Stat Return Result.");
		return result;
	}

	/**
	 * 释放数据占有的资源
	 */
	public void close() {
		// process and getResult must run before this, since both handlers are dropped here.
		this.finished = true;
		grouphandler = null;
		recordhandler = null;
		LOG.info("Server Stat finished on regionserver , exiting ...");
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setstartstopRow(byte[] start, byte[] stop) {
		this.startrowkey = start;
		this.endrowkey = stop;
	}

	public static StatResult mergerTempResult(StatResult leftrt,
			StatResult rightrt) {
		StatResult bigrt = null;
		StatResult smallrt = null;
		// The result with more groups receives the other's groups, so fewer entries move; on a
		// tie, the right result receives them.
		if (leftrt.getStatresult().size() > rightrt.getStatresult().size()) {
			bigrt = leftrt;
			smallrt = rightrt;
		} else {
			bigrt = rightrt;
			smallrt = leftrt;
		}
		// 合并GroupBy结果集
		List<CellResult> hitrows = null;
		List<CellResult> oldrows = null;
		Map<byte[], List<CellResult>> bigstatresult = bigrt.getStatresult();
		Map<byte[], List<CellResult>> smallstatresult = smallrt
				.getStatresult();
		for (Map.Entry<byte[], List<CellResult>> entry : smallstatresult.entrySet()) {
			if (bigstatresult.containsKey(entry.getKey())) {
				hitrows = bigstatresult.get(entry.getKey());
				oldrows = entry.getValue();
				// Totals are added by index, which relies on both sides having built their lists
				// from the same rules in the same order.
				for (int i = 0; i < entry.getValue().size(); i++) {
					hitrows.get(i).dsum += oldrows.get(i).dsum;
					hitrows.get(i).sum += oldrows.get(i).sum;
					hitrows.get(i).count += oldrows.get(i).count;
				}

			} else {
				// A group found only on the smaller side is moved over by reference.
				bigstatresult.put(entry.getKey(), entry.getValue());
			}
		}
		// 合并起止行键
		if (Bytes.compareTo(bigrt.getStartrowkey(), smallrt.getStartrowkey()) > 0) {
			bigrt.setStartrowkey(smallrt.getStartrowkey());
		}
		if (Bytes.compareTo(bigrt.getStoprowkey(), smallrt.getStoprowkey()) < 0) {
			bigrt.setStoprowkey(smallrt.getStoprowkey());
		}
		bigrt.setTotalrownum(bigrt.getTotalrownum() + smallrt.getTotalrownum());
		// 合并Distinct结果集
		if (bigrt.isNeeddistinct()) {
			List<FieldCell> mergerecord = StatUtils.getRecordList(bigrt
					.getRules());
			Set<byte[]> bigset = null;
			Set<byte[]> smallset = null;
			for (Map.Entry<byte[], List<Set<byte[]>>> entry : smallrt
					.getRecordresult().entrySet()) {
				if (bigrt.getRecordresult().containsKey(entry.getKey())) {
					for (int i = 0; i < mergerecord.size(); i++) {
						bigset = bigrt.getRecordresult().get(entry.getKey())
								.get(i);
						smallset = smallrt.getRecordresult().get(entry.getKey())
								.get(i);
						Iterator<byte[]> it = smallset.iterator();
						while (it.hasNext()) {
							bigset.add(it.next());
							it.remove();
						}
					}
				} else {
					bigrt.getRecordresult().put(entry.getKey(), entry.getValue());
				}
			}
		}
		return bigrt;
	}

}
