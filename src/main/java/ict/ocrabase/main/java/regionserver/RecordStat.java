/*
 * Collects the distinct values of each column named by a distinct rule, kept separately per group
 * key. Each group maps to a list of sorted byte sets, one set per distinct column, in template
 * order. ServerStat passes in the group flag from GroupStat. Without grouping, the STAT_RECORD
 * list is registered under DEFAULT_GROUPKEY and every row goes into it; with grouping,
 * findRecordList creates a list the first time each key is seen.
 */
package ict.ocrabase.main.java.regionserver;

import com.ict.hbase.calserver.CalScan.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 根据需求或选择性的统计去重
 * 
 */
public class RecordStat {
	private static final Log LOG = LogFactory.getLog(RecordStat.class);
	private final List<FieldCell> RECORDS_LIST_TEMPLATE = new ArrayList<FieldCell>();
	/**
	 * Holds one set per distinct column, matched by index to RECORDS_LIST_TEMPLATE.
	 * BYTES_COMPARATOR makes duplicate values compare by content.
	 */
	private final List<Set<byte[]>> STAT_RECORD = new ArrayList<Set<byte[]>>();
	/**
	 * Holds the list last returned by findRecordList.
	 */
	private List<Set<byte[]>> TEMP_STAT_RECORD;
	private final Map<byte[], List<Set<byte[]>>> RECORD_RESULT = new TreeMap<byte[], List<Set<byte[]>>>(
			Bytes.BYTES_COMPARATOR);
	private boolean needdistinct = false;
	private boolean needgroup = false;
	private byte[] cellvalue = null;
	private final List<StatField> rules;

	public RecordStat(List<StatField> rules,boolean needgroup) {
		this.rules = rules;
		this.needgroup=needgroup;
		initRecordRules();
		LOG.info("Init Record List Successfully...");
	}

	/*
	 * 统计列的初始化
	 */
	public void initRecordRules() {
		for (StatField rule : rules) {
			if (rule.getOp() == Operator.distinct) {
				this.needdistinct = true;
				FieldCell cell = new FieldCell(rule.getFamily(),rule.getCellname());
				// FieldCell equality compares bytes, so a repeated distinct column gets a single
				// set.
				if (!RECORDS_LIST_TEMPLATE.contains(cell)) {
					RECORDS_LIST_TEMPLATE.add(cell);
				}
			}
		}
		if (needdistinct) {
			for (int i = 0; i < RECORDS_LIST_TEMPLATE.size(); i++) {
				STAT_RECORD.add(new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR));
			}
			if(!needgroup){
				RECORD_RESULT.put(GroupStat.DEFAULT_GROUPKEY, STAT_RECORD);
			}
		} else {
			// With no distinct rules, nothing is allocated and RECORD_RESULT stays empty.
			return;
		}
	}

	/*
	 * 根据组Key返回对应的结果集列表
	 */
	public List<Set<byte[]>> findRecordList(byte[] groupkey) {
		// A new key gets one empty set per template column, so index i in every group's list is
		// the same column.
		if (!RECORD_RESULT.containsKey(groupkey)) {
			TEMP_STAT_RECORD = new ArrayList<Set<byte[]>>();
			for (int i = 0; i < RECORDS_LIST_TEMPLATE.size(); i++) {
				TEMP_STAT_RECORD.add(new TreeSet<byte[]>(
						Bytes.BYTES_COMPARATOR));
			}
			RECORD_RESULT.put(groupkey, TEMP_STAT_RECORD);
		} else {
			TEMP_STAT_RECORD = RECORD_RESULT.get(groupkey);
		}
		return TEMP_STAT_RECORD;
	}

	/**
	 * 将列的值加入到统计列表中
	 * 
	 * @param result
	 */
	public void addToRecordField(Result result, List<Set<byte[]>> recordfield) {
		for (int i = 0; i < RECORDS_LIST_TEMPLATE.size(); i++) {
			cellvalue = result.getValue(RECORDS_LIST_TEMPLATE.get(i).getFamilyname(),
					RECORDS_LIST_TEMPLATE.get(i).getColumnname());
			// Missing values are skipped; a set keeps one copy of byte-equal values, so its size
			// is the number of different values seen.
			if (cellvalue != null) {
				recordfield.get(i).add(cellvalue);
			}
		}
	}

	public Map<byte[], List<Set<byte[]>>> getRECORD_RESULT() {
		return RECORD_RESULT;
	}

	public List<Set<byte[]>> getSTAT_RECORD() {
		return STAT_RECORD;
	}

	public boolean isNeeddistinct() {
		return needdistinct;
	}

}
