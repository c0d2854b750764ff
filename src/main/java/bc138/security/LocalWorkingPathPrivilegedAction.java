package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Return the current working path, setting an own security context which has enough permission
 *  
 *
 */
public class LocalWorkingPathPrivilegedAction implements PrivilegedAction 
{
	public LocalWorkingPathPrivilegedAction()
	{
	}
	/**
	 * Resolves "." against the process working directory. On failure it returns an empty string
	 * rather than null.
	 */
	public Object run()
	{
		Object ret="";
		File file=null;
		try {
			file= new File(".");
			ret=file.getCanonicalPath();
		} catch ( Exception e ) { e.printStackTrace(); }
		return ret;
	}
}
