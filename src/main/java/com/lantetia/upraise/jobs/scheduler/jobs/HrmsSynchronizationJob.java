/*
 * Runs a scheduled or manually triggered HRMS import. When SFTP sync is enabled in settings, it
 * picks an SFTP client, reads the user JSON, user Excel and team JSON files, imports each file
 * that is present through the user or team service, writes status files back over SFTP and mails a
 * summary. One shared JSONObject, result, collects file names, flags, status and errors from every
 * step. The import helpers and handleException write into it, and processJob reads its processed
 * flags at the end to decide which success mails to send. Each import helper catches its own
 * exceptions, so one failing file does not stop the next.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.dao.user.activeobjects.UserDAOImpl;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.sftp.SftpClientService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.notifications.NotificationsService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.SftpSettings;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.scheduler.JobRunnerRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HrmsSynchronizationJob extends UpraiseBaseJobRunner {

  private static final Logger log = LoggerFactory.getLogger(HrmsSynchronizationJob.class);

  @Override
  public void processJob(JobRunnerRequest request) {
    TimeLogger.logEntry("HrmsSynchronizationJob.processJob");
    log.debug("in HrmsSynchronizationJob:processJob method");
    UserDAOImpl.log.debug("In HrmsSynchronizationJob:processJob");

    SftpClientService sftpClientService = null;
    boolean isSftpSettingsReady = false;
    SettingsService settingsService = StaticAccessor.getSettingsService();
    SftpSettings settings = settingsService.getSftpSettings();
    // When there are no SFTP settings or HRMS sync is disabled, nothing is imported and no mail is
    // sent; only the entry and exit logging happen.
    if (settings != null && settings.isEnableHrmsSync()) {
      JSONObject result = new JSONObject();
      String inputFileName = null;
      // Scheduled runs are attributed to "System"; a manual run replaces this with the
      // loggedInUser job parameter.
      String loggedInUser = "System";
      // The type parameter must be an Integer, and unboxing it throws if it is missing; this
      // happens before the try block below, so no failure mail is sent then.
      int type = (Integer) request.getJobConfig().getParameters().get("type");
      NotificationsService notificationsService = StaticAccessor.getNotificationsService();

      // Formatting with yyyy-MM-dd and stripping the dashes yields an eight-digit yyyyMMdd suffix,
      // so default names look like UsersDatayyyyMMdd.json.
      String dateSuffix = DateFormatter.format(new Date(), "yyyy-MM-dd");
      dateSuffix = dateSuffix.replace("-", "");

      String ipFileName = "UsersData" + dateSuffix + ".json";
      String ipExcelFileName = "UsersData" + dateSuffix + ".xls";
      String ipTeamFileName = "TeamsData" + dateSuffix + ".json";

      String opFileName = "StatusUsersData" + dateSuffix + ".json";
      String opExcelFileName = "StatusUsersData" + dateSuffix + ".xls";
      String opTeamFileName = "StatusTeamsData" + dateSuffix + ".json";

      try {
        // A manual run uses the uploaded file name for all three inputs and prefixes it for the
        // outputs, e.g. input a.json gives StatusUsersDataa.json and StatusTeamsDataa.json; for
        // scheduled runs inputFileName stays null and is passed to readHrmsFiles that way.
        if (type == Constants.HRMS_EVENT_MANUAL) {
          inputFileName = (String) request.getJobConfig().getParameters().get("inputFileName");
          loggedInUser = (String) request.getJobConfig().getParameters().get("loggedInUser");

          ipFileName = inputFileName;
          ipExcelFileName = inputFileName;
          ipTeamFileName = inputFileName;

          opFileName = "StatusUsersData" + inputFileName;
          opExcelFileName = "StatusUsersData" + inputFileName;
          opTeamFileName = "StatusTeamsData" + inputFileName;
        }


        SftpClientService jschSftpClientService = StaticAccessor.getjSCHSftpClientService();
        SftpClientService sshjSftpClientService = StaticAccessor.getsSHJSftpClientService();

        // Fall back to the SSHJ client if the JSch client fails
        try {
          // Only an exception from the JSch check leads to the SSHJ check; a false return keeps
          // the JSch client and skips the import, and an exception from the SSHJ check falls to
          // the outer catch.
          isSftpSettingsReady = jschSftpClientService.checkSftpSettings();
          sftpClientService = jschSftpClientService;
        } catch (Exception e) {
          isSftpSettingsReady = sshjSftpClientService.checkSftpSettings();
          sftpClientService = sshjSftpClientService;
        }

        if (isSftpSettingsReady) {
          UserService userService = StaticAccessor.getUserService();
          TeamService teamService = StaticAccessor.getTeamService();

          // Files are looked up under the keys UsersData, UsersDataExcel and TeamsData, and each
          // non-null one is imported.
          Map<String, File> resultMap = null;
          if (sftpClientService != null) {
            resultMap = sftpClientService.readHrmsFiles(inputFileName, type);
          }

          // A null map, or one with none of the three keys, counts as file not found; that error
          // is recorded in result, but no mail is sent for it because no processed flag gets set.
          if (resultMap != null && (resultMap.get("UsersData") != null || resultMap.get("UsersDataExcel") != null || resultMap.get("TeamsData") != null)) {

            // The three imports run in this fixed order, each on its own; user JSON and Excel both
            // lead to the user-data mail, and team JSON to the team mail.
            if (resultMap.get("UsersData") != null)
              // Importing user data
              importUserJsonData(resultMap, ipFileName, opFileName, userService, loggedInUser, result, notificationsService, type, sftpClientService);

            if (resultMap.get("UsersDataExcel") != null)
              // Importing user data from an Excel file
              importUserExcelData(resultMap, ipExcelFileName, opExcelFileName, userService, loggedInUser, result, notificationsService, type, sftpClientService);

            if (resultMap.get("TeamsData") != null)
              // Importing team info
              importTeamJsonData(resultMap, ipTeamFileName, opTeamFileName, teamService, result, notificationsService, type, sftpClientService);

          } else {
            log.error("Provided file is not found.");
            JSONArray errors = new JSONArray();
            errors.put("Provided file is not found.");
            result.put("errorMessages", errors);
          }
        } else {
          // On an SFTP failure the mail is sent here, as a user-data mail, since no processed flag
          // will be set later.
          result.put("ipJson", ipFileName);
          result.put("opJson", opFileName);
          log.error("failed to connect to SFTP server - in HrmsSynchronizationJob:processJob method");
          JSONArray errors = new JSONArray();
          errors.put("failed to connect to SFTP server - in HrmsSynchronizationJob:processJob method");
          result.put("status", "fail");
          result.put("errorMessages", errors);
          notificationsService.sendHrmsSyncMail(result, true);
        }
      } catch (Exception e) {
        // Exceptions not caught inside an import helper, such as one from the SSHJ check or from
        // readHrmsFiles, end up here and send a failure user-data mail.
        handleException(e, result, ipFileName, opFileName, notificationsService, true);
      }

      // Sending mail notification for user data import
      if (result.has("jsonUserDataProcessed") || result.has("excelUserDataProcessed")) {
        try {
          result.put("status", "success");
        } catch (JSONException e) {
          // ignore.
        }
        notificationsService.sendHrmsSyncMail(result, true);
      }

      // Sending mail notification for team data import
      if (result.has("jsonTeamDataProcessed")) {
        try {
          result.put("status", "success");
        } catch (JSONException e) {
          // ignore.
        }
        notificationsService.sendHrmsSyncMail(result, false);
      }
    }
    log.debug("out HrmsSynchronizationJob:processJob method");
    TimeLogger.logExit("HrmsSynchronizationJob.processJob");
  }

  /**
   * Reads the team file as UTF-8 and imports it only if the top-level object has a teams key;
   * otherwise it does nothing and sets no flag. The import result JSON is written back under
   * StatusTeamsData, and the input name is passed only on manual runs.
   */
  private void importTeamJsonData(Map<String, File> resultMap, String ipFileName, String opFileName, TeamService teamService, JSONObject result,
                                  NotificationsService notificationsService, int type, SftpClientService sftpClientService) {
    try {
      Map<String, String> teamsStatusMap = new HashMap<>();
      String jsonTxt_Teams;
      try (InputStream is_teams = new FileInputStream(resultMap.get("TeamsData"))) {
        jsonTxt_Teams = IOUtils.toString(is_teams, "UTF-8");
      }
      JSONObject json_Teams = new JSONObject(jsonTxt_Teams.trim());
      if (json_Teams.has("teams")) {
        JSONObject resultJSON_Teams = teamService.importTeams(json_Teams, true);
        teamsStatusMap.put("StatusTeamsData", resultJSON_Teams.toString());
        result.put("ipTeamJson", ipFileName);

        sftpClientService.writeHrmsFilesImportStatus(teamsStatusMap, type == Constants.HRMS_EVENT_MANUAL ? ipFileName : null);
        if (teamsStatusMap.containsKey("StatusTeamsData")) {
          result.put("opTeamJson", opFileName);
        }
        result.put("status", "success");
        result.put("jsonTeamDataProcessed", true);
      }
    } catch (Exception e) {
      handleException(e, result, ipFileName, opFileName, notificationsService, false);
    }
  }

  /**
   * Records a generic message, the stack trace, both file names and status fail into the shared
   * result, replacing any earlier errorMessages, and sends a mail at once: a user-data mail when
   * isUserData is true and a team mail otherwise. A JSONException while filling result is
   * swallowed, and the mail is skipped in that case.
   */
  private void handleException(Exception e, JSONObject result, String ipFileName, String opFileName, NotificationsService notificationsService, boolean isUserData) {
    log.error("Exception in HrmsSynchronizationJob:processJob method", e);
    JSONArray errors = new JSONArray();
    errors.put("Exception in HrmsSynchronizationJob:processJob method");
    try {
      result.put("ipErrFile", ipFileName);
      result.put("opErrFile", opFileName);
      result.put("errorMessages", errors);
      result.put("stackTrace", Util.getStackTraceString(e));
      result.put("status", "fail");
      notificationsService.sendHrmsSyncMail(result, isUserData);
    } catch (JSONException e1) {
      // ignore.
    }
  }

  /**
   * Converts the Excel file with Util.HrmsExcelToJson and reads the user data from its result
   * entry and a columnCount string; a null conversion skips the import without any error. The
   * column count is sent in the same status map as the import result.
   */
  private void importUserExcelData(Map<String, File> resultMap, String ipFileName, String opFileName, UserService userService, String loggedInUser, JSONObject result, NotificationsService notificationsService, int type, SftpClientService sftpClientService) {
    try {
      Map<String, String> usersStatusMap = new HashMap<>();
      JSONObject json;
      try (InputStream is_Users = new FileInputStream(resultMap.get("UsersDataExcel"))) {
        json = Util.HrmsExcelToJson(is_Users);
      }
      if (json != null) {
        JSONObject json_Users = (JSONObject) json.get("result");
        JSONObject resultJSON_Users = userService.importUsers(json_Users, loggedInUser);
        usersStatusMap.put("StatusUsersDataExcel", resultJSON_Users.toString());
        usersStatusMap.put("ExcelFileColumnCount", json.getString("columnCount"));
        result.put("ipExcel", ipFileName);
        sftpClientService.writeHrmsFilesImportStatus(usersStatusMap, type == Constants.HRMS_EVENT_MANUAL ? ipFileName : null);
        if (usersStatusMap.containsKey("StatusUsersDataExcel")) {
          result.put("opExcel", opFileName);
        }
        // Unlike the JSON helpers, this one does not set status itself; processJob sets success
        // when it sees this flag.
        result.put("excelUserDataProcessed", true);
      }
    } catch (Exception e) {
      handleException(e, result, ipFileName, opFileName, notificationsService, true);
    }
  }

  /**
   * Follows the same flow as the team import, but checks for a users key, passes loggedInUser to
   * importUsers and writes the status back under StatusUsersData. The returned result is the same
   * object that was passed in.
   */
  private JSONObject importUserJsonData(Map<String, File> resultMap, String ipFileName, String opFileName, UserService userService, String loggedInUser,
                                        JSONObject result, NotificationsService notificationsService, int type, SftpClientService sftpClientService) {
    try {
      Map<String, String> usersStatusMap = new HashMap<>();
      String jsonTxt_Users;
      try (InputStream is_Users = new FileInputStream(resultMap.get("UsersData"))) {
        jsonTxt_Users = IOUtils.toString(is_Users, "UTF-8");
      }
      JSONObject json_Users = new JSONObject(jsonTxt_Users.trim());
      if (json_Users.has("users")) {
        JSONObject resultJSON_Users = userService.importUsers(json_Users, loggedInUser);
        usersStatusMap.put("StatusUsersData", resultJSON_Users.toString());
        result.put("ipJson", ipFileName);
        sftpClientService.writeHrmsFilesImportStatus(usersStatusMap, type == Constants.HRMS_EVENT_MANUAL ? ipFileName : null);
        if (usersStatusMap.containsKey("StatusUsersData")) {
          result.put("opJson", opFileName);
        }
        result.put("status", "success");
        result.put("jsonUserDataProcessed", true);
      }
    } catch (Exception e) {
      handleException(e, result, ipFileName, opFileName, notificationsService, true);
    }
    return result;
  }
}
