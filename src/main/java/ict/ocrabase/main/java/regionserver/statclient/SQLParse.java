/*
 * Parses a statistics query such as "select count(f:c:vint) from t <a, b> where f:c>'1' group by
 * f:g:vint order by count(f:c:vint) desc limit 0,10" into a table name, a row-key range, a list of
 * StatField rules and the columns those rules read. startParseLine must run first: it fills every
 * field that the getters, showParseResult, checkRuleAvailable and initNormalSqlLine read. The
 * clauses are checked in a fixed order against the shared patterns. checkRuleAvailable samples the
 * table to confirm that the declared numeric types fit the stored bytes. initNormalSqlLine then
 * rewrites the query as a plain column select.
 */
package ict.ocrabase.main.java.regionserver.statclient;

import com.ict.hbase.calserver.CalScan;

import ict.ocrabase.main.java.regionserver.FieldCell;
import ict.ocrabase.main.java.regionserver.StatField;
import ict.ocrabase.main.java.regionserver.Valuetype;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class SQLParse{
	
	private static final Log LOG = LogFactory.getLog(SQLParse.class);
	private String inputline;
	private String tablename;
	/**
	 * Holds rules in first-seen order: select aggregates first, then group-by columns as group
	 * operators, then the order-by aggregate. Equal entries are stored once.
	 */
	private final List<StatField> rules=new ArrayList<StatField>();
	/**
	 * Holds the distinct family:qualifier pairs from all rules. initNormalSqlLine turns them into
	 * the select list.
	 */
	private final List<FieldCell> cells=new ArrayList<FieldCell>();
	private boolean needsort=false; //Is need sort
	private boolean needdesc=false; //is need desc order
	private boolean needlimit=false;//is need limit scope
	/**
	 * Holds the start index and length from "limit a,b". It is set only when needlimit becomes
	 * true and otherwise stays null.
	 */
	private Pair<Integer,Integer> limits;
	private StatField sortrule;
	/**
	 * Both ends stay null until a "<start, end> " key range is found.
	 */
	private Pair<byte [],byte []>  keyrange=new Pair<byte [],byte []>(null, null);
	
	public SQLParse(String inputline)
	{
			// The line is trimmed and always ends with ';', so the order-by alternative that ends
			// in ';' can match when no asc, desc or limit follows.
			this.inputline=inputline.trim();
			if(!this.inputline.endsWith(";"))
			{
				this.inputline+=";";
			}
			LOG.info("Init SQLParse class with original search line :"+inputline);
	}
	/*
	 * select $1==> ($2==> rules) from $3==>( Table Name) 
	 * where $4==>(Range) 
	 * group $5==>(GroupRules) 
	 * order $6==>(order by $7==>(Rule) asc or $8==>(desc) )or  $9==>(limit eg:11,90)
	 */
	public boolean startParseLine() throws ParseException
	{
		// Because (.+) is greedy, group 1 runs to the last " from <name>" on the line.
		Matcher m1=RegexConstant.SELECT_PATTERN.matcher(inputline);
		/***************Check Table Name************/
		if(m1.find())
		{
			// One flag is reused for every clause. It is set when an item parses, then read and
			// cleared with getAndSet(false) before the next clause.
			AtomicBoolean parseSuccess=new AtomicBoolean(false);
			this.tablename=m1.group(2);
			/**********Get the KEY Range***********/
			Matcher mkey=RegexConstant.KEY_PATTERN.matcher(inputline);
			if(mkey.find())
			{
				byte []startrow=Bytes.toBytes(mkey.group(1));
				byte []endrow=Bytes.toBytes(mkey.group(2));
				keyrange=new Pair<byte[], byte[]>(startrow, endrow);
				// The key range is cut out of the stored line, so later matches and the text built
				// by initNormalSqlLine no longer contain it.
				this.inputline=inputline.replaceAll(RegexConstant.KEY_REGEX, "");
			}
			/********Check Static fields*******/
			Matcher m2=RegexConstant.STAT_PATTERN.matcher(m1.group(1));
			while(m2.find())
			{
				parseSuccess.set(true);
				//get the statistic field
				CalScan.Operator op=Enum.valueOf(CalScan.Operator.class,m2.group(1));
				//check the F 
				byte [] family=Bytes.toBytes(m2.group(2));
				//check the C 
				byte [] cellname=Bytes.toBytes(m2.group(3));
				//Check the Value Type
				Valuetype type=Enum.valueOf(Valuetype.class, m2.group(4));
				StatField sf=new StatField(op,family,cellname,type);
				this.addToRuleList(sf);
				FieldCell fc=new FieldCell(family,cellname);
				this.addToCellList(fc);
			}
			
			// A select list with no recognizable aggregate is rejected.
			if(!parseSuccess.getAndSet(false))
			{
				throw new ParseException("Parse ( count(F:C:vint) ... ) field exception...");
			}
				
			/********Check where Sentense************/
			Matcher m3=RegexConstant.RANGE_PATTERN.matcher(inputline);
			boolean haswhere=false;
			while(m3.find())
			{
				haswhere=true;
				parseSuccess.set(true);
			}
			// Without such a condition, parsing ends successfully here, so group by, order by and
			// limit are read only when a where condition is present.
			if(!haswhere)
				return true;
			if(!parseSuccess.getAndSet(false))
			{
				throw new ParseException("Parse ( where F:C>'1000' ...) field exception...");
			}
			
			/************Check the group by F:C *********************/
			Matcher m4=RegexConstant.GROUP_PATTERN.matcher(inputline);
			// A line with no group by clause also ends successfully here.
			if(!m4.find()){
				return true;
			}
			// Group 1 stops at the last "order" when one exists and otherwise runs to the end of
			// the line. Every typed F:C:type found in it becomes a group rule.
			Matcher m5=RegexConstant.CELL_PATTERN.matcher(m4.group(1));
			while(m5.find())
			{
				parseSuccess.set(true);
				CalScan.Operator op=CalScan.Operator.group;
				//check the F 
				byte [] family=Bytes.toBytes(m5.group(1));
				//check the C 
				byte [] cellname=Bytes.toBytes(m5.group(2));
				//Check the Value Type
				Valuetype type=Enum.valueOf(Valuetype.class, m5.group(3));
				StatField sf=new StatField(op,family,cellname,type);
				this.addToRuleList(sf);
				FieldCell fc=new FieldCell(family,cellname);
				this.addToCellList(fc);
			}
			if(!parseSuccess.getAndSet(false))
			{
				throw new ParseException("Parse ( group by  F:C:vint ...) field exception...");
			}
			/********Check order by F:C:GroupType********/
			Matcher m6=RegexConstant.SORT_PATTERN.matcher(inputline);
			if(!m6.find())
				return true;
			
			// needsort is set as soon as an order by clause is found, before its aggregate has
			// been checked.
			needsort=true;
			// Only the first aggregate after "order by" becomes the sort rule. It is also added to
			// the rules, but not a second time if an equal select aggregate is already there.
			Matcher m7=RegexConstant.STAT_PATTERN.matcher(m6.group(1));
			if(m7.find())
			{
				parseSuccess.set(true);
				//get the statistic field
				CalScan.Operator op=Enum.valueOf(CalScan.Operator.class,m7.group(1));
				//check the F 
				byte [] family=Bytes.toBytes(m7.group(2));
				//check the C 
				byte [] cellname=Bytes.toBytes(m7.group(3));
				//Check the Value Type
				Valuetype type=Enum.valueOf(Valuetype.class, m7.group(4));
				sortrule=new StatField(op,family,cellname,type);
				this.addToRuleList(sortrule);
				FieldCell fc=new FieldCell(family,cellname);
				this.addToCellList(fc);
			}
			if(!parseSuccess.getAndSet(false))
			{
				throw new ParseException("Parse ( order by  count(F:C:vint) ...) field exception...");
			}
			/***************Sort Mode************************/
			// Group 3 is the "desc" keyword, matched case-sensitively here; "asc" or no keyword
			// leaves the order ascending.
			if("desc".equals(m6.group(3)))
				this.needdesc=true;
			/******************Limit some results***********/
			Matcher m8=RegexConstant.LIMIT_PATTERN.matcher(inputline);
			if(!m8.find()){
				return true;
			}
			// limit is searched for anywhere on the line, but it is reached only after an order by
			// clause has parsed.
			needlimit=true;
			try{
				// For example, "limit 11,99" gives the pair (11, 99). Digits that overflow an int
				// make valueOf throw, and the catch reports this as a ParseException.
				int index=Integer.valueOf(m8.group(1));
				int length=Integer.valueOf(m8.group(2));
				limits=new Pair<Integer, Integer>(index,length);
			}catch(Exception e)
			{
				throw new ParseException("Parse ( limit 11,99 ...) field exception...");
			}
			return true;
		}else{
			// A line without "select ... from name" fails before any field is set.
			throw new ParseException("Parse (select ... from ... ) filed exception...");
		}
	}

	/**
	 * Uses List.contains, so StatField.equals decides what counts as a duplicate. The order of
	 * first appearance is kept.
	 */
	private void addToRuleList(StatField sf)
	{
		if(!rules.contains(sf))
		{
			rules.add(sf);
		}
	}
	
	/**
	 * Same rule for cells: FieldCell.equals decides duplicates, and first-seen order is kept.
	 */
	private void addToCellList(FieldCell fc)
	{
		if(!cells.contains(fc))
		{
			cells.add(fc);
		}
	}
	
	/**
	 * @fun init the normal SQL line
	 * @return
	 */
	public String initNormalSqlLine()
	{
		// Builds "select f:c, f2:c2 from table" from the cells, then appends what remains of the
		// stored line after removing the select clause, everything from "group" on, and the final
		// ';'. For example, "select sum(f:a:vint) from t where f:b>'5' group by f:b:vint;" gives
		// "select f:a, f:b from t  where f:b>'5' ". The method rewrites the stored line in place.
		String sqlline="select";
		for(FieldCell fc:cells)
		{
			sqlline+=" "+Bytes.toString(fc.getFamilyname())+":"+Bytes.toString(fc.getColumnname())+",";
		}
		// Drops the comma after the last column. With no cells the select list is empty.
		sqlline=sqlline.replaceAll(",$","");
		sqlline+=" from "+this.tablename;
		//s/select (.+) from ([0-9-a-z-A-Z|_]+)//
		inputline=inputline.replaceAll(RegexConstant.SELECT_REGEX, "");
		//s/group.+//
		inputline=inputline.replaceAll("group.+", "");
		//s/;$//
		inputline=inputline.replaceAll(";$", "");
		sqlline+=" "+this.inputline;
		LOG.info("Normal Sql line is :"+ sqlline);
		return sqlline;
	}
	
	
	
	public void showParseResult()
	{
		// Prints to standard output. The sort rule, desc and limit lines appear only when an order
		// by clause was parsed.
		System.out.println("=============Line Info=============");
		System.out.println("Table name :"+this.tablename);
		for(StatField sf:rules)
		{
			System.out.println("rules :"+sf);
		}
		if(needsort)
		{
			System.out.println("sort rule :"+sortrule);
			if(needdesc)
				System.out.println("sort by desc ");
			if(this.needlimit)
			{
				System.out.println("Limit "+limits.getFirst()+":"+limits.getSecond());
			}
		}
		System.out.println("Key Range :"+Bytes.toString(keyrange.getFirst())
				+" and "+Bytes.toString(keyrange.getSecond()));
	}

	
	/**
	 * @fun Check the rule the Operator and ValueType 
	 * @return
	 * @throws IOException 
	 */
	public boolean checkRuleAvailable() throws IOException
	{
		// Returns false when the rule list is empty, when a sampled vint, vlong or vdouble value
		// cannot be converted, or when sum or avg targets a vstring or vempty column; otherwise it
		// returns true. Each numeric rule samples only the first non-empty cell of its column.
		LOG.info("Check Rule available...");
		//first check rule list
		if(rules.size()<=0)
			return false;
		HTable table=new HTable(this.tablename);
		byte [] value=null;
		try{
		for(StatField field:rules)
		{
			if(field.getType().equals(Valuetype.vint))
			{
				//to make sure the Integer Columns
				value=this.getNonNullValue(field.getFamily(), field.getCellname(), table);
				//Check this column to ensure the Int Value
				try{
					// Bytes.toInt throws IllegalArgumentException for a value that is not four
					// bytes long, and that is taken as a type mismatch. Later rows are not
					// checked.
					Integer.valueOf(new Integer(Bytes.toInt(value)).toString());
				}catch(IllegalArgumentException e)
				{
					return false;
				}
			}else if(field.getType().equals(Valuetype.vlong))
			{
				value=this.getNonNullValue(field.getFamily(), field.getCellname(), table);
				try{
					// Same check for a long, which must be eight bytes long.
					Long.valueOf(new Long(Bytes.toLong(value)).toString());
				}catch(IllegalArgumentException e)
				{
					return false;
				}
			}else if(field.getType().equals(Valuetype.vdouble))
			{
				value=this.getNonNullValue(field.getFamily(), field.getCellname(), table);
				try{
					// A double is read from eight bytes of long bits, so the same length rule
					// applies.
					Double.valueOf(new Double(Bytes.toDouble(value)).toString());
				}catch(IllegalArgumentException e)
				{
					return false;
				}
			}
		}
		}finally{
			// The table is closed on every path, including the early false returns.
			table.close();
		}
		//sum and avg are invalid on string or empty values
		for(StatField field:rules)
		{
			if((field.getOp().equals(CalScan.Operator.sum)||field.getOp().equals(CalScan.Operator.avg))&&
					(field.getType().equals(Valuetype.vstring)||field.getType().equals(Valuetype.vempty)))
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the column's value from the first non-empty row. The scanner is always closed. A scan
	 * error is thrown as IOException.
	 */
	private byte [] getNonNullValue(byte [] family,byte [] qualifier,HTable table) throws IOException
	{
		System.out.println("family "+Bytes.toString(family)+": column "+Bytes.toString(qualifier));
		ResultScanner rs=table.getScanner(family, qualifier);
		Result r=null;
		try{
			// The scan covers only this column, and the loop stops at the first non-empty Result.
			while((r=rs.next())!=null)
			{
				if(!r.isEmpty())
					break;
			}
		}catch(Exception e)
		{
			throw new IOException(e);
		}finally{
			rs.close();
		}
		// r is null only when the scanner ran out of rows without finding a non-empty one. That
		// case becomes an IOException, which checkRuleAvailable passes on.
		if(r!=null)
		{
			return r.getValue(family, qualifier);
		}else{
			throw new IOException("This family:cell value is null...");
		}
	}
/*************************Getters*****************************/
	
	public String getTablename() {
		return tablename;
	}
	
	public boolean isNeedsort() {
		return needsort;
	}

	public boolean isNeeddesc() {
		return needdesc;
	}
	
	public boolean isNeedlimit() {
		return needlimit;
	}

	public Pair<Integer, Integer> getLimits() {
		return limits;
	}
	
	public StatField getSortrule() {
		return sortrule;
	}
	public List<StatField> getRules() {
		return rules;
	}
	public Pair<byte[], byte[]> getKeyrange() {
		return keyrange;
	}
	/****************Test these methods*************************/
	public static void main(String []args)
	{
		// Test entry point: parses args[0], prints the parse result, then builds and logs the
		// rewritten line.
		SQLParse lineparse= new SQLParse(args[0]);
		try {
			lineparse.startParseLine();
			lineparse.showParseResult();
			lineparse.initNormalSqlLine();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
