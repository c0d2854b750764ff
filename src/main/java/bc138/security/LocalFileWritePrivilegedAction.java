/*
 * Creates a new file holding the given bytes and returns Boolean true. It returns Boolean false
 * when the file already exists or when writing throws.
 */
package bc138.security;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

/**
 * Class to write local file with setting an own security context which has enough permission to write
 *  
 *
 */
public class LocalFileWritePrivilegedAction implements PrivilegedAction 
{
	private String localFileName=null;
	private byte localBytes[]=null;

	public LocalFileWritePrivilegedAction(String fileName, byte bytes[])
	{
		localFileName=fileName;
		localBytes=bytes;
	}
	public Object run()
	{
		Object ret=new Boolean(false);
		FileOutputStream fos=null;
		File file=null;
		
		file=new File(localFileName);
		// An existing file is never overwritten: the action gives up before opening any stream.
		if ( file.exists() ) return ret;
		try {
			fos=new FileOutputStream(localFileName);
			if ( fos == null ) return ret;
			fos.write(localBytes);
			fos.close();
		} catch (Exception e) { e.printStackTrace(); return ret; }
		finally {
			// Closes the stream again on every exit path; errors from this second close are
			// ignored.
			try { if ( fos != null ) fos.close(); } catch (Exception e) { }
		}
		ret=new Boolean(true);
		return ret;
	}
}
