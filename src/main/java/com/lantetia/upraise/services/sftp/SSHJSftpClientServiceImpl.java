/*
 * Moves HRMS import files between a configured SFTP server and a local folder under the Jira home,
 * using SSHJ with password login. Each public method reads the SFTP settings from the settings
 * service and decrypts the stored password. It then connects, authenticates and lists the remote
 * directory, does its work, and closes the SFTP session before the SSH client. readHrmsFiles
 * downloads the users (JSON and Excel) and teams files into the local folder and returns them
 * keyed by kind. writeHrmsFilesImportStatus writes status content locally, uploads it to the same
 * remote directory and then runs the local clean-up. checkSftpSettings performs only the
 * connect-and-list step as a connectivity test.
 */
package com.lantetia.upraise.services.sftp;

import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.utils.CryptoUtil;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.SftpClientUtil;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.SftpSettings;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.sftp.SFTPException;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; every call rebuilds its connection from the current settings, so a
 * settings change takes effect on the next call.
 */
public class SSHJSftpClientServiceImpl implements SftpClientService {
	
	private final static Logger logger = LoggerFactory.getLogger(SSHJSftpClientServiceImpl.class);
	/**
	 * Suffix matching uses String.endsWith, which is case-sensitive, so an input name ending in
	 * ".JSON" selects neither JSON slot.
	 */
	private static final String JSON_EXTENTION = ".json";
	private static final String XLS_EXTENTION = ".xls";
	/**
	 * Shared by the generic catch blocks of the users and teams status uploads in
	 * writeHrmsFilesImportStatus.
	 */
	private static final String WRITE_ERR_MSG = "Error while writing users status file to host %s";
	
	
	/**
	 * Returns true after a successful listing, and also when host or user is blank, in which case
	 * no connection is attempted; any decryption, connect, authentication or listing failure is
	 * thrown to the caller rather than logged.
	 */
	@Override
	public boolean checkSftpSettings() throws Exception {
		
		final SettingsService settingsService = StaticAccessor.getSettingsService();
    	
    	final SftpSettings settings = settingsService.getSftpSettings();
    	
    	final String host = settings.getHostName();
    	final int port = settings.getPort();
    	final String user = settings.getUsername();
    	final String passwordStr = settings.getPassword();
    	String fileDir = settings.getDirectory();
    	
    	// A blank directory falls back to ".", the remote session's working directory.
    	fileDir = StringUtils.isNotBlank(fileDir) ? fileDir : ".";
    	
    	String password = "";
    	if (StringUtils.isNotBlank(passwordStr)){
    		password = CryptoUtil.decrypt(passwordStr);
    	}
    	
    	if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(user)) {
    		fileDir = StringUtils.isNotBlank(fileDir) ? fileDir : ".";
        	final SSHClient ssh = new SSHClient();
        	// Host keys are checked against the known-hosts entries loaded here, so connect fails
        	// for a host not listed there.
        	ssh.loadKnownHosts();
        	ssh.connect(host,port);
        	try {        		
        		ssh.authPassword(user, password);
        		final SFTPClient sftp = ssh.newSFTPClient();
        		try {
        			// The listing is the actual test: it throws if the directory is missing or
        			// unreadable with these credentials.
        			sftp.ls(fileDir);//Doing nothing with the returned list of RemoteResourceInfo
        		} finally {
        			sftp.close();
        		}
        	} finally {
        		ssh.close();
        	}
    	}
		
		return true;
	}
	
	public static class InMemoryHostKeyVerifier implements HostKeyVerifier {
		  public boolean verify(String hostname, int port, final PublicKey key) {
		    return true; // don't bother verifying
		  }
	}
	
	/**
	 * Returns a map with up to three entries, "UsersData", "UsersDataExcel" and "TeamsData", each
	 * pointing at a downloaded local copy; every failure is logged rather than thrown, so callers
	 * must check which keys are present.
	 */
	@Override
	public Map<String, File> readHrmsFiles(String inputFileName, int triggerType) {
		Map<String, File> files = new HashMap<String, File>();
		
		try {
			final SettingsService settingsService = StaticAccessor.getSettingsService();
	    	
	    	final SftpSettings settings = settingsService.getSftpSettings();
	    	
	    	final String host = settings.getHostName();
	    	final int port = settings.getPort();
	    	final String user = settings.getUsername();
	    	final String passwordStr = settings.getPassword();
	    	String fileDir = settings.getDirectory();
	    	
	    	fileDir = StringUtils.isNotBlank(fileDir) ? fileDir : ".";
	    	
	    	String password = "";
	    	if (StringUtils.isNotBlank(passwordStr)){
	    		password = CryptoUtil.decrypt(passwordStr);
	    	}
	    	
	    	if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(user)) {
	        	final SSHClient ssh = new SSHClient();
	        	ssh.loadKnownHosts();
	        	ssh.connect(host,port);
	        	try {        		
	        		ssh.authPassword(user, password);
	        		final SFTPClient sftp = ssh.newSFTPClient();
	        		try {
	        			
	        			// Doing nothing with the returned list of RemoteResourceInfo
	        			sftp.ls(fileDir);
	        			
	        			// Downloads land in <jira home>/data/upraise, created on first use.
	        			final String jiraHomePath = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
	        			final File dataHome = new File(jiraHomePath + File.separator + "data" + File.separator + "upraise");
	        			
	        			if (!dataHome.exists()){
	        				dataHome.mkdirs();
	        			}
	        			
	        			// Removing the dashes gives an eight-digit yyyyMMdd suffix, so the default
	        			// users file is UsersData<yyyyMMdd>.json.
	        			String dateSuffix = DateFormatter.format(new Date(),"yyyy-MM-dd");
	        			dateSuffix = dateSuffix.replace("-","");
	        			
	        			// User details - Json
	        			String employeeFileName = null;
	        			// Only trigger type 1 gets dated default names; for any other type a file
	        			// is fetched only when inputFileName names it, otherwise the name stays
	        			// null and that download is skipped.
	        			if (triggerType == 1){
	        				employeeFileName = "UsersData" + dateSuffix + JSON_EXTENTION;
	        			}
	        			// An explicit name wins when its suffix matches: with inputFileName
	        			// "employees.json" this slot and the teams slot both fetch employees.json,
	        			// while the Excel slot falls back to its default.
	        			String employeeDataFilename = StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(JSON_EXTENTION) ?
	        					inputFileName : employeeFileName;
	        			// When the name is null this path still contains "null", but the guard
	        			// below keeps it from being used.
	        			final String localEmployeeDataFilename = dataHome.getCanonicalPath() + File.separator + employeeDataFilename;
	        			// Each download has its own try, so a missing or failing file is logged
	        			// and the remaining files are still attempted.
	        			try{
		        			if (employeeDataFilename != null){
		        				String buildPath = SftpClientUtil.buildPath(fileDir, employeeDataFilename);
			        			sftp.get(buildPath, localEmployeeDataFilename);
			        			File eFile = new File(localEmployeeDataFilename);
			        			files.put("UsersData", eFile);
		        			}
	        			}catch (SFTPException ex){
	        				logger.error(String.format("SFTPException while reading teams file from host %s", host), ex);
	        			}catch (Exception ex){
	    					logger.error(String.format("Error while reading teams file from host %s", host), ex);
	    				}
	        			
	        			// User details - Excel
	        			String employeeXlsFileName = null;
	        			if (triggerType == 1){
	        				employeeXlsFileName = "UsersData" + dateSuffix + XLS_EXTENTION;
	        			}
	        			// With inputFileName "employees.xls" this slot fetches that file; a
	        			// ".json" input leaves it on the dated default or null.
	        			String employeeDataExcelFileName = StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(XLS_EXTENTION) ?
	        					inputFileName : employeeXlsFileName;
	        			final String localEmployeeDataExcelFilename = dataHome.getCanonicalPath() + File.separator + employeeDataExcelFileName;
	        			try{
		        			if (employeeDataExcelFileName != null){
		        				String buildPath = SftpClientUtil.buildPath(fileDir, employeeDataExcelFileName);
			        			sftp.get(buildPath, localEmployeeDataExcelFilename );
			        			File eFile = new File(localEmployeeDataExcelFilename);
			        			files.put("UsersDataExcel", eFile);
		        			}
	        			}catch (SFTPException ex){
	        				logger.error(String.format("Error while reading users file(excel) from host %s", host), ex);
	        			}catch (Exception ex){
	    					logger.error(String.format("Error while reading teams file from host %s", host), ex);
	    				}
	        			
	        			// Team details
	        			String teamFileName = null;
	        			if (triggerType == 1){
	        				teamFileName = "TeamsData" + dateSuffix + JSON_EXTENTION;
	        			}
	        			// Uses the same JSON suffix test as the users slot.
	        			String teamsDataFilename = StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(JSON_EXTENTION) ?
	        					inputFileName : teamFileName;
	        			final String localTeamsDataFilename = dataHome.getCanonicalPath() + File.separator + teamsDataFilename;
	        			try{
		        			if (teamsDataFilename != null){
		        				String buildPath = SftpClientUtil.buildPath(fileDir, teamsDataFilename);
			        			sftp.get(buildPath, localTeamsDataFilename);
			        			
			        			File eFile = new File(localTeamsDataFilename);
			        			files.put("TeamsData", eFile);
		        			}
	        			}catch (SFTPException ex){
	        				logger.error(String.format("SFTPException while reading teams file from host  %s", host), ex);
	        			}catch (Exception ex){
	    					logger.error(String.format("Error while reading teams file from host  %s", host), ex);
	    				}
	        			
	        		} catch (SFTPException ex) {
	        			 logger.error(String.format("SftpException while connecting to host = %s and username = %s", host, user), ex);
	    			} catch (Exception ex) {
	    			     logger.error(String.format("Exception while connecting to host = %s and username = %s", host, user), ex);
					} finally {
	        			sftp.close();
	        		}
	        	} finally {
	        		ssh.close();
	        	}
	    	}
		} catch (GeneralSecurityException ex) {
			logger.error("SecurityException when decrypting password ", ex);
		} catch (IOException ex) {
			logger.error("IOException when decrypting password ", ex);
		}
		
		// Empty when host or user is blank, when no file name could be chosen, or when every
		// download failed.
		return files;
	}

	/**
	 * Expects statusFiles keys "StatusUsersData", "StatusUsersDataExcel", "StatusTeamsData" and
	 * optionally "ExcelFileColumnCount"; a missing key skips that upload, and every failure is
	 * logged, never thrown.
	 */
	@Override
	public void writeHrmsFilesImportStatus(Map<String, String> statusFiles, String inputFileName) {
		
		try {
			final SettingsService settingsService = StaticAccessor.getSettingsService();
	    	
	    	final SftpSettings settings = settingsService.getSftpSettings();
	    	
	    	final String host = settings.getHostName();
	    	final int port = settings.getPort();
	    	final String user = settings.getUsername();
	    	final String passwordStr = settings.getPassword();
	    	String fileDir = settings.getDirectory();
	    	
	    	fileDir = StringUtils.isNotBlank(fileDir) ? fileDir : ".";
	    	
	    	String password = "";
			if (StringUtils.isNotBlank(passwordStr)){
				password = CryptoUtil.decrypt(passwordStr);
			}
			    	
	    	if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(user)) {
	        	final SSHClient ssh = new SSHClient();
	        	ssh.loadKnownHosts();
	        	ssh.connect(host,port);
	        	try {        		
	        		ssh.authPassword(user, password);
	        		final SFTPClient sftp = ssh.newSFTPClient();
	        		try {
	        			// Doing nothing with the returned list of RemoteResourceInfo
	        			sftp.ls(fileDir);
	        			
	        			final String jiraHomePath = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
	        			final File dataHome = new File(jiraHomePath + File.separator + "data" + File.separator + "upraise");
	        			if(!dataHome.exists()){
	        				dataHome.mkdirs();
	        			}
	        			logger.info(dataHome.getAbsolutePath());
	        			logger.info(dataHome.getCanonicalPath());
	        			
	        			// A single stream variable serves all three status files and is closed in
	        			// each block's finally.
	        			FileOutputStream fos = null;
	        						        			
	        			String dateSuffix = DateFormatter.format(new Date(),"yyyy-MM-dd");
	        			dateSuffix = dateSuffix.replace("-","");
	        			
	        			// Prefixes the input name when it is JSON, e.g. "import.json" gives
	        			// "StatusUsersDataimport.json"; otherwise StatusUsersData<yyyyMMdd>.json.
	        			String employeeDataStatusFilename = StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(JSON_EXTENTION) ?
	        					"StatusUsersData" + inputFileName: "StatusUsersData" + dateSuffix + JSON_EXTENTION;
		        		final String localEmployeeDataStatusFilename = dataHome.getCanonicalPath() + File.separator
		        				+ employeeDataStatusFilename;
		        		
		        		logger.info(localEmployeeDataStatusFilename);
		        		
		        		try{
			        		String statusJson = statusFiles.get("StatusUsersData");
			        		if (statusJson != null){			        			
			        			fos = new FileOutputStream(new File(localEmployeeDataStatusFilename));
			        			// String.getBytes() encodes with the platform default charset.
			        			fos.write(statusJson.getBytes());
			        			final String buildPath = SftpClientUtil.buildPath(fileDir, employeeDataStatusFilename);
			        			// The local copy must be fully written before put reads it; the
			        			// upload goes to the same remote directory the source files are
			        			// read from.
			        			sftp.put(localEmployeeDataStatusFilename, buildPath);
			        		}
		        		}catch (SFTPException ex){
		        			logger.error(String.format("SFTPException while writing users status file to host %s", host), ex);
		        		}catch (Exception ex){
		        			logger.error(String.format(WRITE_ERR_MSG, host), ex);
		        		}finally{
		        			if (fos != null){
		        				SftpClientUtil.closeFileoutStrmConnection(fos);
		        			}
		        		}
		        		
		        		// Excel
		        		String employeeDataStatusExcelFilename = StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(XLS_EXTENTION) ?
	        					"StatusUsersData" + inputFileName: "StatusUsersData" + dateSuffix + XLS_EXTENTION;
		        		final String localEmployeeDataStatusExcelFilename = dataHome.getCanonicalPath() + File.separator
		        				+ employeeDataStatusExcelFilename;
		        		
		        		try{
			        		String statusJson = statusFiles.get("StatusUsersDataExcel");
			        		if (statusJson != null){			        			
			        			fos = new FileOutputStream(new File(localEmployeeDataStatusExcelFilename));
			        			// NumberUtils.toInt returns 0 when the count is missing or not a
			        			// number.
			        			int excelFileColumnCount = NumberUtils.toInt(statusFiles.get("ExcelFileColumnCount"));
			        			
			        			// The status JSON is turned into a workbook by
			        			// Util.HrmsJsonToExcel and streamed into the local file before the
			        			// upload.
			        			Workbook workbook = Util.HrmsJsonToExcel(statusJson, excelFileColumnCount);
			        			workbook.write(fos);
			        			final String buildPath = SftpClientUtil.buildPath(fileDir, employeeDataStatusExcelFilename);
			        			sftp.put(localEmployeeDataStatusExcelFilename, buildPath);
			        		}
		        		}catch (SFTPException ex){
		        			logger.error(String.format("Error while writing users status file(excel) to host %s", host), ex);
		        		}catch (Exception ex){
		        			logger.error(String.format("Error while writing users status file to host %s", host), ex);
		        		}finally{
		        			if (fos != null){
		        				SftpClientUtil.closeFileoutStrmConnection(fos);
		        			}
		        		}
		        		
		        		// Teams
		        		String teamsDataStatusFilename = StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(JSON_EXTENTION) ?
	        					"StatusTeamsData" + inputFileName:"StatusTeamsData" + dateSuffix + JSON_EXTENTION;
		        		final String localTeamsDataStatusFilename = dataHome.getCanonicalPath() + File.separator
		        				+ teamsDataStatusFilename;
		        		
		        		try{
			        		String statusJson = statusFiles.get("StatusTeamsData");
			        		if (statusJson != null){			        			
			        			fos = new FileOutputStream(new File(localTeamsDataStatusFilename));
			        			fos.write(statusJson.getBytes());
			        			final String buildPath = SftpClientUtil.buildPath(fileDir, teamsDataStatusFilename);
			        			sftp.put(localTeamsDataStatusFilename, buildPath);
			        		}
		        		}catch (SFTPException ex){
		        			logger.error(String.format("Error while writing teams status file to host %s", host), ex);
		        		}catch (Exception ex){
		        			logger.error(String.format(WRITE_ERR_MSG, host), ex);
		        		}finally{
		        			if (fos != null){
		        				SftpClientUtil.closeFileoutStrmConnection(fos);
		        			}
		        		}
		        		
		        		// Delete old files from local folder
		        		try{
		        			// Runs only after all three uploads have been attempted, because put
		        			// reads from the local copies; a clean-up failure is logged and does
		        			// not affect the uploads.
		        			SftpClientUtil.deleteLocalFiles(dataHome);
		        		}catch (Exception e){
		        			logger.error("Error while deleting local old files", e);
		        		}
		        		
	        		} catch (SFTPException ex) {
	        			 logger.error(String.format("SftpException while connecting to host = %s and username = %s", host, user), ex);
					} catch (Exception ex) {
	    			     logger.error(String.format("Exception while connecting to host = %s and username = %s", host, user), ex);
					} finally {
	        			sftp.close();
	        		}
	        	} finally {
	        		ssh.close();
	        	}
	    	}
		} catch (GeneralSecurityException ex) {
			logger.error("SecurityException when decrypting password ", ex);
		} catch (IOException ex) {
			logger.error("IOException when decrypting password ", ex);
		}
    	
	}
	
}
