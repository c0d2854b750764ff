/*
 * Shows an open dialog that accepts files or directories when run as a PrivilegedAction. It
 * returns the chosen path as a String, or null when the user cancels or an exception occurs.
 */
package bc138.security;

import java.awt.Frame;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

/**
 * Select local file with setting an own security context which has enough permission to read
 *  
 *
 */
public class LocalFileSelectPrivilegedAction implements PrivilegedAction 
{
    private  String   title  = null;
    private  Frame    parent = null;

    public LocalFileSelectPrivilegedAction(Frame parent,String title)
    {
        this.title = title;
        this.parent = parent;
    }
    public Object run()
    {
        Object ret         = null;        
        
        try {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fileChooser.setDialogTitle(title);       
            // showOpenDialog blocks until the dialog closes. Any result other than APPROVE_OPTION,
            // such as cancel or error, leaves the result null.
            int returnVal = fileChooser.showOpenDialog(parent);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                ret = fileChooser.getSelectedFile().getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
