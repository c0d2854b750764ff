/*
 * Runs as a background thread that fetches a certificate revocation list from one URL at set times
 * of day and hands the bytes to storeAndReloadCRL on the main service. The constructor turns
 * configured "HH:MM" strings into DateTimeSet entries. run downloads once at start, then polls
 * every 10 seconds against a single next target that it advances through the list and wraps to the
 * next day. The volatile flags onService and serviceRunning link run with stopAndWaitForService,
 * which is called from another thread.
 */
package com.welnotix;

import bc138.crypto.CryptoMethod;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Logger;

public class DownloadCrlService extends Thread {
	/**
	 * The logger is static and reassigned by each constructor, so all instances log through the
	 * most recently supplied logger.
	 */
	static Logger logger = null;
	
	JCICSecurityService mainProgram = null;
	
	String cdpURL = "";
	/**
	 * Holds only valid entries, in configured order. run searches and advances by this order, so
	 * slots are taken in list order rather than sorted order.
	 */
	Vector timerList = new Vector();
	
	public DownloadCrlService( JCICSecurityService main ) throws Exception {
		String func = getClass().getName() + " - DownloadCrlService() ";

		mainProgram = main;
		logger = main.getLogger();
		cdpURL = mainProgram.getCdpURL();
		Vector timers = mainProgram.getCrlDownloadList();
		
		for( int i=0; i<timers.size(); i++ ) {
			String thisTime = (String)timers.get(i);
			// With no colon, indexOf gives -1, substring throws, and the entry lands in the catch.
			int j = thisTime.indexOf( ":" );
			
			try {
				// j++ cuts before the colon and then moves past it, so "8:30" yields "8" and "30".
				String thisHour = thisTime.substring(0, j++ );
				String thisMin = thisTime.substring(j);
			
				int hour = Integer.parseInt( thisHour );
				if( hour < 0 ) throw new Exception();
				if( hour > 23 ) throw new Exception();
			
				int min = Integer.parseInt( thisMin );
				if( min < 0 ) throw new Exception();
				if( min > 59 ) throw new Exception();
				
				DateTimeSet timeSet = new DateTimeSet( hour, min, 0 );
				timerList.add( timeSet );
			}
			catch( Exception e ) {
				// A malformed entry is logged and skipped, and the remaining entries still load.
				logger.error( func + 
					"thisCRLs[" + i + "] = " + thisTime + " - 時間格式錯誤", e );
			} 
		}
		
		// At least one valid time is guaranteed, so run can always read timerList at index 0.
		if( timerList.size() == 0 ) 
			throw new Exception( "沒有可用 CRL 下載服務時間" );
	}
	
	/**
	 * Adds a backslash only when path lacks one: "C:\crl" plus "a.crl" gives "C:\crl\a.crl".
	 */
	private String takeFileName( String path, String name ) {
		String ret = path;
		if( !ret.endsWith( "\\" ) ) ret += "\\";
		ret += name;
		return ret;
	}
	
	volatile boolean onService = true, serviceRunning = false;
	public void run() {
		String func = getClass().getName() + " - run() ";
		logger.debug( func + "CRL 排程下載服務 - 開始執行 ......" );
		
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss" );
		Calendar now = Calendar.getInstance();
		Calendar next = Calendar.getInstance();
		
		int currHour = now.get( Calendar.HOUR_OF_DAY );
		int currMin = now.get( Calendar.MINUTE );
		int index = 0;
		boolean found = false;
		for( int i=0; i<timerList.size(); i++ ) {
			DateTimeSet thisTime = (DateTimeSet)timerList.get(i);
			int hour = thisTime.getHour();
			int min = thisTime.getMin();
			// Picks the first entry, in list order, that is strictly later than the current
			// hour:minute. An entry equal to the current minute is passed over.
			if( hour > currHour ) {
				index = i;
				found = true;
				break;
			}
			else if( hour == currHour ) {
				if( min > currMin ) {
					index = i;
					found = true;
					break;
				}
			}
		}
		// With no later slot today, the first entry on the next day is used: entries 06:00 and
		// 18:00 at 20:15 give 06:00 tomorrow.
		if( !found ){
			index = 0;
			next.add( Calendar.DAY_OF_MONTH, 1 );
		}
		
		DateTimeSet thisTime = (DateTimeSet)timerList.get(index);
		next.set( Calendar.HOUR_OF_DAY, thisTime.getHour() );
		next.set( Calendar.MINUTE, thisTime.getMin() );
		next.set( Calendar.SECOND, 0 ); 
		
		// Downloads at once on start, before the first scheduled time.
		byte[] bytes = getURL( cdpURL );
		mainProgram.storeAndReloadCRL( bytes, true );
		
		logger.debug( func + "下次排程時間 : " + sdf.format( next.getTime() ) );
		while( onService ) {
			serviceRunning = true;
			
			now = Calendar.getInstance();
			long hours = CryptoMethod.calculateHours( now, next );
			// A gap of more than a day either way is treated as a system clock change. next is
			// reset to today's date and the slot search is repeated.
			if( hours < -24 || hours > +24 ) {
				currHour = now.get( Calendar.HOUR_OF_DAY );
				currMin = now.get( Calendar.MINUTE );
				index = 0;
				found = false;
				
				next.set( Calendar.YEAR, now.get( Calendar.YEAR) );
				next.set( Calendar.MONTH, now.get( Calendar.MONTH) );
				next.set( Calendar.DAY_OF_MONTH, now.get( Calendar.DAY_OF_MONTH) );
				
				for( int i=0; i<timerList.size(); i++ ) {
					thisTime = (DateTimeSet)timerList.get(i);
					int hour = thisTime.getHour();
					int min = thisTime.getMin();
					if( hour > currHour ) {
						index = i;
						found = true;
						break;
					} 
					else if( hour == currHour ) {
						if( min > currMin ){
							index = i;
							found = true;
							break;
						}
					}
				}
				if( !found ) {
					index = 0;
					next.add( Calendar.DAY_OF_MONTH, 1 );
				}
				
				thisTime = (DateTimeSet)timerList.get(index);
				next.set( Calendar.HOUR_OF_DAY, thisTime.getHour() );
				next.set( Calendar.MINUTE, thisTime.getMin() );
				next.set( Calendar.SECOND, 0 );
				
				logger.info( func + "系統時間已經調整, 進行時間微調, 下次排程時間 : " + sdf.format( next.getTime() ) );
			}
			
			// This is checked only once per 10-second sleep, so a download can start up to about
			// 10 seconds after its slot.
			if( now.after( next ) ) {
				logger.debug( func + "本次 CRL 下載服務 - 開始執行 ......" );
				
				bytes = getURL( cdpURL );
				mainProgram.storeAndReloadCRL( bytes, true );
				
				// Moves to the next list entry. Past the last one, it wraps to the first entry and
				// moves next one day ahead.
				index++;
				if( index >= timerList.size() ) {
					index = 0;
					next.add( Calendar.DAY_OF_MONTH, 1 );
				}
				
				thisTime = (DateTimeSet)timerList.get(index);
				next.set( Calendar.HOUR_OF_DAY, thisTime.getHour() );
				next.set( Calendar.MINUTE, thisTime.getMin() );
				next.set( Calendar.SECOND, 0 );
				
				logger.debug( func + "下次排程時間 : " + sdf.format( next.getTime() ) );
				logger.debug( func + "本次 CRL 下載服務 - 結束 ......" );
			}
			
			// An interrupt only cuts the wait short. Only onService ends the loop.
			try { sleep( 10000 ); }
			catch( Exception e ) { }
		}
		
		serviceRunning = false;
		logger.debug( func + "CRL 排程下載服務 - 結束 ......" );
	}
	
	public void stopAndWaitForService() {
		// Polls each second until run clears serviceRunning. If run has not yet entered its loop,
		// the flag is still false and this returns at once.
		onService = false;
		while( serviceRunning ) {
			try { sleep( 1000 ); }
			catch( Exception e ) { }
		}
	}
	
	protected String hexDump( byte[] in ) {
		char hexTable[] = {
				'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
			};
		
		String retR = "";
		StringBuffer sb = new StringBuffer( );
		int iLen = in.length;
		
		int step = 0;
		sb.append( "\t" );
		for( int i=0; i<iLen; i++ ) {
			// A negative byte sign-extends, so 0x80 becomes 0xFF80. Masking with 15 still yields
			// "80", and the range test shows it as ".".
			char ch = (char)in[i];
			
			sb.append( hexTable[ (ch >> 4) & 15 ] );
			sb.append( hexTable[ (ch     ) & 15 ] );
			
			if( ch >= 32 && ch < 0x7F )
				 retR += Character.toString( ch );
			else retR += ".";
			
			step++;
			// Every 32 bytes, " - " and that line's printable text are appended, then a new
			// tab-indented line starts.
			if( ( step % 32 ) == 0 ) {
				sb.append( " - " );
				sb.append( retR );
				retR = "";
				
				sb.append( "\r\n\t" );
				
				step = 0;
			}
		}
		// A final partial line also gets its text part.
		if( step > 0 ) {
			for( int i=step; i<32; i++ ) 
				 sb.append( "" );
			
			sb.append( " - " );
			sb.append( retR );
			sb.append( "\r\n" );
		}
		return sb.toString();
	}
	
	protected byte[] getURL( String urlAddr ) {
		String func = getClass().getName() + " - getURL() ";
		
	    // Stays null on any open or read failure. run passes whatever comes back straight to
	    // storeAndReloadCRL.
	    byte[] ret = null;
				
		URL url = null;
		URLConnection urlConnection = null;
	    InputStream is = null; 
	    
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    
	    // 開啟連線
    	try {
    		url = new URL(urlAddr);
    		
    		urlConnection = url.openConnection();
    		
    		// setDefaultUseCaches changes the default for later URLConnections as well, not just
    		// this one.
    		urlConnection.setDefaultUseCaches(false); 
    		urlConnection.setRequestProperty( "Connection" , "Keep-Alive" );
    		urlConnection.setRequestProperty( "Accept",
    					"image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*" );
    		urlConnection.setRequestProperty( "User-Agent" , "Mozilla/4.0" );
    		urlConnection.setRequestProperty( "Accept-Encoding", "gzip, deflate" );
    		urlConnection.setDoOutput(false);
    	}
    	catch( Exception e ){
    		logger.error( func + "URL openConnection 出現 Exception.", e );
    		return ret;
    	}
    	
    	byte[] buffer = new byte[256];
    	// 接收資料
    	try {
    		is = urlConnection.getInputStream();
    		// 依伺服器採用的壓縮方式解壓
    		if( "gzip".equalsIgnoreCase( urlConnection.getContentEncoding() ) ) is = new GZIPInputStream( is );
    		else if( "deflate".equalsIgnoreCase( urlConnection.getContentEncoding() ) ) is = new InflaterInputStream( is );
    		int len;
    		// Reads until read returns -1 and keeps the whole body in memory.
    		while( ( len = is.read(buffer) ) > 0 ) {
    			baos.write( buffer, 0, len );
    		}
    		is.close();
    	}
    	catch( Exception e ){
    		logger.error( func + "URL Recv Data 出現 Exception.", e );
    		return ret;
    	}
    	
    	ret = baos.toByteArray();
    	
    	// Each successful download is written in full as a hex dump to the debug log.
    	String dump = hexDump( ret );
    	logger.debug( func + "URL 接收資料 :\r\n" + dump );
    	
		return ret;
	}

}
