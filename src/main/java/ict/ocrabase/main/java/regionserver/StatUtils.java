/*
 * Static helpers that pick out the stat and distinct fields of a rule list and order group keys by
 * one aggregate. getSortedKeys dispatches on the sort rule's operator: count, sum and avg read
 * CellResult totals, while distinct decodes the 8-byte counts of the counted map
 * StatResult.setRecordResultFlag builds. Each sort finds the field's position in getStatList or
 * getRecordRuleList order, pairs each group key with its value, sorts the pairs and returns the
 * keys.
 */
package ict.ocrabase.main.java.regionserver;

import com.ict.hbase.calserver.CalScan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class StatUtils {
	/**
	 * 根据sortrule解析，返回排序group键值
	 * @param sortrule
	 * @param rules
	 * @param stat_result
	 * @param distinct_result
	 * @param isdesc
	 * @return
	 */
		public static List<byte[]> getSortedKeys(StatField sortrule,List<StatField> rules, Map<byte[], List<CellResult>>  stat_result, 
													Map<byte[], List<byte[]>> distinct_result, final boolean isdesc) {
		// Any other operator returns an empty list.
		if(sortrule.getOp().equals(CalScan.Operator.distinct))//按照record排序,需要排序所有
			return getSortedKeysByDistinct(sortrule,rules, distinct_result, isdesc);
		else if(sortrule.getOp().equals(CalScan.Operator.count) || sortrule.getOp().equals(CalScan.Operator.sum) || sortrule.getOp().equals(CalScan.Operator.avg))
			return getSortedKeysByStatField(sortrule, rules, stat_result, isdesc);
		else
			return new ArrayList<byte[]>();
	}
	
	/**
	 * 根据统计集合中的字段排序
	 * @param sortrule
	 * @param rules
	 * @param stat_result
	 * @param isdesc
	 * @return
	 */
	public static List<byte[]>getSortedKeysByStatField(StatField sortrule, 
			List<StatField> rules, Map<byte[], List<CellResult>> stat_result, final boolean isdesc){
		// Precondition: sortrule's family and cellname must match an entry of getStatList, else
		// cellindex ends at its size and indexes past the known fields.
		List<byte[]> sortgroupkey = new ArrayList<byte[]>();
		List<CellResult> stat_list = StatUtils.getStatList(rules);
		//在stat_result的所有cellresult里面索引到需要排序的字段位置信息
		int cellindex = 0;	
		for(CellResult cr : stat_list) {
			// The match ignores the operator, so the op only chooses which total of the matched
			// CellResult is read.
			if(Bytes.equals(cr.family, sortrule.family) && Bytes.equals(cr.cellname, sortrule.cellname))
					break;
			++cellindex;
		}
		
		if(sortrule.getOp().equals(CalScan.Operator.count)) {
			//按照count排序，count均为long类型
			long count = 0;
			List<Pair<Long,byte[]>> sortlist = new ArrayList<Pair<Long,byte[]>>();
			//将数据转入sortlist，准备排序
			for(Map.Entry<byte[], List<CellResult>> entry : stat_result.entrySet()){
				count = entry.getValue().get(cellindex).count;	
				sortlist.add(new Pair<Long,byte[]>(new Long(count),entry.getKey()));
			}
			Collections.sort(sortlist, new Comparator<Pair<Long,byte[]>>(){
				@Override
				public int compare(Pair<Long, byte[]> left, Pair<Long, byte[]> right) {
					long le = left.getFirst().longValue();
					long rg = right.getFirst().longValue();
					// Swapping the arguments gives descending order; Collections.sort is stable,
					// so ties keep stat_result's key order.
					return isdesc ? Long.compare(rg, le) : Long.compare(le, rg);
				}
			});
			//将排好序的key写入sortgroupkey
			for(Pair<Long,byte[]> pa : sortlist)
				sortgroupkey.add(pa.getSecond());
			sortlist.clear();//清空内容
		}else {
			//如果按照SUM或者AVG函数排序，具体还有判断类型，按照Long、Double区分
			if(sortrule.getType().equals(Valuetype.vint) || sortrule.getType().equals(Valuetype.vlong)) {
				//按照SUM或者AVG排序，类型为Long的
				long sum = 0;
				long count = 0;	//用于AVG
				long avg = 0;
				List<Pair<Long,byte[]>> sortlist = new ArrayList<Pair<Long,byte[]>>();
				for(Map.Entry<byte[], List<CellResult>> entry : stat_result.entrySet()){
					//判断需要排序的统计数据类型
					if(sortrule.getOp().equals(CalScan.Operator.sum)) {
						sum = entry.getValue().get(cellindex).sum;
						sortlist.add(new Pair<Long,byte[]>(new Long(sum),entry.getKey()));
					}else if(sortrule.getOp().equals(CalScan.Operator.avg)) {
						sum = entry.getValue().get(cellindex).sum;
						count = entry.getValue().get(cellindex).count;
						if(count==0) {
							avg = 0l;
						}else {
							// Integer division truncates: sum 7, count 2 gives 3. A zero count
							// yields 0 instead of an ArithmeticException.
							avg = sum/count;
						}
						sortlist.add(new Pair<Long,byte[]>(new Long(avg),entry.getKey()));
					}
				}
				Collections.sort(sortlist, new Comparator<Pair<Long,byte[]>>(){
					@Override
					public int compare(Pair<Long, byte[]> left, Pair<Long, byte[]> right) {
						long le = left.getFirst().longValue();
						long rg = right.getFirst().longValue();
						return isdesc? Long.compare(rg, le):Long.compare(le, rg);
					}
				});
				//将排好序的key写入sortgroupkey
				for(Pair<Long,byte[]> pa : sortlist)
					sortgroupkey.add(pa.getSecond());	
				sortlist.clear();//清空内容
			}else if(sortrule.getType().equals(Valuetype.vdouble)){
				double dsum = 0;
				long count = 0;	//用于AVG
				double avg = 0;
				List<Pair<Double,byte[]>> sortlist = new ArrayList<Pair<Double,byte[]>>();
				for(Map.Entry<byte[], List<CellResult>> entry : stat_result.entrySet()){
					//判断需要排序的统计数据类型
					if(sortrule.getOp().equals(CalScan.Operator.sum)) {
						dsum = entry.getValue().get(cellindex).dsum;
						sortlist.add(new Pair<Double,byte[]>(new Double(dsum),entry.getKey()));
					}else if(sortrule.getOp().equals(CalScan.Operator.avg)) {
						dsum = entry.getValue().get(cellindex).dsum;
						count = entry.getValue().get(cellindex).count;
						if(count==0) {
							avg = 0.0f;
						}else {
							// Floating division keeps the fraction: 7.0 / 2 gives 3.5.
							avg = dsum/count;
						}
						sortlist.add(new Pair<Double,byte[]>(new Double(avg),entry.getKey()));
					}
				}
				Collections.sort(sortlist, new Comparator<Pair<Double,byte[]>>(){
					@Override
					public int compare(Pair<Double, byte[]> left, Pair<Double, byte[]> right) {
						double le = left.getFirst().doubleValue();
						double rg = right.getFirst().doubleValue();
						// Double.compare places NaN after every other value in ascending order.
						return isdesc ?Double.compare(rg, le):Double.compare(le, rg);
					}
				});
				//将排好序的key写入sortgroupkey
				for(Pair<Double,byte[]> pa : sortlist)
					sortgroupkey.add(pa.getSecond());
				sortlist.clear();//清空内容
			}
		}
		return sortgroupkey;
	}
	
	
	/**
	 * The index is the field's position in getRecordRuleList, the order the counts are stored in;
	 * each value must be an 8-byte long for Bytes.toLong.
	 */
	public static List<byte[]>getSortedKeysByDistinct(StatField sortrule, 
			List<StatField> rules,Map<byte[], List<byte[]>> distinct_result, final boolean isdesc){
		List<byte[]> sortgroupkey = new ArrayList<byte[]>();
		List<StatField> dist_list = StatUtils.getRecordRuleList(rules);
		//在distinct_result每组结果中索引到需要排序的distinct字段位置信息
		int cellindex = 0;	
		for(StatField sf : dist_list) {
			if(Bytes.equals(sf.family, sortrule.family) && Bytes.equals(sf.cellname, sortrule.cellname))
					break;
			++cellindex;
		}
		long count = 0;
		List<Pair<Long,byte[]>> sortlist = new ArrayList<Pair<Long,byte[]>>();
		//将数据转入sortlist，准备排序
		for(Map.Entry<byte[], List<byte[]>> entry : distinct_result.entrySet()){
			count = Bytes.toLong(entry.getValue().get(cellindex));	
			sortlist.add(new Pair<Long,byte[]>(new Long(count),entry.getKey()));
		}
		Collections.sort(sortlist, new Comparator<Pair<Long,byte[]>>(){
			@Override
			public int compare(Pair<Long, byte[]> left, Pair<Long, byte[]> right) {
				long le = left.getFirst().longValue();
				long rg = right.getFirst().longValue();
				return isdesc ? Long.compare(rg, le) : Long.compare(le, rg);
			}
		});
		//将排好序的key写入sortgroupkey
		for(Pair<Long,byte[]> pa : sortlist)
			sortgroupkey.add(pa.getSecond());
		sortlist.clear();//清空内容
		return sortgroupkey;
	}
	
	
	
	/**
	 * 通过所有统计字段规则来建立CellResult对应的临时结果集
	 * @param rules
	 * @return
	 */
	public static List<CellResult> getStatList(List<StatField> rules) {
		// One CellResult per count, sum or avg rule in first-seen order, skipping any cell
		// contains already reports, so several ops on one column can share a single entry.
		List<CellResult> statlist = new ArrayList<CellResult>();
		for (StatField rule : rules) {
			if (rule.getOp().equals(CalScan.Operator.count) || rule.getOp().equals(CalScan.Operator.sum) || rule.getOp().equals(CalScan.Operator.avg)){
				CellResult cell =new CellResult(rule.getFamily(),rule.getCellname(),rule.getType());
				if(!statlist.contains(cell)) {
					statlist.add(cell);
				}
			}
		}
		return statlist;
	}
	
	/**
	 * 用于一次性获取所有的有关record的结果集，来用于sort
	 * @param rules
	 * @return
	 */
	public static List<FieldCell> getRecordList(List<StatField> rules) {
		// Same filtering for distinct rules, building FieldCell entries from family and cellname.
		List<FieldCell> recordrules = new ArrayList<FieldCell>();
		for (StatField rule : rules) {
			if (rule.getOp().equals(CalScan.Operator.distinct)){
				FieldCell cell = new FieldCell(rule.getFamily(),rule.getCellname());
				if(!recordrules.contains(cell))
					recordrules.add(cell);
			}
		}
		return recordrules;
	}
	
	
	public static List<StatField> getRecordRuleList(List<StatField> rules){
		// Keeps the distinct StatField objects; their order fixes the count index used by
		// StatResult and getSortedKeysByDistinct.
		List<StatField> recordrules = new ArrayList<StatField>();
		for(StatField rule : rules ) {
			if (rule.getOp().equals(CalScan.Operator.distinct)){
				if(!recordrules.contains(rule))
					recordrules.add(rule);
			}
		}
		return recordrules;
	}

}
