/*
 * Runs one statistics query on its own thread. The constructor does all validation up front: it
 * parses the line with SQLParse, checks rule types against stored data, rewrites the line for
 * CCIndexSQLQuery, converts range bounds to binary by column type and opens the table. Any failure
 * there is thrown as IOException. run() starts the query, copies its progress into rate once a
 * second, collects the StatResult and sorts it when an order by was parsed. isfinished and rate
 * are volatile, so another thread can poll them, and statresult should be read once isfinished is
 * true.
 */
package ict.ocrabase.main.java.regionserver.statclient;

import com.ict.hbase.calserver.CalHTable;
import com.ict.hbase.calserver.ccindex.impl.QueryProcessorImpl;

import ict.ocrabase.main.java.regionserver.StatField;
import ict.ocrabase.main.java.regionserver.StatResult;
import ict.ocrabase.main.java.regionserver.StatUtils;
import ict.ocrabase.main.java.regionserver.Valuetype;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.ccindex.CCIndexSQLQuery;
import org.apache.hadoop.hbase.client.ccindex.Range;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class SQLStatus extends Thread{

	private static final Log LOG = LogFactory.getLog(SQLStatus.class);
	
	/**
	 * Becomes true when run() ends, whether the query failed or produced a result.
	 */
	private volatile boolean isfinished=false;
	
	/**
	 * Progress from 0 to 1. While running it follows the query's finish fraction, it holds at 0.99
	 * while the result is flagged and sorted, and it is 1 at the end or on failure.
	 */
	private volatile float rate=0.0f;
	
	/**
	 * Milliseconds that run() took. It stays -1 when the result comes back null.
	 */
	private long RunTime=-1;
	
	private StatResult statresult=null;
	
	private List<StatField> rules=null;
	
	private StatField sortrule=null;
	
	private Pair<Integer,Integer> limit=null;
	
	private Pair<byte [],byte []> keyrange=null;
	
	private List<Pair<CalHTable,List<Long>>> tablelist=null;
	
	private QueryProcessorImpl queryimpl=null;
	
	/**
	 * Range conditions from CCIndexSQLQuery, whose bounds checkRanges rewrites in binary form.
	 */
	private Range [][]ranges=null;
	
	private HTable table=null;
	
	private SQLParse lineparseworker=null;
	
	boolean verbos=false;

	
	public SQLStatus(String sqlline) throws IOException
	{
		
		LOG.info("Original Sql Line is :"+sqlline);
		lineparseworker= new SQLParse(sqlline);
		lineparseworker.startParseLine();
		lineparseworker.showParseResult();
		rules=lineparseworker.getRules();
		keyrange=lineparseworker.getKeyrange();
		// This check needs the rules filled by startParseLine. initNormalSqlLine runs after it
		// because it rewrites the parser's stored line.
		boolean available=lineparseworker.checkRuleAvailable();
		if(!available)
		{
			throw new IOException("Stat Operator and ValueType doesn't match!");
		}
		// The rewritten line keeps only a plain column select plus the where text, without
		// aggregates, key range or anything from group on.
		String normalsql=lineparseworker.initNormalSqlLine();
		LOG.info("Clean Sql Line is :"+normalsql);
		CCIndexSQLQuery sqlQuery=new CCIndexSQLQuery(normalsql);
		this.ranges=sqlQuery.initQuery();
		try {
			checkRanges();
		} catch (IOException e) {
			LOG.info("Ranage is not avaliale", e);
			throw e;
		}
		// The table is opened last, so nothing is left open if validation throws. run() closes it.
		this.table=new HTable(lineparseworker.getTablename());
		
	}
	
	private void checkRanges() throws IOException
	{
		// For example, for a column declared f:b:vint, a start bound holding the text 42 becomes
		// the four-byte encoding of 42; vlong and vdouble bounds become eight bytes. Columns typed
		// vstring or vempty, or absent from the rules, keep their text bounds, and null bounds
		// stay null. Unparsable text turns NumberFormatException into IOException.
		if(ranges==null)
			throw new IOException("Range is null....");
		try{
			for(Range[] range:ranges)
			for(Range r:range)
			{
				Valuetype vt=getColumntype(r.getColumn(),this.rules);
				if(vt.equals(Valuetype.vempty)||vt.equals(Valuetype.vstring))
				{
					continue;
				}else if(vt.equals(Valuetype.vint))
				{
					if(r.getStart()!=null)
						r.setStart(Bytes.toBytes(Integer.valueOf(Bytes.toString(r.getStart())).intValue()));
					if(r.getEnd()!=null)
						r.setEnd(Bytes.toBytes(Integer.valueOf(Bytes.toString(r.getEnd())).intValue()));
				}else if(vt.equals(Valuetype.vlong))
				{
					if(r.getStart()!=null)
						r.setStart(Bytes.toBytes(Long.valueOf(Bytes.toString(r.getStart())).longValue()));
					if(r.getEnd()!=null)
						r.setEnd(Bytes.toBytes(Long.valueOf(Bytes.toString(r.getEnd())).longValue()));
				}else if(vt.equals(Valuetype.vdouble))
				{
					if(r.getStart()!=null)
						r.setStart(Bytes.toBytes(Double.valueOf(Bytes.toString(r.getStart())).doubleValue()));
					if(r.getEnd()!=null)
						r.setEnd(Bytes.toBytes(Double.valueOf(Bytes.toString(r.getEnd())).doubleValue()));
				}
			}
		}catch(NumberFormatException e )
		{
			throw new IOException(e);
		}
	}
	
	/**
	 * column must be text in the form family:qualifier; without a ':', ces[1] throws
	 * ArrayIndexOutOfBoundsException. The method returns the type of the first rule whose family
	 * and qualifier match, or vempty when none matches or rules is null or empty.
	 */
	public static Valuetype getColumntype(byte [] column,List<StatField> rules)
	{
		if(rules==null||rules.size()<=0)
			return Valuetype.vempty;
		String columns=Bytes.toString(column);
		String [] ces=columns.split(":");
		byte [] fam=Bytes.toBytes(ces[0]);
		byte [] qua=Bytes.toBytes(ces[1]);
		Valuetype vt=Valuetype.vempty;
		for(StatField sf:rules)
		{
			if(Bytes.equals(sf.family, fam)&&
					Bytes.equals(sf.cellname, qua))
			{
				vt=sf.getType();
				break;
			}
		}
		return vt;
	}
	
	@Override
	public void run() {
		/***************Query Init Phase*************************/
		long startTime=System.currentTimeMillis();
		// Init phase: any exception ends the run at once, marked finished with rate 1 and no
		// result.
		try {
			this.queryimpl=new QueryProcessorImpl();
			tablelist=this.queryimpl.startQuery(keyrange.getFirst(),keyrange.getSecond(), 
					this.ranges, this.rules, this.table);
		} catch (Exception e) {
			isfinished=true;
			rate=1.0f;
			RunTime=System.currentTimeMillis()-startTime;
			LOG.info("Runtime "+RunTime+"ms ;Queryimpl :"+e);
			return;
		} finally {
			// The table is closed here whether startQuery succeeded or failed. The later phases do
			// not use it.
			try {
				this.table.close();
			} catch (IOException e) {
				LOG.info("Close table exception :"+e);
			}
		}
		/***************Query Run Phase*********************/
		rate=0.0f;
		LOG.info("start query finish rate...");
		float rate2=0.0f;
		int index=0;
		// Polls once a second. rate mirrors checkFinish until checkFinish reports 1 or more, and
		// an interrupt only prints its trace before polling goes on.
		while((rate2=this.queryimpl.checkFinish(tablelist))<1)
		{
			rate=rate2;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LOG.info("Call index :"+(index++));
		}
		statresult=this.queryimpl.getResult(tablelist);
		/***************Query Finish Phase*************************/
		if(statresult==null)
		{
			LOG.info("Get Result Exception...");
			rate=1.0f;
			isfinished=true;
		}else{
			// Rate is held at 0.99 so pollers do not see completion before flagging and sorting
			// are done.
			rate=0.99f;
			statresult.setRecordResultFlag();
			LOG.info("Set Record Result Flag...");
			/***************Check the sort flag*************************/
			if(lineparseworker.isNeedsort())
			{
				sortrule=lineparseworker.getSortrule();
				boolean isdesc=false;
				if(lineparseworker.isNeeddesc())
				{
					isdesc=true;
				}
				if(lineparseworker.isNeedlimit())
				{
					limit=lineparseworker.getLimits();
				}else{
					limit=null;
				}
				// Keys are ordered by the sort rule over the stat and record results, in
				// descending order if desc was parsed. The limit pair (start, length), or null, is
				// stored with them in the result.
				List<byte []> sortedKeys=StatUtils.getSortedKeys(sortrule, rules,
						statresult.getStatresult(), statresult.getRecordresultlist(), isdesc);
				statresult.setSortResultFlag(sortedKeys,limit);
				LOG.info("Sort result....");
			}
			// RunTime counts the whole run, including startup, polling and sorting.
			RunTime=System.currentTimeMillis()-startTime;
			LOG.info("Finished Query , Process Rows "+statresult.getTotalrownum()+";Cost time "+RunTime+" ms.");
			rate=1.0f;
			isfinished=true;
		}
		
	}

	/**************Getters and Setters****************/
	
	public boolean isIsfinished() {
		return isfinished;
	}
	
	public void setIsfinished(boolean isfinished) {
		this.isfinished = isfinished;
	}
	
	public float getRate() {
		return rate;
	}
	
	public void setRate(float rate) {
		this.rate = rate;
	}

	public long getRunTime() {
		return RunTime;
	}

	public void setRunTime(long runTime) {
		RunTime = runTime;
	}

	
	public StatResult getStatresult() {
		return statresult;
	}

	public void setStatresult(StatResult statresult) {
		this.statresult = statresult;
	}

	public Pair<Integer, Integer> getLimit() {
		return limit;
	}

	public void setLimit(Pair<Integer, Integer> limit) {
		this.limit = limit;
	}
	
}
