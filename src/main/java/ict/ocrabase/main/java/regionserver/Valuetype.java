/*
 * Value types of stat fields; sum and avg sorting handles only vint, vlong and vdouble.
 */
package ict.ocrabase.main.java.regionserver;

/**
 * 值类型定义
 */

public enum Valuetype{
	vint,vlong,vdouble,vstring,vempty
}
