package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Class to delete local file with setting an own security context which has enough permission to write/delete any
 *  
 *
 */
public class LocalFileDeletePrivilegedAction implements PrivilegedAction 
{
	private String localFileName=null;

	public LocalFileDeletePrivilegedAction(String fileName)
	{
		localFileName=fileName;
	}
	/**
	 * A file that does not exist counts as deleted and returns TRUE.
	 */
	public Object run()
	{
		Object ret=new Boolean(false);
		File file=new File(localFileName);
		if ( !file.exists() ) ret=new Boolean(true);
		else ret=new Boolean(file.delete());
		return ret;
	}
}
