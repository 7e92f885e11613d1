/*
 * Thin wrapper over android.util.Log that fixes the tag at creation: getLogger uses the class's
 * fully qualified name, and getLoggerWithTag uses any string. The Throwable overloads log the full
 * stack trace, which getString renders through a StringWriter.
 */
package com.ixnerio.androidpmp;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
	private String tag;
	
	private Logger(String s){
		this.tag = s;
	}
	
	@SuppressWarnings("unused")
	private Logger() {
		
	}

	public static Logger getLogger(Class<?> c) {
		return new Logger(c.getName());
	}
	
	public static Logger getLoggerWithTag(String tag) {
		return new Logger(tag);
	}
	
	private String getString(Throwable e) {
		StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        return sw.getBuffer().toString();
	}
	
	public void e(Throwable e){
		Log.e(tag, getString(e));
	}

	public void e(String msg) {
		Log.e(tag, msg);
	}
	
	public void w(Throwable e){
		Log.w(tag, getString(e));
	}

	public void w(String msg) {
		Log.w(tag, msg);
	}
	
	public void d(String string) {
		Log.d(tag, string);
	}
}
