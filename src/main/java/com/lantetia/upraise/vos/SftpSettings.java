/*
 * Plain holder of the SFTP connection settings used for HRMS sync, with no checks or conversion of
 * its own.
 */
package com.lantetia.upraise.vos;

/**
 * Connection settings of the SFTP server that HRMS user data is fetched from.
 */
public class SftpSettings {

	private boolean enableHrmsSync;
	private String hostName;
	/**
	 * Stays 0 until set.
	 */
	private int port;
	private String username;
	/**
	 * Stored and returned as given; whether it holds the plain password or the text made by
	 * CryptoUtil.encrypt is up to the caller.
	 */
	private String password;
	private String directory;

	public SftpSettings() {
	}

	public boolean isEnableHrmsSync() {
		return enableHrmsSync;
	}

	public void setEnableHrmsSync(boolean enableHrmsSync) {
		this.enableHrmsSync = enableHrmsSync;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}
}
