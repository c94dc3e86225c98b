/*
 * Holds one region scan's aggregate results and sends them as a Hadoop Writable: per-group
 * CellResult totals, per-group sets of distinct values, the start and stop rows and the row count.
 * setRecordResultFlag turns the distinct sets into 8-byte counts in recordresultlist.
 * setSortResultFlag stores an ordered key list and an optional limit. write emits rules, sort
 * state, rows, totals and then the distinct data in either counted or raw form, and readFields
 * reads back in exactly that order. showresult prints whichever view the flags select.
 */
package ict.ocrabase.main.java.regionserver;

import com.ict.hbase.calserver.CalScan;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Writable;

public class StatResult implements Writable {
	private static final Log LOG = LogFactory.getLog(StatResult.class);
	/**
	 * write and readFields leave this flag out, so it stays local to the instance that set it.
	 */
	private volatile boolean finished = false;	
	private volatile boolean needsort = false;  //是否需要排序
	private volatile boolean needdistinct = false;	//是否需要distinct统计
	/**
	 * Consulted only when needsort is true; set by setSortResultFlag or by readFields.
	 */
	private volatile boolean needlimits = false;
	
	private byte[] startrowkey = null; //起始行
	private byte[] stoprowkey = null; //结束行
	private long totalrownum = 0; //总共处理行
	
	/**
	 * The byte-array comparator makes keys compare by content, so equal group keys held in
	 * different arrays share one entry. StatUtils.getSortedKeysByStatField indexes each list by a
	 * field's position in getStatList, so list order must follow it.
	 */
	private Map<byte[], List<CellResult>> statresult = new TreeMap<byte[], List<CellResult>>( Bytes.BYTES_COMPARATOR);//临时统计结果
	private List<byte[]> sortedgroupkeys = new LinkedList<byte[]>();
	/**
	 * Per group, one set per distinct rule, in getRecordRuleList order; setRecordResultFlag reads
	 * the sets by that index.
	 */
	private Map<byte[], List<Set<byte[]>>> recordresult = new TreeMap<byte[], List<Set<byte[]>>> (Bytes.BYTES_COMPARATOR);
	
	/**
	 * Serialized first, so the reader has the rules before any result data.
	 */
	private List<StatField> rules = new ArrayList<StatField>();
	//用于最终，排序、limit
	private Pair<Integer,Integer>limits = new Pair<Integer,Integer>();

	
	/**
	 * Counted form of recordresult: per group, one Bytes.toBytes(long) count per distinct rule, in
	 * the same index order.
	 */
	private final Map<byte[], List<byte[]>> recordresultlist = new TreeMap<byte[], List<byte[]>> (Bytes.BYTES_COMPARATOR);
	
	/**
	 * Leaves every collection empty so readFields can fill them.
	 */
	public StatResult(){
		
	}
	
	/**
	 * Keeps the passed maps and list by reference rather than copying them.
	 */
	public  StatResult(Map<byte[], List<CellResult>> statresult,
			Map<byte[], List<Set<byte[]>>> recordresult, byte[] startrow, 
			byte[] stoprow, long totalnum, boolean finished, List<StatField> rules) {
		this.statresult = statresult;
		this.recordresult = recordresult;
		this.startrowkey = startrow;
		this.stoprowkey = stoprow;
		this.totalrownum = totalnum;
		this.finished = finished;
		this.rules = rules;
		// A null or empty recordresult leaves needdistinct false, so write then sends no distinct
		// section.
		if(recordresult != null && recordresult.size() > 0)
			needdistinct = true;
	}
	
	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isNeedsort() {
		return needsort;
	}

	public void setNeedsort(boolean needsort) {
		this.needsort = needsort;
	}

	public byte[] getStartrowkey() {
		return startrowkey;
	}

	public void setStartrowkey(byte[] startrowkey) {
		this.startrowkey = startrowkey;
	}

	public byte[] getStoprowkey() {
		return stoprowkey;
	}

	public void setStoprowkey(byte[] stoprowkey) {
		this.stoprowkey = stoprowkey;
	}

	public long getTotalrownum() {
		return totalrownum;
	}

	public void setTotalrownum(long totalrownum) {
		this.totalrownum = totalrownum;
	}

	public Map<byte[], List<CellResult>> getStatresult() {
		return statresult;
	}

	public void setStatresult(Map<byte[], List<CellResult>> statresult) {
		this.statresult = statresult;
	}
	
	
	public List<byte[]> getSortedGroupKeys() {
		return sortedgroupkeys;
	}

	public void setSortedGroupKeys(List<byte[]> sortedgps) {
		this.sortedgroupkeys = sortedgps;
	}

	public List<StatField> getRules() {
		return rules;
	}

	public void setRules(List<StatField> rules) {
		this.rules = rules;
	}
	
	public boolean isNeeddistinct() {
		return needdistinct;
	}
	
	public Map<byte[], List<Set<byte[]>>> getRecordresult() {
		return recordresult;
	}
	/**
	 * Does not update needdistinct, which only the full constructor and readFields set.
	 */
	public void setRecordresult(Map<byte[], List<Set<byte[]>>> recordresult) {
		this.recordresult = recordresult;
	}

	public Map<byte[], List<byte[]>> getRecordresultlist() {
		return recordresultlist;
	}

	/**
	 * Distinct counts are read from recordresultlist, so every shown group needs an entry there,
	 * put by setRecordResultFlag or by a counted readFields.
	 */
	public void showresult() {
		System.out.println("Need Sort:"+needsort);
		System.out.println("StartRow:"+Bytes.toString(startrowkey));
		System.out.println("StopRow:"+Bytes.toString(stoprowkey));
		System.out.println("TotalRow:"+totalrownum);
		System.out.println("Group Length:"+statresult.size());
		if(needsort){//需要排序
			List<byte[]> shownkeys = this.sortedgroupkeys;
			if(needlimits) {
				System.out.println("Limit :"+limits.getFirst()+":"+limits.getSecond());
				// "limit 11,99" shows the sorted groups from index 11, at most 99 of them.
				int from = Math.min(limits.getFirst(), shownkeys.size());
				// Clamping from keeps subList valid when the start is past the end, and the long
				// sum avoids int overflow for a huge count. With 20 keys and limit 11,99: from 11,
				// end min(110, 20) = 20, so 9 groups print.
				shownkeys = shownkeys.subList(from, (int) Math.min((long) from + limits.getSecond(), shownkeys.size()));
			}
			for(byte[] gp : shownkeys){
				 System.out.print("\n=====gpname:"+Bytes.toString(gp));
				 // Every key in sortedgroupkeys must also be a key of statresult.
				 System.out.printf("\tField len:"+this.statresult.get(gp).size());
				 for(CellResult cr : this.statresult.get(gp)){
					 System.out.printf("\tFamily:"+Bytes.toString(cr.family));
					 System.out.printf("\tField:"+Bytes.toString(cr.cellname));
					 System.out.printf("\tDSum:"+cr.dsum);
					 System.out.printf("\tSum:"+cr.sum);
					 System.out.printf("\tCount:"+cr.count);
				 }
				 if(needdistinct){
					 List<StatField> recordrules = StatUtils.getRecordRuleList(rules);
					for(int i = 0 ; i < recordrules.size() ; i++){
						if(recordrules.get(i).getOp().equals(CalScan.Operator.distinct)){
							// i indexes the record rule list, which matches the order of the
							// counts stored for each group.
							System.out.printf("\tdisCount:"+Bytes.toLong(recordresultlist.get(gp).get(i)));
						}
					}
				}
			}
		}else{
		//不需要排序
			for(Map.Entry<byte[], List<CellResult>> entry : statresult.entrySet()){
				System.out.print("\n==gpname:"+Bytes.toString(entry.getKey()));
				System.out.print(" Field leng:"+entry.getValue().size());
				 for(CellResult cr : entry.getValue()){
						 System.out.print(" Family:"+Bytes.toString(cr.family));
						 System.out.print(" Field:"+Bytes.toString(cr.cellname));
						 System.out.print(" DSum:"+cr.dsum);
						 System.out.print(" Sum:"+cr.sum);
						 System.out.print(" Count:"+cr.count);
				}
				 if(needdistinct){
						List<StatField> recordrules = StatUtils.getRecordRuleList(rules);
						for(int i = 0 ; i < recordrules.size() ; i++){
							if(recordrules.get(i).getOp().equals(CalScan.Operator.distinct)){
								System.out.printf("\tdisCount:"+Bytes.toLong(recordresultlist.get(entry.getKey()).get(i)));
							}
						}
					}
			}
		}
	}
	 
	/**
	 * 设置排序flag及结果集
	 * @param sortedgroupkeys
	 * @param limits
	 */	
	public void setSortResultFlag(List<byte[]> sortedgroupkeys, Pair<Integer,Integer> limits) {
		LOG.info("Set Sort StatField  Flag,Size is "+sortedgroupkeys.size());
		// A null limits clears needlimits but keeps the previous limits object.
		if(limits == null) {
			needlimits= false;
		}else {
			needlimits = true;
			this.limits = limits;
		}
		// Setting needsort makes write include the key list and the limit.
		this.needsort = true;
		this.sortedgroupkeys = sortedgroupkeys;
	}
	
	/**
	 * 用于统计，获取记录统计结果
	 */	
	public void setRecordResultFlag() {
		// Does nothing unless needdistinct is set, so a result built without distinct sets keeps
		// recordresultlist empty.
		if(!needdistinct)
			return;
		LOG.info("Set Record Result ,Size is "+recordresult.size());
		List<StatField> recordrules = StatUtils.getRecordRuleList(rules);
		List<Set<byte[]>> temprecordlist = null;
		List<byte[]> temprecordresult = null;
		int i;
		for(Map.Entry<byte[], List<Set<byte[]>> > entry : recordresult.entrySet()) {
			temprecordlist = entry.getValue();
			temprecordresult = new ArrayList<byte[]>();
			for(i=0; i < recordrules.size() ; i++){
				// Example: a group holding sets {a,b,c} and {x} yields [toBytes(3L), toBytes(1L)].
				// Each set is cleared after it is counted, so call this once; a second call would
				// record zeros.
				long discount = temprecordlist.get(i).size();
				temprecordlist.get(i).clear();
				temprecordresult.add(Bytes.toBytes(discount));
			}
			recordresultlist.put(entry.getKey(), temprecordresult);
		}
		LOG.info("Record Get Result Successfully. Size is "+recordresultlist.size());
	}
	
	
	
	@Override
	public void write(DataOutput out) throws IOException {
		// Field order here (rules, sort block, rows, row count, groups, distinct block) must match
		// readFields exactly.
		out.writeInt(rules.size());
		for(StatField cf : rules){//rules
			cf.write(out);
		}
		
		out.writeBoolean(needsort);
		if(needsort){
			// The key count goes first so the reader knows how many arrays follow.
			out.writeInt(sortedgroupkeys.size());
			for(byte[] gp : sortedgroupkeys){
				Bytes.writeByteArray(out, gp);
			}
			if(needlimits) {
				out.writeBoolean(true);
				out.writeInt(limits.getFirst());
				out.writeInt(limits.getSecond());
			}else {
				out.writeBoolean(false);
			}
			
		}
		// Bytes.writeByteArray writes a vint length before the bytes.
		Bytes.writeByteArray(out, this.startrowkey);
		Bytes.writeByteArray(out, this.stoprowkey);
		out.writeLong(this.totalrownum);
		
		out.writeInt(statresult.size());
		for(Map.Entry<byte[], List<CellResult>> entry : statresult.entrySet()){
			// The cell count precedes the group key, and readFields reads them in that order.
			out.writeInt(entry.getValue().size());
			Bytes.writeByteArray(out, entry.getKey());
			for(CellResult cr : entry.getValue()){
				Bytes.writeByteArray(out, cr.family);
				Bytes.writeByteArray(out, cr.cellname);
				// Only family, cellname and the three totals are written; readFields rebuilds each
				// CellResult with null for its last argument.
				out.writeDouble(cr.dsum);
				out.writeLong(cr.sum);
				out.writeLong(cr.count);
			}
		}
		out.writeBoolean(this.needdistinct);
		
		if(needdistinct){
			// The leading boolean tells the reader which form follows: true for the counted lists,
			// false for the raw sets.
			if(recordresultlist.size() > 0) {
				out.writeBoolean(true);
				out.writeInt(recordresultlist.size());
				for(Map.Entry<byte[], List<byte[]>> entry : recordresultlist.entrySet()){
					Bytes.writeByteArray(out, entry.getKey());
					out.writeInt(entry.getValue().size());
					for(int i = 0 ; i < entry.getValue().size() ; i++){
						Bytes.writeByteArray(out, entry.getValue().get(i));
					}
				}
			}else {
				out.writeBoolean(false);
				out.writeInt(recordresult.size());
				for(Map.Entry<byte[], List<Set<byte[]>>> entry : recordresult.entrySet()){
					Bytes.writeByteArray(out, entry.getKey());
					out.writeInt(entry.getValue().size());
					for(int i = 0 ; i < entry.getValue().size() ; i++){
						Set<byte[]> set = entry.getValue().get(i);
						// Each set's size is written first so the reader can rebuild it value by
						// value.
						out.writeInt(set.size());
						for(byte[] value : set) {
							Bytes.writeByteArray(out, value);
						}
					}
				}
			}
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// Appends to the existing collections, so it expects a freshly constructed instance.
		int fieldnum = 0, recordnum = 0, setnum = 0;
		byte[] gpname = null;
		byte[] family = null;
		byte[] cellname = null;
		double dsum = 0;
		long sum = 0;
		long count = 0;
		
		int rulesize = in.readInt();
		for(int i = 0 ; i < rulesize ; i++){
			StatField cf = new StatField();
			cf.readFields(in);
			rules.add(cf);
		}
		
		needsort = in.readBoolean();
		if(needsort){
			int sortGPSsize = in.readInt();
			for(int i = 0 ; i < sortGPSsize ; i++){
				gpname = Bytes.readByteArray(in);
				sortedgroupkeys.add(gpname);
			}
			// This limit flag exists in the stream only when the sort flag was true.
			needlimits = in.readBoolean();
			if(needlimits) {
				int first = in.readInt();
				int second = in.readInt();
				limits = new Pair<Integer,Integer>(first,second);
			}
		}
		this.startrowkey = Bytes.readByteArray(in);
		this.stoprowkey = Bytes.readByteArray(in);
		this.totalrownum = in.readLong();
		
		int totalgpnum = in.readInt();
		for(int i = 0 ; i < totalgpnum ; i++){
			fieldnum = in.readInt();
			gpname = Bytes.readByteArray(in);
			List<CellResult> cells = new ArrayList<CellResult>();
			for(int j = 0 ; j < fieldnum ; j++){
				family = Bytes.readByteArray(in);
				cellname = Bytes.readByteArray(in);
				dsum = in.readDouble();
				sum = in.readLong();
				count = in.readLong();
				cells.add(new CellResult(dsum, sum, count,family,cellname, null));
			}
			statresult.put(gpname, cells);
		}
		
		needdistinct = in.readBoolean();
		if(needdistinct){
			byte[] value = null;
			// This flag picks which map is filled; the other stays as it was, so after a raw read
			// recordresultlist is empty until setRecordResultFlag runs.
			boolean counted = in.readBoolean();
			if(!counted){
				int groupnum = in.readInt();
				List<Set<byte[]>> recordlist;
				for(int i = 0 ; i < groupnum ; i++){
					recordlist = new ArrayList<Set<byte[]>>();
					gpname = Bytes.readByteArray(in);
					recordnum = in.readInt();
					for(int j = 0 ; j < recordnum ; j++){
						// The byte comparator makes the rebuilt set drop values that are equal by
						// content.
						Set<byte[]> temprecordset = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
						setnum = in.readInt();
						for(int k = 0; k < setnum ; k++) {
							value = Bytes.readByteArray(in);
							temprecordset.add(value);
						}
						recordlist.add(temprecordset);
					}
					recordresult.put(gpname, recordlist);
				}
			}else {
				int groupnum = in.readInt();
				List<byte []> countlist ;
				for(int i = 0 ; i < groupnum ; i++){
					countlist = new ArrayList<byte[]>();
					gpname = Bytes.readByteArray(in);
					recordnum = in.readInt();
					for(int j = 0 ; j < recordnum ; j++){
						value = Bytes.readByteArray(in);
						countlist.add(value);
					}
					this.recordresultlist.put(gpname, countlist);
				}
			}
			
		}
	}
 

}
