package bc138.security;

import java.awt.Component;
import java.io.File;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

/**
 * Run a GUI dialog with a popup menu for selection of a file, path or saveas dialog
 *  
 *
 */
public class LocalFileChoosePrivilegedAction implements PrivilegedAction 
{
	private String dialogTitle=null;
	private int dialogType=JFileChooser.OPEN_DIALOG;
	private int dialogFileSelectionMode=JFileChooser.FILES_ONLY;
	private String defaultPath=""; 
	private Component parent=null;
	
	/**
	 * An action to create a file load, save or select path dialog
	 * 
	 * @param parent parent component to be displayed within the title bar
	 * @param title dialog label to be displayed within the title bar
	 */
	public LocalFileChoosePrivilegedAction(Component parent, String title)
	{
		this.parent=parent;
		dialogTitle=title;
	}

	/**
	 * Set dialog to path only
	 */
	public void setPathSelectDialog()
	{
		dialogFileSelectionMode=JFileChooser.DIRECTORIES_ONLY;
		dialogType=JFileChooser.OPEN_DIALOG;
	}
	
	/**
	 * Set dialog to open file dialog
	 */
	public void setFileOpenDialog()
	{
		dialogFileSelectionMode=JFileChooser.FILES_AND_DIRECTORIES;
		dialogType=JFileChooser.OPEN_DIALOG;
	}
	
	/**
	 * Set dialog to a save as file dialog
	 */	
	public void setFileSaveAsDialog()
	{
		dialogFileSelectionMode=JFileChooser.FILES_AND_DIRECTORIES;
		dialogType=JFileChooser.SAVE_DIALOG;		
	}

	/**
	 * store a default path for the file dialog
	 * 
	 * @param path the default path
	 */
	public void setDefaultPath(String path)
	{
		defaultPath=path;
	}
	
	/**
	 * Setters must be called before run; the dialog reads the fields only here.
	 */
	public Object run()
	{
        Object ret = null;
		
        File file=null;
        
        // The chooser opens in defaultPath.
        JFileChooser chooser = new JFileChooser(defaultPath);        
        chooser.setDialogTitle(dialogTitle);
        chooser.setDialogType(dialogType);
        // With a file-open or save-as setup, directories can also be selected.
        chooser.setFileSelectionMode( dialogFileSelectionMode );

        // keeps the configured dialog type instead of forcing an open dialog
        int returnVal = chooser.showDialog(parent, null);
        
        // Returns the chosen path as a String on approve; on cancel or error it returns null.
        if(returnVal == JFileChooser.APPROVE_OPTION) ret=chooser.getSelectedFile().getPath();

		return ret;
	}
}
