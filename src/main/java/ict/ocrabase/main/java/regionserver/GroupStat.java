/*
 * Accumulates per-group sums and counts over scanned rows. The constructor collects the sum, count
 * and avg columns into one template list and the group-by columns into another; when no group-by
 * columns exist, the template list itself is stored under DEFAULT_GROUPKEY. For each row, a caller
 * builds a key with generateGroupKeyName, fetches that group's accumulators with findGroupList,
 * then feeds the row to addToStatField. The groupkey, strgroupkey and cellvalue fields are scratch
 * values overwritten on every call.
 */
package ict.ocrabase.main.java.regionserver;

import com.ict.hbase.calserver.CalScan.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 根据GroupBy条件对结果集进行分组统计
 */
public class GroupStat {
	private static final Log LOG = LogFactory.getLog(GroupStat.class);
	/**
	 * The key used when there is no grouping, and for single-column grouping when that column is
	 * absent or empty.
	 */
	public static byte[] DEFAULT_GROUPKEY = Bytes.toBytes("$");
	/**
	 * Placed before each value in a multi-column key; EMPTY_KEY is appended for a missing or empty
	 * value, so that column still keeps its position in the key.
	 */
	public static String SPLIT_KEY = "^";
	public static String EMPTY_KEY = SPLIT_KEY + "$";
	private boolean needgroup = false;
	//Group By的列集合
	private final List<CellResult> GROUPS_LIST_TEMPLATE = new ArrayList<CellResult>();
	//普通统计的字段列表
	private final List<CellResult> STAT_FIELD = new ArrayList<CellResult>();
	private List<CellResult> TEMP_STAT_FIELD;
	//统计结果
	private final Map<byte[], List<CellResult>> STAT_RESULT = new TreeMap<byte[], List<CellResult>>(
			Bytes.BYTES_COMPARATOR);
	//分组生成的组Key
	private byte[] groupkey = null;
	private StringBuilder strgroupkey = null;
	private byte[] cellvalue = null;
	private final List<StatField> rules;

	public GroupStat(List<StatField> rules) {
		this.rules = rules;
		initStatField();
		initGroupUtil();
	}

	/*
	 * 初始化
	 */
	public void initGroupUtil() {
		for (StatField rule : rules) {
			if (rule.getOp().equals(Operator.group)) {
				this.needgroup = true;
				CellResult cell = new CellResult(rule.getFamily(),
						rule.getCellname(), rule.getType());
				// contains uses CellResult equality, so a column named twice as a group column
				// appears once in the key.
				if (!GROUPS_LIST_TEMPLATE.contains(cell)) {
					GROUPS_LIST_TEMPLATE.add(cell);
				}
			}
		}
		if (!needgroup) {
			// Without grouping, the template list is the single group's accumulator under
			// DEFAULT_GROUPKEY.
			STAT_RESULT.put(DEFAULT_GROUPKEY, STAT_FIELD);
		}
		LOG.info("Init Group By Rules Successfully...");
	}

	public void initStatField() {
		for (StatField rule : rules) {
			// CellResult equality ignores the operator, so a column requested under both sum and
			// avg gets one shared accumulator.
			if (rule.getOp().equals(Operator.sum)
					|| rule.getOp().equals(Operator.count)
					|| rule.getOp().equals(Operator.avg)) {
				CellResult cell = new CellResult(rule.getFamily(),
						rule.getCellname(), rule.getType());
				if (!STAT_FIELD.contains(cell)) {
					STAT_FIELD.add(cell);
				}
			}
		}
		LOG.info("Init Stat Field Rules Successfully...");
	}

	/**
	 * 根据GroupBy列集合生成组Key
	 * 
	 * @param result
	 *            当前的行数据
	 */
	public byte[] generateGroupKeyName(Result result) {
		// With one group column, numeric values become decimal text, e.g. int 42 gives "42". Other
		// types use the raw bytes as the key. A missing or empty value gives DEFAULT_GROUPKEY.
		if (GROUPS_LIST_TEMPLATE.size() == 1) {
			cellvalue = result.getValue(GROUPS_LIST_TEMPLATE.get(0).family,
					GROUPS_LIST_TEMPLATE.get(0).cellname);
			if (cellvalue == null || cellvalue.length == 0) {
				return DEFAULT_GROUPKEY;
			}
			// 将数字型的key转换成字符串
			switch (GROUPS_LIST_TEMPLATE.get(0).type) {
			case vint:
				groupkey = Bytes.toBytes(Bytes.toInt(cellvalue) + "");
				break;
			case vlong:
				groupkey = Bytes.toBytes(Bytes.toLong(cellvalue) + "");
				break;
			case vdouble:
				groupkey = Bytes.toBytes(Bytes.toDouble(cellvalue) + "");
				break;
			default:
				groupkey = cellvalue;
				break;
			}
			return groupkey;
		} else {
			// Each value is appended after SPLIT_KEY; for example int 3 followed by string "a"
			// gives "^3^a", and a missing first column gives "^$^a".
			strgroupkey = new StringBuilder();
			for (CellResult rt : GROUPS_LIST_TEMPLATE) {
				cellvalue = result.getValue(rt.family, rt.cellname);
				if (cellvalue != null && cellvalue.length > 0) {
					switch (rt.type) {
					case vint:
						strgroupkey
								.append(SPLIT_KEY + Bytes.toInt(cellvalue));
						break;
					case vlong:
						strgroupkey
								.append(SPLIT_KEY + Bytes.toLong(cellvalue));
						break;
					case vdouble:
						strgroupkey.append(SPLIT_KEY
								+ Bytes.toDouble(cellvalue));
						break;
					default:
						strgroupkey
								.append(SPLIT_KEY + Bytes.toString(cellvalue));
						break;
					}
				} else {
					strgroupkey.append(EMPTY_KEY);
				}
			}
			return Bytes.toBytes(strgroupkey.toString());
		}
	}

	/*
	 * 根据组Key返回对应的结果集列表
	 */
	public List<CellResult> findGroupList(byte[] groupkey) {
		// The TreeMap compares keys with BYTES_COMPARATOR, so keys regenerated for each row find
		// the same group by content.
		if (!STAT_RESULT.containsKey(groupkey)) {
			TEMP_STAT_FIELD = new ArrayList<CellResult>();
			for (CellResult cr : STAT_FIELD) {
				// The copy constructor gives the new group zeroed totals for every template column
				// in template order, so index i names the same column in every group.
				TEMP_STAT_FIELD.add(new CellResult(cr));
			}
			STAT_RESULT.put(groupkey, TEMP_STAT_FIELD);
		} else {
			TEMP_STAT_FIELD = STAT_RESULT.get(groupkey);
		}
		return TEMP_STAT_FIELD;
	}

	/**
	 * 将列的值加入到统计列表中
	 * 
	 * @param result
	 */
	public void addToStatField(Result result, List<CellResult> statfield) {
		for (CellResult cell : statfield) {
			cellvalue = result.getValue(cell.family, cell.cellname);
			// Only a missing value is skipped; a value of any other type is counted but adds
			// nothing to the sums.
			if (cellvalue != null) {
				switch (cell.type) {
				case vint:
					cell.count++;
					// Int and long values both add into the long sum; doubles add into dsum.
					cell.sum += Bytes.toInt(cellvalue);
					break;
				case vlong:
					cell.count++;
					cell.sum += Bytes.toLong(cellvalue);
					break;
				case vdouble:
					cell.count++;
					cell.dsum += Bytes.toDouble(cellvalue);
					break;
				default:
					cell.count++;
					break;
				}
			}
		}
	}

	public Map<byte[], List<CellResult>> getSTAT_RESULT() {
		return STAT_RESULT;
	}

	public List<CellResult> getSTAT_FIELD() {
		return STAT_FIELD;
	}

	public boolean isNeedgroup() {
		return needgroup;
	}

	public void setNeedgroup(boolean needgroup) {
		this.needgroup = needgroup;
	}

}
