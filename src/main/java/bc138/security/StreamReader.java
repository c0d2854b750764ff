package bc138.security;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Thread that reads a stream to its end and keeps what it read
 */
public class StreamReader extends Thread
{
    private InputStream is=null;
    private ByteArrayOutputStream bos=new ByteArrayOutputStream();

    public StreamReader(InputStream is)
    {
        this.is=is;
    }
    /**
     * read returns -1 at the end of the stream. An exception is printed and ends the loop, and
     * whatever was read before it is kept.
     */
    public void run()
    {
        try {
            byte[] buffer=new byte[1024];
            int len;
            while ( (len=is.read(buffer)) >= 0 ) bos.write(buffer, 0, len);
        } catch ( Exception e ) { e.printStackTrace(); }
    }
    public String getResult()
    {
        // The bytes are decoded with the platform charset. Read this only after the thread ends,
        // or the result may be partial.
        return bos.toString();
    }
}
