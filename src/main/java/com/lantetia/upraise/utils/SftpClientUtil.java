/*
 * Static helpers for SFTP file transfer work: checking connection settings with one client and
 * then another, joining a remote directory and file name, pruning old local data files, closing
 * streams while ignoring close errors, and a JSch UserInfo that answers from a fixed password.
 */
package com.lantetia.upraise.utils;

import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.sftp.SftpClientService;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class SftpClientUtil {
	
	private SftpClientUtil() {}
	
	/**
	 * Tries the JSch-based service first; any exception from it triggers the SSHJ-based check,
	 * whose own exception propagates. Returns true whenever either check completes.
	 */
	public static boolean checkSftpSettings() throws Exception {
		SftpClientService jschSftpClientService= StaticAccessor.getjSCHSftpClientService();
		SftpClientService sshjSftpClientService= StaticAccessor.getsSHJSftpClientService();
		try {
			jschSftpClientService.checkSftpSettings();
		} catch (Exception e) {
			sshjSftpClientService.checkSftpSettings();
		}
		return true;
	}
	
	/**
	 * "/" and any empty or one-character directory give the bare file name. A longer directory
	 * ending in "/" is joined directly, otherwise File.separator is inserted; e.g. "/data" and
	 * "u.json" give "/data/u.json" where the separator is "/".
	 */
	public static String buildPath(String fileDir, String employeeDataFilename) {
		String buildPath = "";
		if (fileDir.equals("/")) {
			buildPath = employeeDataFilename;
		} else if (fileDir.length() > 1) {
			char last = fileDir.charAt(fileDir.length() - 1);
			if (String.valueOf(last).equals("/")) {
				buildPath = fileDir + employeeDataFilename;
			} else {
				buildPath = fileDir + File.separator + employeeDataFilename;
			}
		} else {
			buildPath = employeeDataFilename;
		}
		return buildPath;
	}

	/**
	 * Prunes each of the six data-file families in turn.
	 */
	public static void deleteLocalFiles(File dataHome) {
		deleteLocalFiles(dataHome, "UsersData");
		deleteLocalFiles(dataHome, "StatusUsersData");
		deleteLocalFiles(dataHome, "UsersDataExcel");
		deleteLocalFiles(dataHome, "StatusUsersDataExcel");
		deleteLocalFiles(dataHome, "TeamsData");
		deleteLocalFiles(dataHome, "StatusTeamsData");
	}

	/**
	 * A prefix ending in "Excel" has that suffix stripped and matches .xls files, others match
	 * .json; e.g. "UsersDataExcel" selects files starting with UsersData and ending in .xls.
	 */
	public static void deleteLocalFiles(File dataHome, final String withPrefix) {
		final boolean excel = withPrefix.endsWith("Excel");
		final String prefix = excel ? withPrefix.substring(0, withPrefix.length() - "Excel".length()) : withPrefix;
		File[] files = dataHome.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix) && name.endsWith(excel ? ".xls" : ".json");
			}
		});

		// listFiles returns null when dataHome is not a readable directory. Files are sorted
		// newest first, so indexes 7 and up are the oldest; with 10 matches the three oldest are
		// deleted.
		if (files != null && files.length > 7) {
			Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
			for (int i = 7; i < files.length; i++) {
				// Removing extra files older than the last latest 7 files
				try {
					files[i].delete();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void closeFileoutStrmConnection(FileOutputStream fos) {
		try {
			fos.close();
		} catch (IOException e) {
			// ignore
		}
	}

	public static void closeInputStreamConnection(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Gives JSch the same stored password as both password and passphrase and answers every prompt
	 * with true, so no user interaction takes place.
	 */
	public static class SftpUserInfo implements UserInfo {

		private String password;
		
		public SftpUserInfo(String password) {
			this.password = password;
		}
		
		@Override
		public String getPassphrase() {
			return this.password;
		}

		@Override
		public String getPassword() {
			return password;
		}

		@Override
		public boolean promptPassword(String message) {
			return true;
		}

		@Override
		public boolean promptPassphrase(String message) {
			return true;
		}

		@Override
		public boolean promptYesNo(String message) {
			return true;
		}

		@Override
		public void showMessage(String message) {
		}
	}
	
}
