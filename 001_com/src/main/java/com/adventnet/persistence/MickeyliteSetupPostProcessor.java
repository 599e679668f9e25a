/*
 * Every path is built from the server.home system property, which defaults to "." when unset. The
 * lib copy is at <server.home>/server/default/lib and the backup copy at
 * <server.home>/Patch/<patchversion>/<context>/backup, using the properties handed in. install and
 * revert differ only in direction and in which copy must be present, and both move the jar through
 * moveFile.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves "AdventNetPersistence.jar" out of the product's lib directory into the
 * patch backup directory on install, and moves it back on revert.
 */
public class MickeyliteSetupPostProcessor implements PrePostProcessInterface {
	
	private static final Logger LOGGER = Logger.getLogger(MickeyliteSetupPostProcessor.class.getName());
	
	public MickeyliteSetupPostProcessor() {
		super();
	}
	
	/**
	 * Returns 1 whenever no exception is thrown, even when the jar is missing and only an error is
	 * logged. Any exception is printed and yields 9.
	 */
	@Override
	public int install(Properties prprts) {
		int returnValue;
		try {
			String existingFileLocation = System.getProperty("server.home", ".") 
					+ "/server/default/lib/AdventNetPersistence.jar";
			File existingFile = new File(existingFileLocation);
			if (existingFile.exists()) {
				StringBuilder sb = new StringBuilder(System.getProperty("server.home", "."));
				sb.append("/Patch/");
				sb.append(prprts.getProperty("patchversion"));
				sb.append("/");
				sb.append(prprts.getProperty("context"));
				sb.append("/backup/");
				String backupFileLocation = sb.toString() + "AdventNetPersistence.jar";
				moveFile(new File(existingFileLocation), new File(backupFileLocation));
			} else {
				LOGGER.severe("\"AdventNetPersistence.jar\" doesn't exists in product.");
			}			
			returnValue = 1;
		} catch (Exception e) {
			returnValue = 9;
			e.printStackTrace();
		}
		return returnValue;
	}
	
	/**
	 * To Move file from one location to another.
	 * @param fromFile the file which has to be moved
	 * @param toFile the location where the file has to be moved
	 * @throws IOException if there is any failure while moving the file
	 */
	private void moveFile(File fromFile, File toFile) throws IOException {
		// Creates the backup directory tree the first time it is needed.
		if (!toFile.getParentFile().exists()) {
			toFile.getParentFile().mkdirs();
		}
		LOGGER.log(Level.INFO, "Going to move \"{0}\" from \"{1}\" to \"{2}\".", new Object[] {fromFile.getName(), fromFile.getParentFile().getCanonicalPath(), toFile.getParentFile().getCanonicalPath()});
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			inStream = new FileInputStream(fromFile);
			outStream = new FileOutputStream(toFile);

			byte[] buffer = new byte[1024];

			int length;
			//copy the file content in bytes 
			while ((length = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, length);
			}
		} finally {
			// Both streams are closed even when reading or writing throws. The exception then
			// propagates and the source is not deleted.
			if (inStream != null) {
				inStream.close();
			}
			if (outStream != null) {
				outStream.close();
			}
		}
		// Deletion happens only after a complete copy. If it fails, the error is only logged and
		// the jar remains in both places. The doubled quote is MessageFormat escaping, needed
		// because a parameter is passed.
		if (!fromFile.delete()) {
			LOGGER.log(Level.SEVERE, "Can''t able to delete the file :: \"{0}\"", fromFile.getCanonicalPath());
		}
	}
	
	/**
	 * Restores the jar only when the lib copy is absent and the backup exists. Either other case
	 * is logged and still returns 1, while exceptions return 9.
	 */
	@Override
	public int revert(Properties prprts) {
		int returnValue;
		try {
			String existingFileLocation = System.getProperty("server.home", ".") 
					+ "/server/default/lib/AdventNetPersistence.jar";
			File existingFile = new File(existingFileLocation);
			if (!existingFile.exists()) {
				StringBuilder sb = new StringBuilder(System.getProperty("server.home", "."));
				sb.append("/Patch/");
				sb.append(prprts.getProperty("patchversion"));
				sb.append("/");
				sb.append(prprts.getProperty("context"));
				sb.append("/backup/");
				String backupFileLocation = sb.toString() + "AdventNetPersistence.jar";				
				File backUpFile = new File(backupFileLocation);
				if (backUpFile.exists()) {
					moveFile(backUpFile, existingFile);
				} else {
					LOGGER.severe("\"AdventNetPersistence.jar\" doesn't exists in ppm backup.");
				}
			} else {
				LOGGER.severe("\"AdventNetPersistence.jar\" already exists in product.");
			}
			returnValue = 1;
		} catch (Exception e) {
			returnValue = 9;
			e.printStackTrace();
		}
		return returnValue;
	}

	@Override
	public String getErrorMsg() {
		return "Error Occured...";
	}

	@Override
	public Object[] getFilesToModify() {
		return null;
	}

	@Override
	public boolean isFilesToBeBackedUp() {
		return true;
	}

	
}
