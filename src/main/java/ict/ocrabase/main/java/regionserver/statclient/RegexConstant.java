/*
 * Holds the regular expressions for the statistics query grammar, both as source strings and as
 * compiled patterns that ignore case. SQLParse builds matchers from these shared patterns.
 */
package ict.ocrabase.main.java.regionserver.statclient;

import java.util.regex.Pattern;

/**
 * Each pattern is compiled once, when the class loads. Java Pattern objects are immutable, so one
 * instance can serve every matcher.
 */
public class RegexConstant {
	/*************SQL Line Regex******************/
	//$1==> F:C:Type 
	//$2==> Table Name 
	public static final String SELECT_REGEX="select (.+) from ([0-9-a-z-A-Z|_]+)";
	//$1==> sum || count || distinct || avg || max || min
	//$2==> F 
	//$3==> C
	//$4==> valuetype
	public static final String STAT_REGEX="(count|sum|avg|distinct|max|min)[(]([0-9-a-z-A-Z]+):([0-9-a-z-A-Z]+):(vint|vlong|vdouble|vstring|vempty)[)]";
	//$1==> F 
	//$2==> C
	//$3==> < or >
	public static final String RANGE_REGEX="([0-9-a-z-A-Z]+):([0-9-a-z-A-Z]+)(<|>)";
	//$1==> F:C:Type F:C:type
	public static final String GROUP_REGEX="group by ((.+[ ]*order)|(.+))";
	//$1==>  count(UserQuality:1:vint)  count(UserQuality:1:vint) desc or count(UserQuality:1:vint) limit 11,99
	public static final String SORT_REGEX="order by ((.+)[ ]+(desc)|(.+)[ ]*(asc)|(.+)[ ]*(limit)|(.+)[ ]*(;))";
	//$1==> 11 $2==>99
	public static final String LIMIT_REGEX="limit ([0-9]+),([0-9]+)";
	//$1==> f  $2 ==> c $3 valuetype
	public static final String CELL_REGEX="([0-9-a-z-A-Z]+):([0-9-a-z-A-Z]+):(vint|vlong|vdouble|vstring|vempty)";
	//$1 is start    $2 is end
	public static final String KEY_REGEX="[<][ ]*(.+)[ ]*,[ ]*(.+)[ ]*[>][ ]";
	
	/************Compiled the Regexs**************/
	public static Pattern SELECT_PATTERN=Pattern.compile(RegexConstant.SELECT_REGEX,Pattern.CASE_INSENSITIVE);
	/**
	 * For example, count(info:age:vint) gives groups count, info, age and vint. The type must be
	 * one of the five listed names.
	 */
	public static Pattern STAT_PATTERN=Pattern.compile(RegexConstant.STAT_REGEX,Pattern.CASE_INSENSITIVE);
	/**
	 * This matches only family:qualifier followed by < or >, not the value after it, so it shows
	 * that a where condition exists without reading it.
	 */
	public static Pattern RANGE_PATTERN=Pattern.compile(RegexConstant.RANGE_REGEX,Pattern.CASE_INSENSITIVE);
	public static Pattern GROUP_PATTERN=Pattern.compile(RegexConstant.GROUP_REGEX,Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 holds the ordered item. Group 3 is set only by the first alternative, so it reads
	 * "desc" only when desc follows at least one space.
	 */
	public static Pattern SORT_PATTERN=Pattern.compile(RegexConstant.SORT_REGEX,Pattern.CASE_INSENSITIVE);
	/**
	 * For example, limit 11,99 gives 11 and 99. Only digits are allowed, so a space around the
	 * comma prevents a match.
	 */
	public static Pattern LIMIT_PATTERN=Pattern.compile(RegexConstant.LIMIT_REGEX,Pattern.CASE_INSENSITIVE);
	public static Pattern CELL_PATTERN=Pattern.compile(RegexConstant.CELL_REGEX,Pattern.CASE_INSENSITIVE);
	/**
	 * For example, "<r1, r9> " gives start r1 and end r9. The space after > is required.
	 */
	public static Pattern KEY_PATTERN=Pattern.compile(RegexConstant.KEY_REGEX,Pattern.CASE_INSENSITIVE);
}
