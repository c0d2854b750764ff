/*
 * Wraps one java.util.Calendar in the default time zone. It is built from "y/m/d" or "h:n:s" text,
 * or set field by field, and moved with add. It prints its value as zero-padded digits with or
 * without separators. Every public method takes or prints months as 1-12, while the Calendar holds
 * them as 0-11.
 */
package com.welnotix;

import java.util.Calendar;
import java.util.StringTokenizer;

public class DateTime {
	/**
	 * Starts at the current instant. The six-argument set leaves MILLISECOND as it was at
	 * creation, so getTimeFromEpoch can carry a sub-second remainder.
	 */
	private Calendar cal = Calendar.getInstance();
	
	public DateTime( ) { }
	protected DateTime(
			int year, int month, int date,
			int hour, int minute, int second 
		) { 
		cal.set( year, month, date, hour, minute, second );
	}
	/**
	 * Missing or unparsable parts stay 0. "2024/3" gives yy=2024, mm=3, dd=0; the month 1-12 is
	 * stored as Calendar's 0-11. A null str throws from StringTokenizer.
	 */
	public static DateTime fromYY_MM_DD( String str ) {
		int yy = 0, mm = 0, dd = 0;
		String tmp = null;
		
		StringTokenizer tok = new StringTokenizer( str, "/", false );
		if( tok.hasMoreTokens() ) {
			tmp = tok.nextToken().trim();
			yy = parseInt( tmp );
			
			if( tok.hasMoreTokens() ) {
				tmp = tok.nextToken().trim();
				mm = parseInt( tmp );
				
				if( tok.hasMoreTokens() ) {
					tmp = tok.nextToken().trim();
					dd = parseInt( tmp );
				}
			}
		}
		// The Calendar is lenient by default, so zero parts roll back. For "2024/3", dd=0 becomes
		// 2024-02-29. For "2024" alone, month -1 and day 0 become 2023-11-30.
		return new DateTime( yy, mm-1, dd, 0, 0, 0 );
	}
	
	/**
	 * Any token Integer.parseInt rejects maps to 0, including an empty one left by trim, so the
	 * parse methods never fail on bad digits.
	 */
	private static int parseInt( String str ) {
		int ret = 0;
		
		try { ret = Integer.parseInt( str ); }
		catch( Exception e ) { ret = 0; }
		return ret;
	}
	
	/**
	 * The time fields are parsed as in fromYY_MM_DD, and the date is today's from a fresh
	 * Calendar. For example, "9:5" gives 09:05:00 today.
	 */
	public static DateTime fromHH_NN_SS( String str ) {
		Calendar cld = Calendar.getInstance();
		int hh = 0, nn = 0, ss = 0;
		String tmp = null;
		
		StringTokenizer tok = new StringTokenizer( str, ":", false );
		if( tok.hasMoreTokens() ) {
			tmp = tok.nextToken().trim();
			hh = parseInt( tmp );
			
			if( tok.hasMoreTokens() ) {
				tmp = tok.nextToken().trim();
				nn = parseInt( tmp );
				
				if( tok.hasMoreTokens() ) {
					tmp = tok.nextToken().trim();
					ss = parseInt( tmp );
				}
			}
		}
		return new DateTime( 
			cld.get(Calendar.YEAR), 
			cld.get(Calendar.MONTH), 
			cld.get(Calendar.DAY_OF_MONTH), 
			hh, 
			nn, 
			ss 
		);
	}
	
	public long getTimeFromEpoch() {
		return cal.getTimeInMillis();
	}
	public void setTimeFromEpoch( long millis ) {
		cal.setTimeInMillis( millis );
	}
	
	/**
	 * Uses Calendar.add, not Calendar.roll, so overflow carries into larger fields: adding 2 to
	 * HOUR_OF_DAY at 23:00 gives 01:00 the next day.
	 */
	public void roll( int field, int value ) {
		cal.add( field, value );
	}
	
	/**
	 * Takes month as 1-12 and leaves the time-of-day fields untouched.
	 */
	public void setDate( int year, int month, int date ) {
		cal.set( Calendar.YEAR, year );
		cal.set( Calendar.MONTH, month-1 );
		cal.set( Calendar.DAY_OF_MONTH, date );
	}
	
	public void setTime( int hour, int minute, int second ) {
		cal.set( Calendar.HOUR_OF_DAY, hour );
		cal.set( Calendar.MINUTE, minute );
		cal.set( Calendar.SECOND, second );
	}
	
	/**
	 * Pads only one-character text: 7 gives "07", 12 stays "12", 2024 stays "2024".
	 */
	private String getDT( int i ) {
		String ret = "0";
		String out = Integer.toString( i );
		if( out.length() == 1 ) ret = ret + out;
		else ret = out;
		return ret;
	}
	
	/**
	 * Adds no separators, so 2024-03-05 14:07:09 gives "20240305140709". The year is the full
	 * Calendar year.
	 */
	public String getYYMMDDHHNNSS() {
		String ret = getDT( cal.get( Calendar.YEAR) );
			   ret += getDT( cal.get( Calendar.MONTH)+1 );
			   ret += getDT( cal.get( Calendar.DAY_OF_MONTH) );
			   ret += getDT( cal.get( Calendar.HOUR_OF_DAY) );
			   ret += getDT( cal.get( Calendar.MINUTE) );
			   ret += getDT( cal.get( Calendar.SECOND) );
		return ret;
	}
	
	/**
	 * Uses the same fields with separators: "2024/03/05 14:07:09".
	 */
	public String getYY_MM_DD_HH_NN_SS() {
		String ret = getDT( cal.get( Calendar.YEAR) );
			   ret += "/";
			   ret += getDT( cal.get( Calendar.MONTH)+1 );
			   ret += "/";
			   ret += getDT( cal.get( Calendar.DAY_OF_MONTH) );
			   ret += " ";
			   ret += getDT( cal.get( Calendar.HOUR_OF_DAY) );
			   ret += ":";
			   ret += getDT( cal.get( Calendar.MINUTE) );
			   ret += ":";
			   ret += getDT( cal.get( Calendar.SECOND) );
		return ret;
	}
	
	public String getYYMMDD() {
		String ret = getDT( cal.get( Calendar.YEAR) );
			   ret += getDT( cal.get( Calendar.MONTH)+1 );
			   ret += getDT( cal.get( Calendar.DAY_OF_MONTH) );
		return ret;
	}
	
	public String getYY_MM_DD() {
		String ret = getDT( cal.get( Calendar.YEAR) );
			   ret += "/";
			   ret += getDT( cal.get( Calendar.MONTH)+1 );
			   ret += "/";
			   ret += getDT( cal.get( Calendar.DAY_OF_MONTH) );
		return ret;
	}
	
	public String getHHNNSS() {
		String ret = getDT( cal.get( Calendar.HOUR_OF_DAY) );
			   ret += getDT( cal.get( Calendar.MINUTE) );
			   ret += getDT( cal.get( Calendar.SECOND) );
		return ret;
	}
	
	public String getHH_NN_SS() {
		String ret = getDT( cal.get( Calendar.HOUR_OF_DAY) );
			   ret += ":";
			   ret += getDT( cal.get( Calendar.MINUTE) );
			   ret += ":";
			   ret += getDT( cal.get( Calendar.SECOND) );
		return ret;
	}
}
