package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Create a local path, setting an own security context which has enough permission
 *  
 *
 */
public class LocalPathCreatePrivilegedAction implements PrivilegedAction 
{
	String pathName=null;
	
	public LocalPathCreatePrivilegedAction(String pathName)
	{
		this.pathName=pathName;
	}
	/**
	 * An existing path returns TRUE. mkdirs also creates missing parents. An exception leaves the
	 * result null.
	 */
	public Object run()
	{
		Object ret=null;
		File path=null;
		try {
			path=new File(pathName);
			if ( path.exists() ) ret=new Boolean(true);
			else ret=new Boolean(path.mkdirs());
		} catch ( Exception e ) { e.printStackTrace(); }
		return ret;
	}
}
