package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Rename local file with setting an own security context which has enough permission
 *  
 *
 */
public class LocalFileRenamePrivilegedAction implements PrivilegedAction 
{
	private String oldFileName=null;
	private String newFileName=null;

	public LocalFileRenamePrivilegedAction(String oFileName, String nFileName)
	{
		oldFileName=oFileName;
		newFileName=nFileName;
	}
	/**
	 * FALSE when the source is missing; otherwise the result of renameTo. What happens when the
	 * target already exists depends on the platform.
	 */
	public Object run()
	{
		Object ret=new Boolean(false);
		
		File nFile=new File(newFileName);
		File oFile=new File(oldFileName);

		if ( !oFile.exists() ) return ret;     

		
		ret=new Boolean(oFile.renameTo(nFile));
		return ret;
	}
}
