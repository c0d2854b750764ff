package bc138.security;

import java.security.PrivilegedAction;

/**
 * Execute a command line, setting the current privileged context and returning a string with the result
 *  
 *
 */
public class ExecuteCommandLine implements PrivilegedAction 
{
    private String commandLine=null;

    public ExecuteCommandLine(String commandLine)
    {
        this.commandLine=commandLine;
    }
    /**
     * Returns whatever the reader collected from standard output, or null if the command cannot
     * start or the wait is interrupted.
     */
    public Object run()
    {
        Object ret = null;
        
        Process process=null;
        StreamReader sr=null;
        
        try { 
            // This exec overload splits the line on whitespace, so quotes do not group arguments.
            process=Runtime.getRuntime().exec(commandLine);
            sr=new StreamReader(process.getInputStream());
            sr.start();
            new StreamReader(process.getErrorStream()).start(); // drained so that the command never blocks on it
            process.waitFor();
            // waitFor does not wait for the reader thread; join makes sure the output is complete.
            sr.join();
            ret=sr.getResult();
        } catch ( Exception e ) {
            System.out.print(e.getMessage());
            e.printStackTrace();
        } 
        
        return ret;
    }
}
