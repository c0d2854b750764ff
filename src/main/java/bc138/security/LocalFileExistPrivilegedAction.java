package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Test if the file exists and return true or false, setting the current privileged context
 *  
 *
 */
public class LocalFileExistPrivilegedAction implements PrivilegedAction 
{
    private String localFileName=null;

    public LocalFileExistPrivilegedAction(String fileName)
    {
        localFileName=fileName;
    }
    /**
     * Returns a Boolean for existence; a null name throws instead.
     */
    public Object run()
    {
        Object ret         = new Boolean(false);
        File   file        = new File(localFileName);

        ret = new Boolean(file.exists());
        
        return ret;
    }
}
