package com.dorvira.common.util;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;

/**
 * File handling utilities.
 */
public class FileUtil {

	private static ResourceBundle resourceBundle =
		ResourceBundle.getBundle("GVCommonUIExt");
	
	/**
	 * Checks if file system path references a file system
	 * directory that is WRITABLE.
	 * If the path does not exist, then an attempt is made to
	 * create the directory.  The function returns TRUE if it
	 * is successful.
	 *  
	 * @param dirPath	the file system path for a directory
	 * 
	 * @return	TRUE if the path is null, if the directory was created,
	 * 			or if the directory is existing and has WRITE access;
	 * 			FALSE in all other cases
	 */
	public static boolean isWritableDirectory(String dirPath) {

		boolean status = true;

		if (dirPath == null) return status;
			
		try {
			
			String[] args = new String[1];
			args[0] = dirPath;
			
			File file = new File(dirPath);
			
			// if path does not exist, create it;
			// if creation is successful, then return TRUE
			if (!file.exists()) {

				FileUtils.forceMkdir(file);

				// returns TRUE if creation is successful
				// NOTE: an exception thrown in 'forceMkdir' if
				//		 creation is 'NOT' successful
				return true;

			} else {

				// check that existing path references an actual directory
				// and not a file -- if it is a file, then return FALSE 
				if (!file.isDirectory()) {

					status = false;
					DialogUtil.openError("GVCommonUIExt",
						ResourceBundleUtil.getResourceString(
								resourceBundle,"error.invalidDirectory", args),
						ResourceBundleUtil.getResourceString(
								resourceBundle,"reason.notADirectory"));

					return status;
				}

				// check that existing path is WRITABLE
				// -- if it is NOT, then return FALSE 
				if (!file.canWrite()) {

					status = false;
					DialogUtil.openError("GVCommonUIExt",
						ResourceBundleUtil.getResourceString(
								resourceBundle,"error.invalidDirectory", args),
						ResourceBundleUtil.getResourceString(
								resourceBundle,"reason.nonwritableDirectory"));

					return status;
				}
			}

		} catch (Throwable t) {

			status = false;
			SupportUtil.handleReportableError(
					Display.getCurrent().getActiveShell(),
					ResourceBundleUtil.getResourceString(
							resourceBundle,	"error.unknown"),
					t.getMessage(), t);
		}

        return status;		
	}

	/**
	 * Checks if file system path references an existing file system
	 * directory that has WRITE access.
	 *  
	 * @param dirPath	the file system path for a directory
	 * 
	 * @return	TRUE if the path is null or if the directory is existing
	 * 			and has WRITE access;
	 * 			FALSE in all other cases
	 */
	public static boolean isReadableDirectory(String dirPath) {

		boolean status = true;

		if (dirPath == null)
			return status;
			
		try {
			
			String[] args = new String[1];
			args[0] = dirPath;
			
			File file = new File(dirPath);
			
			// if path does not exist, then return FALSE
			if (!file.exists()) {

				status = false;
				DialogUtil.openError("GVCommonUIExt",
						ResourceBundleUtil.getResourceString(
							resourceBundle,"error.invalidDirectory", args),
						ResourceBundleUtil.getResourceString(
							resourceBundle,"reason.nonExistentDirectory"));

				return status;
				
			} else {  // directory exists

				// check that existing path references an actual directory
				// and not a file -- if it is a file, then return FALSE 
				if (!file.isDirectory()) {

					status = false;
					DialogUtil.openError("GVCommonUIExt",
							ResourceBundleUtil.getResourceString(
									resourceBundle,"error.invalidDirectory", args),
							ResourceBundleUtil.getResourceString(
									resourceBundle,"reason.notADirectory"));

					return status;
				}

				// check that existing path is WRITABLE
				// -- if it is NOT, then return FALSE 
				if (!file.canRead()) {

					status = false;
					DialogUtil.openError("GVCommonUIExt",
							ResourceBundleUtil.getResourceString(
									resourceBundle,"error.invalidDirectory", args),
							ResourceBundleUtil.getResourceString(
									resourceBundle,"reason.nonwritableDirectory"));

					return status;
				}
			}

		} catch (Throwable t) {

			status = false;
			SupportUtil.handleReportableError(
					Display.getCurrent().getActiveShell(),
					ResourceBundleUtil.getResourceString(
							resourceBundle,	"error.unknown"),
					t.getMessage(), t);

		}

        return status;		
	}
	
    public static void copyFile(String source, String dest)
			throws Exception {

    	FileChannel in = null;
        FileChannel out = null;

        try {
        	
        	in = new FileInputStream(source).getChannel();
            out = new FileOutputStream(dest).getChannel();
            in.transferTo(0, in.size(), out);

        } finally {

        	if (in != null)
        		in.close();
            if (out != null)
            	out.close();
        }
    }
}
