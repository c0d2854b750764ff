/*
 * Reads a whole file into a byte array inside a PrivilegedAction. It returns the array, or null
 * when the file is absent or an exception occurs.
 */
package bc138.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivilegedAction;

/**
 * Read local file with setting an own security context which has enough permission to read 
 *  
 *
 */
public class LocalFileReadPrivilegedAction implements PrivilegedAction 
{
    private String localFileName=null;

    public LocalFileReadPrivilegedAction(String fileName)
    {
        localFileName=fileName;
    }
    public Object run()
    {
        Object ret         = null;
        File   file        = new File(localFileName);
        int    fileLen     = 0;
        byte[] bytes       = null;
        
        if (!file.exists()) {
            System.out.println("檔案 : "+localFileName+" 不存在, 無法讀取");
        } else {
            // The length is narrowed to int, and the buffer is sized from the file length at this
            // moment; a single read call is made into it.
            fileLen = (int)file.length();            
            // try-with-resources closes the stream on both success and failure.
            try (InputStream is = new FileInputStream(file)) {
                bytes = new byte[fileLen];
                is.read(bytes);
                ret=bytes;
            } catch (Exception e) { 
                e.printStackTrace(); 
                System.out.println("localFileName :"+localFileName+" error read!");
            }
        }
        
        return ret;
    }
}
