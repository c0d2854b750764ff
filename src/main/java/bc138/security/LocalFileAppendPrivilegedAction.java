package bc138.security;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

/**
 * Class to append local file with setting an own security context which has enough permission to write on file
 *  
 *
 */
public class LocalFileAppendPrivilegedAction implements PrivilegedAction 
{
	private String localFileName=null;
	private byte localBytes[]=null;

	public LocalFileAppendPrivilegedAction(String fileName, byte bytes[])
	{
		localFileName=fileName;
		localBytes=bytes;
	}
	/**
	 * Returns TRUE only after every byte is written; a missing file is created first, and any
	 * failure returns FALSE.
	 */
	public Object run()
	{
		Object ret=new Boolean(false);
		FileOutputStream fos=null;
		File file=null;
		
		file=new File(localFileName);
		
		try {
			if ( !file.exists() && !file.createNewFile() ) return ret;
			fos=new FileOutputStream(localFileName, true); // append file content
			if ( fos == null ) return ret;

			// Write bytes in 256 byte aligned chunk
			int step=256;
			int index=0;
			boolean hasMore=true;
			while ( hasMore )
			{
				// With 600 bytes the writes are 256, 256, then 600 % 256 = 88. A length that is a
				// multiple of 256 ends with a zero-length write.
				if ( index+step > localBytes.length ) 
				{
					step=localBytes.length % step;
					hasMore=false;
				}
				fos.write(localBytes, index, step);
				index+=step;
			}
			fos.close();
		} catch (Exception e) { e.printStackTrace(); return ret; }
		finally {
			try { if ( fos != null ) fos.close(); } catch (Exception e) { }
		}
		ret=new Boolean(true);
		return ret;
	}
}
