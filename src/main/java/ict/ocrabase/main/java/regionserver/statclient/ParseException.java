/*
 * A checked parse error that carries only a message and is an IOException.
 */
package ict.ocrabase.main.java.regionserver.statclient;

import java.io.IOException;

public class ParseException extends IOException {
	private static final long serialVersionUID = 1L;
	
	public ParseException(String msg)
	{
		super(msg);
	}
	

}
