/*
 * Shows an open dialog limited to directories, starting in the given directory. It returns the
 * chosen path as a String; cancelling or an exception yields null.
 */
package bc138.security;

import java.awt.Frame;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

/**
 * Select local path with setting an own security context which has enough permission to read
 *  
 *
 */
public class LocalPathSelectPrivilegedAction implements PrivilegedAction 
{
    private  String   title      = null;
    private  String   currentDir = null;
    private  Frame    parent     = null;

    public LocalPathSelectPrivilegedAction(Frame parent,String title,String currentDir)
    {
        this.parent     = parent;
        this.title      = title;
        this.currentDir = currentDir;
    }
    public Object run()
    {
        Object ret         = null;        
        
        try {
            // JFileChooser treats a null starting directory as the user's default directory.
            JFileChooser fileChooser = new JFileChooser(currentDir);
            fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            // DIRECTORIES_ONLY limits the selection to folders, so the returned path names a
            // directory rather than a file.
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooser.setDialogTitle(title);       
            // Blocks until the user closes the dialog; only APPROVE_OPTION stores a path in the
            // result.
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
