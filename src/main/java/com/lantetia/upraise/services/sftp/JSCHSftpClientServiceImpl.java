/*
 * Moves HRMS import files between a remote SFTP server and a local folder under the Jira home. It
 * uses JSch and connection settings read through StaticAccessor's settings service. Each public
 * method reads host, port, user, encrypted password and remote directory, decrypts the password,
 * and connects only when host and user are non-blank; otherwise it does nothing. checkSftpSettings
 * only connects and changes into the directory, letting failures propagate. readHrmsFiles
 * downloads up to three input files and returns them keyed by kind, while
 * writeHrmsFilesImportStatus saves status texts locally, uploads them, then runs a local cleanup
 * call.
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
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state. Every call opens and disconnects its own session, so separate calls
 * don't share a connection.
 */
public class JSCHSftpClientServiceImpl implements SftpClientService {

    private static final Logger logger = LoggerFactory.getLogger(JSCHSftpClientServiceImpl.class);
    /**
     * These extensions decide which input or status slot a caller-supplied file name fills.
     * Matching uses endsWith, so it is case-sensitive.
     */
    private static final String JSON_EXTENTION = ".json";
    private static final String XLS_EXTENTION = ".xls";

    /**
     * Builds the local path for fileName under dataHome and rejects names that resolve outside it.
     * Both sides are canonicalized, so with base /jira/data/upraise the name ../x resolves to
     * /jira/data/x, fails the prefix check and throws IOException, while reports.json passes. The
     * trailing separator in the prefix stops a sibling folder like /jira/data/upraise2 from
     * matching. A null name skips the check and yields a path ending in null. The returned string
     * is the joined path, not the canonical one.
     */
    private static String localPath(File dataHome, String fileName) throws IOException {
        String basePath = dataHome.getCanonicalPath();
        String path = basePath + File.separator + fileName;
        if (fileName != null && !new File(path).getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("File name is outside the data directory: " + fileName);
        }
        return path;
    }

    /**
     * Returns true without connecting when host or user is blank. Otherwise it returns true after
     * a successful connect, sftp channel open and cd into the directory. Connection,
     * authentication, directory and decryption errors are thrown to the caller rather than turned
     * into false.
     */
    @Override
    public boolean checkSftpSettings() throws Exception {
        SettingsService settingsService = StaticAccessor.getSettingsService();
        SftpSettings settings = settingsService.getSftpSettings();
        String host = settings.getHostName();
        int port = settings.getPort();
        String user = settings.getUsername();
        String passwordStr = settings.getPassword();
        String fileDir = settings.getDirectory();
        // A blank directory falls back to the session's starting directory.
        fileDir = StringUtils.isNotBlank(fileDir) ? fileDir : ".";
        // The stored password is encrypted. A blank one is not decrypted and becomes an empty
        // string handed to the user-info callback.
        String password = StringUtils.isNotBlank(passwordStr) ? CryptoUtil.decrypt(passwordStr) : "";

        if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(user)) {
            Session session = null;
            try {
                JSch jsch = new JSch();
                session = jsch.getSession(user, host, port);
                UserInfo userInfo = new SftpClientUtil.SftpUserInfo(password);
                session.setUserInfo(userInfo);
                // Fifteen seconds, given in milliseconds; the other two methods set no timeout on
                // their sessions.
                session.setTimeout(15 * 1000);
                session.connect();
                Channel channel = session.openChannel("sftp");
                channel.connect();
                ChannelSftp c = (ChannelSftp) channel;
                // cd throws SftpException for a missing or inaccessible directory, which makes the
                // directory setting part of the check.
                c.cd(fileDir);
            } finally {
                if (session != null) {
                    session.disconnect();
                }
            }
        }
        return true;
    }

    @Override
    public Map<String, File> readHrmsFiles(String inputFileName, int triggerType) {
        Map<String, File> files = new HashMap<String, File>();
        try {
            SettingsService settingsService = StaticAccessor.getSettingsService();
            SftpSettings settings = settingsService.getSftpSettings();
            String host = settings.getHostName();
            int port = settings.getPort();
            String user = settings.getUsername();
            String passwordStr = settings.getPassword();
            String fileDir = settings.getDirectory();
            fileDir = StringUtils.isNotBlank(fileDir) ? fileDir : ".";
            String password = StringUtils.isNotBlank(passwordStr) ? CryptoUtil.decrypt(passwordStr) : "";

            if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(user)) {
                Session session = null;

                try {
                    JSch jsch = new JSch();
                    session = jsch.getSession(user, host, port);
                    UserInfo userInfo = new SftpClientUtil.SftpUserInfo(password);

                    session.setUserInfo(userInfo);
                    session.connect();
                    Channel channel = session.openChannel("sftp");
                    channel.connect();
                    ChannelSftp c = (ChannelSftp) channel;
                    c.cd(fileDir);

                    String jiraHomePath = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
                    // Downloads land in the data/upraise folder under the Jira home, created on
                    // demand. If creation fails, the later get calls fail and are logged.
                    File dataHome = new File(jiraHomePath + File.separator + "data" + File.separator + "upraise");
                    if (!dataHome.exists()) {
                        dataHome.mkdirs();
                    }
                    c.lcd(dataHome.getCanonicalPath());
                    // Removing the dashes gives an eight-digit yyyyMMdd suffix, so trigger 1 looks
                    // for names such as UsersData followed by those digits and .json.
                    String dateSuffix = DateFormatter.format(new Date(), "yyyy-MM-dd");
                    dateSuffix = dateSuffix.replace("-", "");
                    //Read users data file
                    String employeeFileName = null;
                    // Only trigger type 1 derives date-based default names. For any other value, a
                    // slot is fetched only when inputFileName carries that slot's extension.
                    if (triggerType == 1) {
                        employeeFileName = "UsersData" + dateSuffix + JSON_EXTENTION;
                    }
                    // A caller name ending in .json wins over the default. The teams slot applies
                    // the same rule, so one .json input is downloaded twice and both UsersData and
                    // TeamsData point to the same local file.
                    String employeeDataFilename = (StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(JSON_EXTENTION)) ? inputFileName : employeeFileName;
                    // localPath runs before the null test. A name that resolves outside the data
                    // folder throws IOException here, and the inner catch-all then skips the
                    // remaining downloads.
                    String localEmployeeDataFilename = localPath(dataHome, employeeDataFilename);
                    try {
                        if (employeeDataFilename != null) {
                            // Mode 0 is JSch's overwrite mode, so a local file from an earlier run
                            // with the same name is replaced. A missing remote file raises
                            // SftpException, which only skips this slot.
                            c.get(employeeDataFilename, localEmployeeDataFilename, null, 0);
                            File eFile = new File(localEmployeeDataFilename);
                            files.put("UsersData", eFile);
                        }
                    } catch (SftpException e) {
                        logger.error(String.format("Error while reading teams file from host %s", host), e);
                    }
                    //Read users excel data file
                    String employeeXlsFileName = null;
                    if (triggerType == 1) {
                        employeeXlsFileName = "UsersData" + dateSuffix + XLS_EXTENTION;
                    }
                    String employeeDataExcelFileName = (StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(XLS_EXTENTION)) ? inputFileName : employeeXlsFileName;
                    String localEmployeeDataExcelFilename = localPath(dataHome, employeeDataExcelFileName);
                    try {
                        if (employeeDataExcelFileName != null) {
                            c.get(employeeDataExcelFileName, localEmployeeDataExcelFilename, null, 0);
                            File eFile = new File(localEmployeeDataExcelFilename);
                            files.put("UsersDataExcel", eFile);
                        }
                    } catch (SftpException e) {
                        logger.error(String.format("Error while reading users file(excel) from host  %s", host), e);
                    }
                    //Read teams data file
                    String teamFileName = null;
                    if (triggerType == 1) {
                        teamFileName = "TeamsData" + dateSuffix + JSON_EXTENTION;
                    }
                    String teamsDataFilename = (StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(JSON_EXTENTION)) ? inputFileName : teamFileName;
                    String localTeamsDataFilename = localPath(dataHome, teamsDataFilename);
                    try {
                        if (teamsDataFilename != null) {
                            c.get(teamsDataFilename, localTeamsDataFilename, null, 0);
                            File eFile = new File(localTeamsDataFilename);
                            files.put("TeamsData", eFile);
                        }
                    } catch (SftpException e) {
                        logger.error(String.format("Error while reading teams file from host  %s", host), e);
                    }
                } catch (SftpException e) {
                    logger.error(String.format("SftpException while connecting to host = %s and username = %s", host, user), e);
                } catch (JSchException e) {
                    logger.error(String.format("JSchException while connecting to host = %s and username = %s", host, user), e);
                } catch (Exception e) {
                    logger.error(String.format("Exception while connecting to host = %s and username = %s", host, user), e);
                } finally {
                    if (session != null) {
                        session.disconnect();
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            logger.error("SecurityException when decrypting password ", e);
        } catch (IOException e) {
            logger.error("IOException when decrypting password ", e);
        }
        return files;
    }

    @Override
    public void writeHrmsFilesImportStatus(Map<String, String> statusFiles, String inputFileName) {

        try {
            SettingsService settingsService = StaticAccessor.getSettingsService();
            SftpSettings settings = settingsService.getSftpSettings();
            String host = settings.getHostName();
            int port = settings.getPort();
            String user = settings.getUsername();
            String passwordStr = settings.getPassword();
            String fileDir = settings.getDirectory();
            fileDir = StringUtils.isNotBlank(fileDir) ? fileDir : ".";
            String password = StringUtils.isNotBlank(passwordStr) ? CryptoUtil.decrypt(passwordStr) : "";

            if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(user)) {
                Session session = null;
                try {
                    JSch jsch = new JSch();
                    session = jsch.getSession(user, host, port);
                    UserInfo userInfo = new SftpClientUtil.SftpUserInfo(password);

                    session.setUserInfo(userInfo);
                    session.connect();
                    Channel channel = session.openChannel("sftp");
                    channel.connect();
                    ChannelSftp c = (ChannelSftp) channel;

                    c.cd(fileDir);

                    String jiraHomePath = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
                    File dataHome = new File(jiraHomePath + File.separator + "data" + File.separator + "upraise");
                    if (!dataHome.exists()) {
                        dataHome.mkdirs();
                    }
                    logger.info(dataHome.getAbsolutePath());
                    logger.info(dataHome.getCanonicalPath());
                    c.lcd(dataHome.getCanonicalPath());

                    InputStream is = null;
                    FileOutputStream fos = null;
                    String dateSuffix = DateFormatter.format(new Date(), "yyyy-MM-dd");
                    dateSuffix = dateSuffix.replace("-", "");

                    //write users status file
                    String employeeDataStatusFilename = (StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(JSON_EXTENTION)) ? "StatusUsersData" + inputFileName : "StatusUsersData" + dateSuffix + JSON_EXTENTION;
                    String localEmployeeDataStatusFilename = localPath(dataHome, employeeDataStatusFilename);
                    logger.info(localEmployeeDataStatusFilename);
                    try {
                        String statusJson = statusFiles.get("StatusUsersData");
                        if (statusJson != null) {
                            // The local copy is written before the upload, and the upload streams
                            // from the string itself rather than from that file.
                            fos = new FileOutputStream(new File(localEmployeeDataStatusFilename));
                            fos.write(statusJson.getBytes());
                            is = IOUtils.toInputStream(statusJson, StandardCharsets.UTF_8);
                            c.put(is, employeeDataStatusFilename);
                        }
                    } catch (SftpException e) {
                        logger.error(String.format("Error while writing users status file to host %s", host), e);
                    } finally {
                        if (is != null) {
                            SftpClientUtil.closeInputStreamConnection(is);
                        }
                        if (fos != null) {
                            SftpClientUtil.closeFileoutStrmConnection(fos);
                        }
                    }
                    //write users excel status file
                    String employeeDataStatusExcelFilename = (StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(XLS_EXTENTION)) ? "StatusUsersData" + inputFileName : "StatusUsersData" + dateSuffix + XLS_EXTENTION;
                    String localEmployeeDataStatusExcelFilename = localPath(dataHome, employeeDataStatusExcelFilename);
                    try {
                        String statusJson = statusFiles.get("StatusUsersDataExcel");
                        if (statusJson != null) {
                            fos = new FileOutputStream(new File(localEmployeeDataStatusExcelFilename));
                            // NumberUtils.toInt returns 0 when the column count is missing or not
                            // a number, and that value is passed as is to the JSON-to-Excel
                            // conversion.
                            int excelFileColumnCount = NumberUtils.toInt(statusFiles.get("ExcelFileColumnCount"));
                            Workbook workbook = Util.HrmsJsonToExcel(statusJson, excelFileColumnCount);
                            workbook.write(fos);
                            is = new FileInputStream(new File(localEmployeeDataStatusExcelFilename));
                            c.put(is, employeeDataStatusExcelFilename);
                        }
                    } catch (SftpException e) {
                        logger.error(String.format("Error while writing users status file(excel) to host %s", host), e);
                    } finally {
                        if (is != null) {
                            SftpClientUtil.closeInputStreamConnection(is);
                        }
                        if (fos != null) {
                            SftpClientUtil.closeFileoutStrmConnection(fos);
                        }
                    }

                    //write teams status file
                    String teamsDataStatusFilename = (StringUtils.isNotBlank(inputFileName) && inputFileName.endsWith(JSON_EXTENTION)) ? "StatusTeamsData" + inputFileName : "StatusTeamsData" + dateSuffix + JSON_EXTENTION;
                    String localTeamsDataStatusFilename = localPath(dataHome, teamsDataStatusFilename);

                    try {
                        String statusJson = statusFiles.get("StatusTeamsData");
                        if (statusJson != null) {
                            fos = new FileOutputStream(new File(localTeamsDataStatusFilename));
                            fos.write(statusJson.getBytes());
                            is = IOUtils.toInputStream(statusJson, StandardCharsets.UTF_8);
                            c.put(is, teamsDataStatusFilename);
                        }
                    } catch (SftpException e) {
                        logger.error(String.format("Error while writing teams status file to host %s", host), e);
                    } finally {
                        if (is != null) {
                            SftpClientUtil.closeInputStreamConnection(is);
                        }
                        if (fos != null) {
                            SftpClientUtil.closeFileoutStrmConnection(fos);
                        }
                    }
                    // Local cleanup runs after all three uploads and in its own try, so a cleanup
                    // failure is only logged and never reaches the connection-level handlers.
                    try {
                        SftpClientUtil.deleteLocalFiles(dataHome);
                    } catch (Exception e) {
                        logger.error("Error while deleting local old files", e);
                    }
                } catch (SftpException e) {
                    logger.error(String.format("SftpException while connecting to host = %s and username = %s", host, user), e);
                } catch (JSchException e) {
                    logger.error(String.format("JSchException while connecting to host = %s and username = %s", host, user), e);
                } catch (Exception e) {
                    logger.error(String.format("Exception while connecting to host = %s and username = %s", host, user), e);
                } finally {
                    if (session != null) {
                        session.disconnect();
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            logger.error("SecurityException when decrypting password ", e);
        } catch (IOException e) {
            logger.error("IOException when decrypting password ", e);
        }

    }
}
