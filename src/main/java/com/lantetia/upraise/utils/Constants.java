/*
 * Defines the fixed strings and integer codes that the rest of the program compares against. These
 * include REST paths and JSON field names, setting keys, page sizes, status and type codes,
 * activity labels and permission keys, and getConstantsMap exposes all of them as one
 * name-to-value map. Most fields are primitive or String finals set from constant expressions, so
 * the compiler copies their values into each class that reads them, and callers must be recompiled
 * when a value changes. getConstantsMap fills a private static map by reflection on its first
 * call, under the class lock, and hands back that same map on later calls. Class initialization
 * has to reach DistributionUserStatusEnum, because one status field is taken from it at load time.
 */
package com.lantetia.upraise.utils;

import com.lantetia.upraise.models.form.DistributionUserStatusEnum;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Integer codes are unique only within their own group of declarations, never across the whole
 * class. For example OBJ_TYPE_COMPANY, COMPANY_OBJ_ADDED_BY_ADMIN, LABEL_FOR_TEAM and
 * FEEDBACK_SHARED_WITH_ALL all equal 1, so a stored code only has meaning when it is read against
 * the group it was written from.
 */
public class Constants {

    /**
     * These are paths relative to the host's base URL, in the form of the Jira REST API.
     * USER_DETAILS_URL and ISSUE_URL have no trailing slash, so a key or id added to them needs
     * its own "/". ACTIVITY_URL already ends in "/", so text can be added to it directly.
     */
    public static final String USER_DETAILS_URL = "/rest/api/2/user";
    public static final String ISSUE_URL = "/rest/api/2/issue";
    public static final String ACTIVITY_URL = "/rest/activities/1.0/";
    /**
     * These are query parameter and JSON property names of the REST payloads. They are matched
     * exactly and are case sensitive, so "displayName" and "emailAddress" must keep their mixed
     * case.
     */
    public static final String EXPAND = "expand";
    public static final String FIELDS = "fields";
    public static final String SUMMARY = "summary";
    public static final String KEY = "key";
    public static final String NAME = "name";
    public static final String DISPLAY_NAME = "displayName";
    public static final String EMAIL_ADDRESS = "emailAddress";
    /**
     * avatarUrls names a JSON object whose keys are pixel sizes written as text. The four size
     * constants are those keys, from 16x16 up to 48x48, and are not numbers to parse.
     */
    public static final String AVATAR_URLS = "avatarUrls";
    public static final String AVATAR_SMALL = "16x16";
    public static final String AVATAR_MEDIUM = "24x24";
    public static final String AVATAR_LARGE = "32x32";
    public static final String AVATAR_XLARGE = "48x48";
    /**
     * ACTIVE holds the same text as LICENSE_ACTIVE and OBJ_VIEW_ACTIVE. Each one stays a separate
     * entry in getConstantsMap because the map is keyed by field name, not by value.
     */
    public static final String ACTIVE = "active";
    public static final String TIME_ZONE = "timeZone";
    
    /**
     * SYSTEM is a plain display or actor label; nothing in this class derives other values from
     * it.
     */
    public static final String SYSTEM = "System";
    /**
     * The unit is seconds. Code that takes milliseconds has to scale it, so 5 becomes 5000 ms.
     */
    public static final int DEFAULT_TIMEOUT_SECONDS = 5;
    
    /**
     * These are default result counts per page for the different lists. They range from 5 for
     * profile objectives to 25 for users and teams. Changing one alters how many rows a single
     * request returns for that list only.
     */
    public static final int DEFAULT_PAGE_SIZE = 10;
    public static final int DEFAULT_PROFILE_OBJ_PAGE_SIZE = 5;
    public static final int DEFAULT_FEEDBACK_FILTER_PAGE_SIZE = 20;
    public static final int DEFAULT_USERS_PAGE_SIZE = 25;
    public static final int DEFAULT_COMPANY_DIRECTORY_USERS_SIZE = 20;
    public static final int DEFAULT_TEAMS_PAGE_SIZE = 25;
    public static final int DEFAULT_ALL_OBJ_PAGE_SIZE = 20;
    public static final int DEFAULT_FORMS_PAGE_SIZE = 10;
    
    /**
     * These are hyphenated identifiers of the main dashboard gadgets, matched as exact strings.
     * COMPANY_DASHBOARD_GADGET_USER_PROFILE, further down, follows the same style under a
     * different prefix.
     */
    public static final String MAIN_DASHBOARD_GADGET_CONTINUOUS_FEEDBACK_STATS = "continuous-feedback-stats";

    public static final String MAIN_DASHBOARD_GADGET_USER_PROFILE = "user-profile";
    
    public static final String MAIN_DASHBOARD_GADGET_OBJECTIVES = "objectives";
    public static final String MAIN_DASHBOARD_GADGET_REVIEW_FORMS = "review-forms";

    /**
     * These are search filter identifiers, each a lowercase hyphenated string. The received,
     * not-shared and shared families each have a plain form and a narrower variant with a suffix
     * such as "-by-user", "-with-user" or "-with-all". Each variant is written out as its own
     * literal and is not built from the base string.
     */
    public static final String SEARCH_FILTER_FEEDBACK_REQUESTS="feedbacks-requests";
    public static final String SEARCH_FILTER_RECEIVED="feedbacks-received";
    public static final String SEARCH_FILTER_RECEIVED_BY_USER="feedbacks-received-by-user";
    public static final String SEARCH_FILTER_GIVEN="feedbacks-given";
    public static final String SEARCH_FILTER_NOT_SHARED="feedbacks-not-shared";
    public static final String SEARCH_FILTER_NOT_SHARED_WITH_USER="feedbacks-not-shared-with-user";
    public static final String SEARCH_FILTER_TEAM_FEEDBACKS = "feedbacks-team";
    public static final String SEARCH_FILTER_SHARED = "feedbacks-shared";
    public static final String SEARCH_FILTER_SHARED_WITH_ALL = "feedbacks-shared-with-all";
    public static final String SEARCH_FILTER_LINKED_FEEDBACKS = "linked-feedbacks";
    public static final String SEARCH_FILTER_COMPANY_DASHBOARD = "feedbacks-company-dashboard";
    /**
     * Sort field and sort order tokens are uppercase words, separate from the dotted
     * PR_SEARCH_SORT_BY_* paths. SEARCH_SORT_BY_CREATED below belongs to the same uppercase set
     * even though it is declared apart from the others.
     */
    public static final String SEARCH_SORT_BY_MODIFIED_DATE="MODIFIED";
    public static final String SEARCH_SORT_BY_FULLNAME="FULL_NAME";
    public static final String OBJ_SORT_BY_DUE_DATE = "DUE_DATE";
    public static final String SEARCH_SORT_ORDER_ASC="ASC";
    public static final String SEARCH_SORT_ORDER_DESC="DESC";

    /**
     * ACTIVITY_LOG and COMPANY_ACTIVITY_LOG differ only by the "company-" prefix. They are
     * separate literals, so renaming one does not rename the other.
     */
    public static final String ACTIVITY_LOG = "activity-log";
    
    public static final String SEARCH_SORT_BY_CREATED="CREATED";
    
    /**
     * Tab numbers run from 1 to 3, with no zero entry.
     */
    public static final int TAB_MY_FEEDBACK = 1;
    public static final int TAB_INSIGHT_VIEW = 2;
    public static final int TAB_FEEDBACK_MANAGE = 3;

    /**
     * Dashboard names are written without separators, unlike the hyphenated gadget ids above.
     */
    public static final String DASHBOARD_GENERAL_FEEDBACKS = "generalfeedbacks";
    public static final String DASHBOARD_MY_FEEDBACKS = "myfeedbacks";
    public static final String DASHBOARD_TEAM_FEEDBACKS = "teamfeedbacks";

    /**
     * These three configuration keys hold exception lists for continuous feedback, the issue panel
     * and OKRs. Each one pairs with a DEFAULT_ACCESS_FOR_PROJECTS_* key below, which holds the
     * default access for the same feature.
     */
    public static final String UPRAISE_CONTINUOUS_FEEDBACKS_CONFIG_KEY = "cf_enabled_exceptions";
    public static final String UPRAISE_ISSUE_PANEL_CONFIG_KEY = "issue_panel_enabled_exceptions";
    public static final String UPRAISE_OKR_CONFIG_KEY = "okr_enabled_exceptions";
    /**
     * Both separators are three-character literal strings. Neither "#" nor "~" is a
     * regular-expression metacharacter in Java, so passing them to String.split matches them
     * literally. The names keep their spelling as written.
     */
    public static final String UPRAISE_CONTINUOUS_FEEDBACKS_SEPERATOR = "###";
    public static final String UPRAISE_PROJECT_KEY_NAME_SEPERATOR = "~~~";

    /**
     * The activity generator id, title and icon path are fixed values for activity entries. The
     * icon value starts with "/", so it is an absolute path on the serving host rather than a full
     * URL.
     */
    public static final String UPRAISE_ACTIVITY_GENERATOR_ID = "https://www.vendor.example";
    public static final String UPRAISE_ACTIVITY_GENERATOR_TITLE = "UpRaise";
    public static final String UPRAISE_ACTIVITY_ICON_URL = "/assets/images/logo_16.png";

    /**
     * Each default-access key names the setting for one feature (issue panel, continuous feedback
     * or OKR) and is paired with the matching *_CONFIG_KEY exceptions key above.
     */
    public static final String DEFAULT_ACCESS_FOR_PROJECTS_ISSUE_PANEL = "default_issue_panel_enabled";
    public static final String DEFAULT_ACCESS_FOR_PROJECTS_CONTI_FEEDBACK = "default_cf_enabled";
    public static final String DEFAULT_ACCESS_FOR_PROJECTS_OKR = "default_okr_enabled";

    /**
     * The servlet path ends in "/", so a module key can be appended without adding a separator.
     */
    public static final String AC_SERVLET_URL = "/plugins/servlet/ac/";

    /**
     * These are module keys for the dashboard pages and, further down, the admin pages. They are
     * matched as exact strings, and all but UPRAISE_AC_KEY share a common hyphenated prefix.
     */
    public static final String UPRAISE_AC_KEY = "lantetia-upraise";
    public static final String UPRAISE_GENERAL_FEEDBACKS_KEY = "upraise-dashboard-general-feedbacks";
    public static final String UPRAISE_MY_FEEDBACKS_KEY = "upraise-dashboard-myfeedbacks";
    public static final String UPRAISE_TEAM_FEEDBACKS_KEY = "upraise-dashboard-team-feedbacks";

    public static final String UPRAISE_MANAGE_TAGS_KEY = "upraise-admin-tags";
    public static final String UPRAISE_MANAGE_QUESTIONS_KEY = "upraise-admin-questions";
    public static final String UPRAISE_MANAGE_FORMS_KEY = "upraise-admin-forms";
    public static final String UPRAISE_ADD_REVIEW_FORM_KEY = "upraise-admin-add-review-form";
    public static final String UPRAISE_MANAGE_USERS_KEY = "upraise-admin-users";
    public static final String UPRAISE_MANAGE_REVIEW_CYCLES_KEY = "upraise-manage-review-cycles";
    public static final String UPRAISE_MANAGE_DESIGNATIONS_KEY = "upraise-manage-designations";
    
    /**
     * These are page or section identifiers in snake_case. GENERAL_SETTINGS, declared below, holds
     * the same string as CONFIGURE_SETTINGS, so a comparison against either name matches the same
     * input.
     */
    public static final String CONFIGURE_SETTINGS = "configure_settings";
    public static final String CONFIGURE_TAGS = "configure_tags";
    public static final String CONFIGURE_QUESTIONS = "configure_questions";
    public static final String CONFIGURE_REVIEW_FORMS = "configure_review_forms";
    public static final String CONFIGURE_USERS = "configure_users";
    public static final String CONFIGURE_REVIEW_CYCLES = "configure_review_cycles";
    public static final String CONFIGURE_OBJECTIVE_CYCLES = "configure_objective_cycles";
    public static final String CONFIGURE_DESIGNATIONS = "configure_designations";

    /**
     * These page identifiers are mostly snake_case. FORM_REPORTS_VIEW is the exception: it has no
     * separator, so it cannot be derived from the others by a naming rule.
     */
    public static final String COMPANY_DIRECTORY = "company_directory";
    public static final String CONTINUOUS_FEEDBACKS = "continuous_feedbacks";
    public static final String GENERAL_SETTINGS = "configure_settings";
    public static final String MY_PROFILE = "my_profile";
    public static final String MIGRATION_CHECK = "mig_check";
    /**
     * The sort keys for performance reviews are dotted property paths rooted at the prefix "pr".
     * For example "pr.reviewCycleForm.reviewCycle.title" walks from reviewCycleForm to reviewCycle
     * to title. These strings are not checked at compile time, so renaming one of those properties
     * means editing the matching path here by hand.
     */
    public static final String PR_SEARCH_SORT_BY_APPRAISEE_FULLNAME = "pr.appraisee.fullName";
    public static final String PR_SEARCH_SORT_BY_APPRAISER_FULLNAME = "pr.appraiser.fullName";
    public static final String PR_SEARCH_SORT_BY_REVIEW_CYCLE_TITLE = "pr.reviewCycleForm.reviewCycle.title";
    public static final String PR_SEARCH_SORT_BY_REVIEW_FORM_NAME = "pr.reviewCycleForm.name";
    public static final String PR_SEARCH_SORT_BY_APPRAISER_SCORE = "pr.appraiserScore";
    public static final String PR_SEARCH_SORT_BY_REVIEW_CYCLE_END_DATE = "pr.reviewCycleForm.reviewCycle.endDate";
    public static final String MY_PERFORMANCE_REVIEWS = "my_performance_reviews";
    public static final String ALL_PERFORMANCE_REVIEWS = "all_performance_reviews";
    public static final String HR_VIEW = "hr_view";


    public static final String MY_REVIEW_FORMS = "my_review_forms";
    public static final String CONFIGURE_FORMS = "configure_forms";
    public static final String FORM_REPORTS_VIEW = "formreportsview";

    /**
     * These are the three license state strings. Each value is lowercase, and "active" is the same
     * text as ACTIVE.
     */
    public static final String LICENSE_ACTIVE = "active";
    public static final String LICENSE_EXPIRED = "expired";
    public static final String LICENSE_NONE = "none";
    /**
     * The key text and the constant name are identical.
     */
    public static final String ALLOW_CLOSE_OBJ_WITHOUT_GRADING = "ALLOW_CLOSE_OBJ_WITHOUT_GRADING";

    /**
     * PLUGIN_STORAGE_KEY is the namespace for settings. The two settings after it are built by
     * concatenating that key with a suffix that starts with a dot, so changing PLUGIN_STORAGE_KEY
     * also changes both of their stored names. The concatenation is still a constant expression,
     * so the result is inlined into callers.
     */
    public static final String PLUGIN_STORAGE_KEY = "com.lantetia.upraise";
    public static final String ENABLE_EXTERNAL_FEEDBACK_SETTING = PLUGIN_STORAGE_KEY + ".ENABLE_EXTERNAL_FEEDBACK";
    public static final String ALLOW_USER_TO_EDIT_PROFILE_SETTING = PLUGIN_STORAGE_KEY + ".ALLOW_EDIT_PROFILE";
    /**
     * Unlike the two settings above, these keys carry no namespace prefix; they are bare uppercase
     * names.
     */
    public static final String LIMITED_ROLLOUT_SETTING = "IS_LIMITED_ROLLOUT";

    public static final String UPRAISE_ACCESS_SETTING = "UPRAISE_ACCESS";
    public static final String PUBLISH_COMPANY_DIRECTORY_SETTING = "PUBLISH_COMPANY_DIRECTORY";
    public static final String PUBLISH_TEAMS_SETTING = "PUBLISH_TEAMS_SETTING";
    public static final String SUPPORT_MULTIPLE_UNITS = "SUPPORT_MULTIPLE_UNITS";
    public static final String UNIT_OKR_VISIBILITY = "UNIT_OKR_VISIBILITY";
    
	/**
	 * UPRAISE_ACCESS_* holds the access mode codes, 1 to 3, for the UPRAISE_ACCESS_SETTING key.
	 * The value 0 is not among them.
	 */
	public static final int UPRAISE_ACCESS_ALL = 1;
	public static final int UPRAISE_ACCESS_USERS = 2;
	public static final int UPRAISE_ACCESS_GROUPS = 3;

    /**
     * GROUP_ACCESS_DEFAULT is the setting name. GROUP_ACCESS_ALL and GROUP_ACCESS_NONE are the two
     * codes it can hold (1 and 2), and they reuse the same numbers as UPRAISE_ACCESS_ALL and
     * UPRAISE_ACCESS_USERS.
     */
    public static final String GROUP_ACCESS_DEFAULT = "GROUP_ACCESS_DEFAULT";
	public static final int GROUP_ACCESS_ALL = 1;
	public static final int GROUP_ACCESS_NONE = 2;
	
	public static final String GROUP_ACCESS_EXCEPTIONS = "GROUP_ACCESS_EXCEPTIONS";
	
	/**
	 * ROOT_TEAM_NAME is the key under which a name is stored, while DEFAULT_ROOT_TEAM_NAME is a
	 * value, "ROOT". The two are different strings, so they cannot be swapped for one another.
	 */
	public static final String ROOT_TEAM_NAME = "ROOT_TEAM_NAME";
	public static final String DEFAULT_ROOT_TEAM_NAME = "ROOT";
	
	public static final String IS_WEEKLY_SUMMARY_SEND = "IS_WEEKLY_SUMMARY_SEND";

    /**
     * These setting keys mix cases: SETTING_INITIAL_SETUP_DONE is uppercase while the company,
     * OKR, feedback and form keys are lowercase snake_case. Keys are matched exactly, so the
     * constant is the only spelling to use.
     */
    public static final String SETTING_INITIAL_SETUP_DONE = "INITIAL_SETUP_DONE";
    public static final String SETTING_COMPANY_NAME = "organisation_name";
    public static final String SETTING_ENABLE_OKRS = "okr_enabled";
    public static final String SETTING_ENABLE_FEEDBACKS = "feedback_enabled";
    public static final String SETTING_ENABLE_FORMS = "form_enabled";
    
    /**
     * These are the names of the SFTP settings, not their values. Host, port, user, password and
     * directory each live under their own key.
     */
    public static final String SETTING_SFTP_ENABLED = "SFTP_ENABLED";
    public static final String SETTING_SFTP_HOST = "SFTP_HOST";
    public static final String SETTING_SFTP_PORT = "SFTP_PORT";
    public static final String SETTING_SFTP_USER = "SFTP_USER";
    public static final String SETTING_SFTP_PASSWORD = "SFTP_PASSWORD";
    public static final String SETTING_SFTP_FILE_DIR = "SFTP_FILE_DIR";
	
    
    /**
     * The status file prefixes are separate literals that currently read "Status" followed by the
     * matching data prefix. For example "StatusUsersData" pairs with "UsersData". Renaming a data
     * prefix leaves its status prefix unchanged, so the two must be edited together.
     */
    public static final String SFTP_USERS_FILE_PREFIX = "UsersData";
    public static final String SFTP_USERS_FILE_EXCEL_KEY = "UsersDataExcel";
    public static final String SFTP_USERS_STATUS_FILE_PREFIX = "StatusUsersData";
    public static final String SFTP_USERS_STATUS_FILE_EXCEL_KEY = "StatusUsersDataExcel";
    public static final String SFTP_TEAMS_FILE_PREFIX = "TeamsData";
    public static final String SFTP_TEAMS_STATUS_FILE_PREFIX = "StatusTeamsData";
	
    /**
     * These are setting names for a toggle and two access flags. Each value is identical to its
     * constant name.
     */
    public static final String SETTING_ENABLE_DRIFT = "ENABLE_DRIFT";

    public static final String DRIFT_ACCESS_ADMIN = "DRIFT_ACCESS_ADMIN";
    public static final String DRIFT_ACCESS_NON_ADMIN = "DRIFT_ACCESS_NON_ADMIN";
    public static final String SUPPORT_ACCESS_NON_ADMIN = "SUPPORT_ACCESS_NON_ADMIN";

    /**
     * Objective status codes run from 0 to 7. READY is 0, which is also the default value of an
     * unassigned Java int, so an int status that was never set reads as READY.
     */
    public static final int OBJECTIVE_STATUS_READY = 0;
    public static final int OBJECTIVE_STATUS_IN_PROGRESS = 1;
    public static final int OBJECTIVE_STATUS_OPEN = 2;
    public static final int OBJECTIVE_STATUS_COMPLETED = 3;
    public static final int OBJECTIVE_STATUS_DEFERRED = 4;
    public static final int OBJECTIVE_STATUS_READY_FOR_GRADING = 5;
    public static final int OBJECTIVE_STATUS_CARRIED_FORWARD = 6;
    public static final int OBJECTIVE_STATUS_READY_TO_CLOSE = 7;

    public static final int OBJ_PAGE_DASHBOARD_OBJ_GADGET = 1;
    public static final int OBJ_PAGE_MY_OBJECTIVES = 2;
    public static final int OBJ_PAGE_OBJECTIVE_DETAILS = 3;
    public static final int OBJ_PAGE_ALL_OBJECTIVES = 4;
    public static final int OBJ_PAGE_OBJECTIVE_CYCLE = 5;
    public static final int OBJ_PAGE_COMPANY_OBJECTIVE = 6;
    public static final int OBJ_PAGE_TEAM_OBJECTIVE = 7;
    public static final int OBJ_PAGE_FLOW_VIEW = 8;
    public static final int OBJ_PAGE_PROFILE_VIEW = 9;
    public static final int OBJ_PAGE_OKR_DETAILS = 10;
    public static final int OBJ_PAGE_ISSUE_PANEL = 11;
    public static final int OBJ_PAGE_QUICK_ACTION = 12;
    public static final int INSIGHT_VIEW_PAGE = 13;
    public static final int TODO_GADGET_PAGE = 14;
    public static final int OBJ_PAGE_HIERARCHY_VIEW = 15;

    /**
     * A lower number means a higher priority: HIGH is 0 and LOW is 2. Sorting ascending by these
     * values therefore lists high priority first.
     */
    public static final int OBJ_HIGH_PRIORITY = 0;
    public static final int OBJ_MEDIUM_PRIORITY = 1;
    public static final int OBJ_LOW_PRIORITY = 2;

    /**
     * These two direction codes, 1 and 2, are used for feedback requests.
     */
    public static final int FEEDBACK_REQUEST_SEND = 1;
    public static final int FEEDBACK_REQUEST_RECEIVE = 2;

    /**
     * OBJ_VIEW_* strings name view modes, and OBJ_ID_PREFIX and OKR_ID_PREFIX end in a hyphen.
     * Prepending one to a number such as 42 would give "OBJ-42".
     */
    public static final String OBJ_VIEW_THUMBNAIL = "thumbnail";
    public static final String OBJ_VIEW_LIST = "list";
    public static final String OBJ_ID_PREFIX = "OBJ-";
    public static final String OKR_ID_PREFIX = "OKR-";
    public static final String OBJ_VIEW_DASHBOARD_LIST = "dashboard_list";

    /**
     * Tab names for the objective pages and the form pages are lowercase strings.
     * FRM_TAB_MY_DIST_LIST's value, "distributions", does not follow the pattern of its name.
     */
    public static final String OBJ_TAB_BROWSE = "browse";
    public static final String OBJ_TAB_HIERARCHY = "hierarchy";
    public static final String OBJ_TAB_CYCLES = "cycles";
    public static final String OBJ_TAB_MANAGE = "manage";
    public static final String FRM_TAB_MY_FORM = "myforms";
    public static final String FRM_TAB_MY_DIST_LIST = "distributions";
    public static final String FRM_TAB_MY_TEMPLATE = "templates";

    /**
     * The added-by codes (1 and 2) and the edited-by codes (1 to 3) both start at 1. They are
     * stored under the different keys SETTING_COMPANY_OBJ_ADDED_BY and
     * SETTING_COMPANY_OBJ_EDITED_BY, and only the key tells them apart.
     */
    public static final int COMPANY_OBJ_ADDED_BY_ADMIN = 1;
    public static final int COMPANY_OBJ_ADDED_BY_USERS = 2;

    public static final int COMPANY_OBJ_EDITED_BY_ADMIN = 1;
    public static final int COMPANY_OBJ_EDITED_BY_RESPONSIBLE = 2;
    public static final int COMPANY_OBJ_EDITED_BY_CREATOR = 3;

    /**
     * SETTING_COMPANY_OBJ_GRADING_SETTINGS is stored as "COMPANY_OBJ_GRADING_SETT", which is
     * shorter than its constant name, so the stored key cannot be rebuilt from the name.
     */
    public static final String SETTING_COMPANY_OBJ_EDITED_BY = "COMPANY_OBJ_EDITED_BY";
    public static final String SETTING_COMPANY_OBJ_ADDED_BY = "COMPANY_OBJ_ADDED_BY";
    public static final String SETTING_COMPANY_OBJ_GRADING_TYPE = "COMPANY_OBJ_GRADING_TYPE";
    public static final String SETTING_COMPANY_OBJ_GRADING_SETTINGS = "COMPANY_OBJ_GRADING_SETT";
    public static final String SETTING_COMPANY_OBJ_CREATORS = "COMPANY_OBJ_CREATORS";

    /**
     * Key result type codes run from 1 to 4: checkbox, KPI, issue and JQL.
     */
    public static final int OBJ_KEY_RESULT_TYPE_CHECKBOX = 1;
    public static final int OBJ_KEY_RESULT_TYPE_KPI = 2;
    public static final int OBJ_KEY_RESULT_TYPE_ISSUE = 3;
    public static final int OBJ_KEY_RESULT_TYPE_JQL = 4;

    /**
     * Link type codes run from 0 to 8. The OBJ_* links use 0 to 6 and the KR_* links use 7 and 8.
     * OKR_LINK_SOURCE_OKR_TYPE_* (1 and 2) is a separate code set that says whether the source of
     * a link is an objective or a key result.
     */
    public static final int OKR_LINK_TYPE_OBJ_KR = 0;
    public static final int OKR_LINK_TYPE_OBJ_ISSUE = 1;
    public static final int OKR_LINK_TYPE_OBJ_OBJ = 2;
    public static final int OKR_LINK_TYPE_OBJ_CLONED = 3;
    public static final int OKR_LINK_TYPE_OBJ_MOVED = 4;
    public static final int OKR_LINK_TYPE_OBJ_CARRIED_FORWARD = 5;
    public static final int OKR_LINK_TYPE_OBJ_JQL = 6;
    public static final int OKR_LINK_TYPE_KR_ISSUE = 7;
    public static final int OKR_LINK_TYPE_KR_JQL = 8;

    public static final int OKR_LINK_SOURCE_OKR_TYPE_OBJ = 1;
    public static final int OKR_LINK_SOURCE_OKR_TYPE_KR = 2;

    /**
     * History type codes run continuously from 1 to 14. A new type needs the next unused number,
     * because reusing one would make existing history records read as the wrong type.
     */
    public static final int HISTORY_TYPE_OBJECTIVE = 1;
    public static final int HISTORY_TYPE_OBJECTIVE_KEY_RESULT = 2;
    public static final int HISTORY_TYPE_OBJ_ISSUE_LINK = 3;
    public static final int HISTORY_TYPE_OBJ_OBJ_LINK = 4;
    public static final int HISTORY_TYPE_KEY_RESULT = 5;
    public static final int HISTORY_TYPE_OBJECTIVE_CREATED = 6;
    public static final int HISTORY_TYPE_OBJECTIVE_CLONED = 7;
    public static final int HISTORY_TYPE_OBJECTIVE_CARRY_FORWARD = 8;
    public static final int HISTORY_TYPE_OBJECTIVE_MOVED = 9;
    public static final int HISTORY_TYPE_OBJECTIVE_JQL = 10;
    public static final int HISTORY_TYPE_KR_ISSUE_LINK = 11;
    public static final int HISTORY_TYPE_KR_JQL_LINK = 12;
    public static final int HISTORY_TYPE_KR_MOVED = 13;
    public static final int HISTORY_TYPE_KR_PROG_CONFIG = 14;

    /**
     * Each "Deleted" event name is the matching created name followed by "Deleted"; for example
     * objectiveIssueLink becomes objectiveIssueLinkDeleted. Every pair is written as two literals,
     * so both halves have to be edited together.
     */
    public static final String OBJ_ISSUE_LINK_DELETED = "objectiveIssueLinkDeleted";
    public static final String OBJ_ISSUE_LINK_CREATED = "objectiveIssueLink";
    public static final String OBJ_OBJ_LINK_DELETED = "objectiveObjectiveLinkDeleted";
    public static final String OBJ_OBJ_LINK_CREATED = "objectiveObjectiveLink";
    
    public static final String KR_ISSUE_LINK_CREATED = "krIssueLink";
    public static final String KR_ISSUE_LINK_DELETED = "krIssueLinkDeleted";
    
    public static final String OBJ_JQL_LINK_CREATED = "objectiveJqlLink";
    public static final String OBJ_JQL_LINK_DELETED = "objectiveJqlLinkDeleted";
    
    public static final String KR_JQL_LINK_CREATED = "krJqlLink";
    public static final String KR_JQL_LINK_DELETED = "krJqlLinkDeleted";

    /**
     * These are the activity names for moving in and moving out.
     */
    public static final String ACTIVITY_MOVED_IN = "movedIn";
    public static final String ACTIVITY_MOVED_OUT = "movedOut";
    /**
     * These sharing codes hold 1, 3 and 4. Only these three values have names here, so a check
     * against them never matches 2.
     */
    public static final int OBJECTIVE_SHARED_WITH_ALL = 1;
    public static final int OBJECTIVE_SHARED_WITH_SELECTED = 3;
    public static final int OBJECTIVE_SHARED_WITH_UNIT = 4;
    
    /**
     * ALL_OBJECTIVES_VIEW_CONSTANT is 0, and together with OBJECTIVE_TREE_VIEW_CONSTANT (4),
     * INSIGHT_VIEW_CONSTANT (5) and MY_FORMS_PAGE (6) below it forms one set of view numbers.
     */
    public static final int ALL_OBJECTIVES_VIEW_CONSTANT =0;
    
    /**
     * Objective type codes: company is 1, team is 2 and individual is 3.
     */
    public static final int OBJ_TYPE_COMPANY = 1;
    public static final int OBJ_TYPE_TEAM = 2;
    public static final int OBJ_TYPE_INDIVIDUAL = 3;
    
    public static final int OBJECTIVE_TREE_VIEW_CONSTANT = 4;
    public static final int INSIGHT_VIEW_CONSTANT = 5;
    public static final int MY_FORMS_PAGE = 6;
    /**
     * Form states hold 0, 2 and 6. FORM_DRAFT shares 0 with DISTRIBUTION_DRAFT and
     * FORM_RESPONSE_PENDING, and the three are only told apart by which set they are read against.
     */
    public static final int FORM_DRAFT = 0;
    public static final int FORM_FINALIZED = 2;
    public static final int FORM_ARCHIVED = 6;

    /**
     * Distribution states run from 0 to 5. SCHEDULED (4) is declared after CLOSED (5), and only
     * the numbers matter, so moving the lines changes nothing while changing a number does.
     */
    public static final int DISTRIBUTION_DRAFT = 0;
    public static final int DISTRIBUTION_ACTIVE = 1;
    public static final int DISTRIBUTION_COMPLETE = 2;
    public static final int DISTRIBUTION_ARCHIVED = 3;
    public static final int DISTRIBUTION_CLOSED = 5;
    public static final int DISTRIBUTION_SCHEDULED = 4;

    /**
     * Form response progress codes: pending is 0, saved is 1 and complete is 2.
     */
    public static final int FORM_RESPONSE_PENDING = 0;
    public static final int FORM_RESPONSE_SAVED = 1;
    public static final int FORM_RESPONSE_COMPLETE = 2;
    
    /**
     * Only the closed state of an objective cycle, 3, has a name here.
     */
    public static final int OBJ_CYCLE_STATUS_CLOSED = 3;
    
    /**
     * Distribution user states run from 1 to 5, plus one import state taken from the enum on the
     * next line.
     */
    public static final int DISTRIBUTION_USER_OPEN = 1;
    public static final int DISTRIBUTION_USER_PENDING_APPROVAL = 2;
    public static final int DISTRIBUTION_USER_COMPLETE = 3;
    public static final int DISTRIBUTION_USER_REOPENED = 4;
    public static final int DISTRIBUTION_USER_DRAFT = 5;
    /**
     * This value comes from a method call, so it is not a compile-time constant. It is computed
     * when Constants is initialized, that step loads DistributionUserStatusEnum, and callers read
     * the current field instead of an inlined copy.
     */
    public static final int DISTRIBUTION_USER_IMPORT_OBJECTIVES = DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus();

    /**
     * The 360 responder roles are SELF 0, MANAGER 1, PEER 2, DIRECTREPORT 3, NA 4 and ANONYMOUS 6.
     * The number 5 has no name in this set.
     */
    public static final int DISTRI_USER_360_RESPONDER_NA = 4;
    public static final int DISTRI_USER_360_RESPONDER_SELF = 0;
    public static final int DISTRI_USER_360_RESPONDER_MANAGER = 1;
    public static final int DISTRI_USER_360_RESPONDER_PEER = 2;
    public static final int DISTRI_USER_360_RESPONDER_DIRECTREPORT = 3;
    public static final int DISTRI_USER_360_RESPONDER_ANONYMOUS = 6;
    
    /**
     * Anonymity levels come in pairs, and in each pair the *_TYPE value is the base value plus 3:
     * ADMIN 2 goes with 5, MANAGER 1 with 4, and TEAM_MEMBER 3 with 6.
     */
    public static final int DISTRI_ANONYMITY_ADMIN = 2;
    public static final int DISTRI_ANONYMITY_ADMIN_TYPE = 5;
    public static final int DISTRI_ANONYMITY_MANAGER = 1;
    public static final int DISTRI_ANONYMITY_MANAGER_TYPE = 4;
    public static final int DISTRI_ANONYMITY_TEAM_MEMBER = 3;
    public static final int DISTRI_ANONYMITY_TEAM_MEMBER_TYPE = 6;

    /**
     * These codes give how long a form stays open, 1 to 3. CUSTOM (3) means the period is not one
     * of the two fixed options.
     */
    public static final int FORM_OPEN_1DAY = 1;
    public static final int FORM_OPEN_1WEEK = 2;
    public static final int FORM_OPEN_CUSTOM = 3;

    /**
     * Template source codes are 1 and 2.
     */
    public static final int FORM_TEMPLATE_SAVED = 1;
    public static final int FORM_TEMPLATE_CUSTOM = 2;

    /**
     * Reviewee selection modes run from 1 to 4, with CUSTOM as the last.
     */
    public static final int REVIEWEE_ALL_USERS = 1;
    public static final int REVIEWEE_WITH_DESIGNATIONS = 2;
    public static final int REVIEWEE_WHO_IS_MANAGER = 3;
    public static final int REVIEWEE_CUSTOM = 4;
    
    /**
     * The default page size for responses is 20; the name keeps its spelling as written.
     */
    public static final int DEFAULT_REPONSE_PAGE_SIZE = 20;
    
    /**
     * These are limits that apply while a license is being evaluated: 2 for distributions and 100
     * each for objectives and feedback.
     */
    public static final int LICENSE_EVAL_DISTIBUTION_LIMIT = 2;
    public static final int LICENSE_EVAL_OBJECTIVE_LIMIT = 100;
    public static final int LICENSE_EVAL_FEEDBACK_LIMIT = 100;

    /**
     * The sort key for distribution users is the uppercase token "USER_ID".
     */
    public static final String DISTRIBUTION_USER_SORT_BY_USER_ID = "USER_ID";
    
    /**
     * The value begins with a dot, the same shape as the suffixes added to PLUGIN_STORAGE_KEY
     * above.
     */
    public static final String TEAM_ATTRIBUTE = ".TEAM_ATTRIBUTE";

    /**
     * IMPORT_OBJ_TYPE is also the value of FIELD_IMPORT_OBJECTIVE below, so changing it renames
     * that form field type as well.
     */
    public static final String IMPORT_OBJ_TYPE = "ImportObjectives";

    /**
     * Form field type names are CamelCase strings matched exactly. FIELD_SECTION_START holds the
     * same text as FORM_FIELD_TYPE_SECTIONSTART, and the last entry reuses IMPORT_OBJ_TYPE.
     */
    public static final String FIELD_MULTI_CHOICE = "MultipleChoice";
    public static final String FIELD_CHECKBOX = "CheckBox";
    public static final String FIELD_YES_NO = "YesNo";
    public static final String FIELD_DROPDOWN = "DropDown";
    public static final String FIELD_OPINION_SCALE = "OpinionScale";
    public static final String FIELD_STAR_RATING = "StarRatings";
    public static final String FIELD_SINGLE_LINE_TEXT = "SingleLineText";
    public static final String FIELD_PARAGRAPH_TEXT = "ParagraphText";
    public static final String FIELD_DATE = "Date";
    public static final String FIELD_SECTION_START = "SectionStart";
    public static final String FIELD_IMPORT_OBJECTIVE = IMPORT_OBJ_TYPE;

    /**
     * These five visibility codes (1 to 5) combine the subject, the manager and HR in different
     * ways.
     */
    public static final int ABOUT_AND_MANAGER = 1;
    public static final int ABOUT_ONLY = 2;
    public static final int MANAGER_ONLY = 3;
    public static final int HR_AND_MANAGER = 4;
    public static final int HR_ONLY = 5;

    /**
     * The workflow ids are snake_case. Two of them each have a *_DISPLAY_NAME partner holding
     * human-readable text. The 360 and performance review workflow ids have no display-name
     * constant here.
     */
    public static final String WF_ASSIGNED_TO_ADMIN="assign_to_upraise_admin";
    public static final String WF_ASSIGNED_TO_ADMIN_DISPLAY_NAME="Assign to UpRaise Admin";
    public static final String WF_ASSIGNED_TO_REVIEWERS_MANAGER="assign_to_reviewer_manager";
    public static final String WF_ASSIGNED_TO_REVIEWERS_MANAGER_DISPLAY_NAME="Assign to Reviewer's Manager";
    public static final String WF_ASSIGNED_TO_ADMIN_360="assign_to_upraise_admin_360_review";
    public static final String WF_PR_SELF_ASSESSMENT_FOLLOWED_BY_REVIEWER = "performance_review_self_first";
    public static final String WF_PR_SELF_REVIEWER_PARALLEL = "performance_review_self_manager_parallel";
    public static final String WF_PR_ONE_ON_ONE_DISCUSSIONS = "performance_review_one_on_one_discussions";
    
    /**
     * This is the fixed template name for the 360 review, in snake_case.
     */
    public static final String RAW_360_TEMPLATE_NAME = "upraise_360_review";
    
    /**
     * Form scope filters run from 0 (all) to 3 (shared). MY_FORMS_* is a separate set from 1 to 3,
     * so a 1 means different things in the two sets.
     */
    public static final int ALL_FORMS = 0;
    public static final int MY_FORMS = 1;
    public static final int TEAM_FORMS = 2;
    public static final int SHARED_FORMS = 3;

    public static final int MY_FORMS_MY_ACTION = 1;
    public static final int MY_FORMS_OTHER_VISIBLE = 2;
    public static final int MY_FORMS_ALL_VISIBLE = 3;


    /**
     * The default page size for the reviews list is 10.
     */
    public static final int DEFAULT_MY_REVIEWS_PAGE_SIZE = 10;

    /**
     * Activity categories are capitalized single words. The activity verbs that follow are mostly
     * single capitalized words, but "Carried forward" and "Punched In" contain a space and the
     * Updated* values are CamelCase, so a matcher must compare the exact text.
     */
    public static final String CATEGORY_FEEDBACK = "Feedback";
    public static final String CATEGORY_OBJECTIVE = "Objective";
    public static final String CATEGORY_FORM = "Form";
    public static final String CATEGORY_USER = "User";
    public static final String CATEGORY_DISCUSSION = "Discussion";
    public static final String ACTIVITY_UPDATED = "Updated";
    public static final String ACTIVITY_CREATED = "Created";
    public static final String ACTIVITY_EDITED = "Edited";    
    public static final String ACTIVITY_DELETED = "Deleted";    
    public static final String ACTIVITY_CLONED = "Cloned";    
    public static final String ACTIVITY_CARRIED_FORWARD = "Carried forward";    
    public static final String ACTIVITY_PUNCHED_IN = "Punched In";
    public static final String ACTIVITY_MOVED = "Moved"; 
    public static final String ACTIVITY_CLOSED = "Closed";
    public static final String ACTIVITY_ABANDONED = "Abandoned";    
    public static final String ACTIVITY_ARCHIVED = "Archived";
    public static final String ACTIVITY_DISTRIBUTED = "Distributed";
    public static final String ACTIVITY_OPENED = "Opened";
    public static final String ACTIVITY_SCHEDULED = "Scheduled";
    public static final String ACTIVITY_COMPLETED = "Completed";
    public static final String ACTIVITY_SUBMITTED = "Submitted";
    public static final String ACTIVITY_REOPENED = "Reopened";
    public static final String ACTIVITY_GRADED = "Graded";
    public static final String ACTIVITY_EXTEND_DUEDATE = "Extended";
    public static final String ACTIVITY_STATUS_UPDATED = "UpdatedStatus";
    public static final String ACTIVITY_SHARING_UPDATED = "UpdatedSharing";
    public static final String ACTIVITY_CONFIDENCE_STATUS_UPDATED = "UpdatedConfidenceStatus";
    public static final String ACTIVITY_CONF_SCORE_UPDATED = "UpdatedConfidenceScore";
    
    /**
     * Label target codes: team is 1, objective 2, feedback 3 and form 4. The declaration order is
     * not the numeric order.
     */
    public static final int LABEL_FOR_OBJECTIVE = 2;
    public static final int LABEL_FOR_FEEDBACK = 3;
    public static final int LABEL_FOR_TEAM = 1;
    public static final int LABEL_FOR_FORM = 4;
    
    /**
     * Grading type codes: radio is 1, scale is 2 and none is 3.
     */
    public static final int OBJECTIVE_GRADING_TYPE_RADIO = 1;
    public static final int OBJECTIVE_GRADING_TYPE_SCALE = 2;
    public static final int OBJECTIVE_GRADING_TYPE_NONE = 3;
    
    /**
     * Action context codes run from 0 to 7 and cover objective, review, feedback and distribution
     * screens.
     */
    public static final int ACTION_OBJECTIVE_CYCLE = 0;
    public static final int ACTION_COMPANY_OBJECTIVE = 1;
    public static final int ACTION_TEAM_OBJECTIVE = 2;
    public static final int ACTION_ALL_OBJECTIVE = 3;
    public static final int ACTION_MY_REVIEW = 4;
    public static final int ACTION_REVIEW_FORM = 5;
    public static final int ACTION_FEEDBACK = 6;
    public static final int ACTION_DISTRIBUTION = 7;
    
    /**
     * These two setting keys control confidence status and scores. Each value is identical to its
     * constant name.
     */
    public static final String CONF_STATUS_SCORES_ENABLED = "CONF_STATUS_SCORES_ENABLED";
    public static final String MANUAL_CONF_STATUS_ENABLED = "MANUAL_CONF_STATUS_ENABLED";
    
    /**
     * The progress keys are lowercase strings. The OBJ_PROGRESS_* integers below describe the same
     * five states (NOT_APPLICABLE 0, ON_TRACK 1, LAGGING 2, AT_RISK 3, NOT_AVAILABLE 4), but
     * nothing in this class links a key to its number.
     */
    public static final String OBJ_PROGRESS_KEY_NOT_AVAILABLE = "not_available";
    public static final String OBJ_PROGRESS_KEY_ON_TRACK = "on_track";
    public static final String OBJ_PROGRESS_KEY_LAGGING = "lagging";
    public static final String OBJ_PROGRESS_KEY_AT_RISK = "at_risk";
    public static final String OBJ_PROGRESS_KEY_NOT_APPLICABLE = "not_applicable";

    public static final int OBJ_PROGRESS_NOT_APPLICABLE = 0;
    public static final int OBJ_PROGRESS_ON_TRACK = 1;
    public static final int OBJ_PROGRESS_LAGGING = 2;
    public static final int OBJ_PROGRESS_AT_RISK = 3;
    public static final int OBJ_PROGRESS_NOT_AVAILABLE = 4;
    
    /**
     * These are setting keys for custom names of three progress states. NOT_APPLICABLE and
     * NOT_AVAILABLE have no such key.
     */
    public static final String OBJ_PROGRESS_ON_TRACK_NAME = "OBJ_PROGRESS_ON_TRACK_NAME";
    public static final String OBJ_PROGRESS_LAGGING_NAME = "OBJ_PROGRESS_LAGGING_NAME";
    public static final String OBJ_PROGRESS_AT_RISK_NAME = "OBJ_PROGRESS_AT_RISK_NAME";
    
    /**
     * This is the event code for a change to the range of confidence scores.
     */
    public static final int CONF_SCORE_RANGE_CHANGED_EVENT = 1;
    
    /**
     * The five notification group keys line up with EMAIL_TYPE_* below in the same order: FEEDBACK
     * is 1, OBJECTIVE 2, REVIEW_FORM 3, OTHER 4 and USER 5.
     */
    public static final String FEEDBACK_NOTIFICATIONS = "FEEDBACK_NOTIFICATIONS";
    public static final String OBJECTIVE_NOTIFICATIONS = "OBJECTIVE_NOTIFICATIONS";
    public static final String REVIEW_FORM_NOTIFICATIONS = "REVIEW_FORM_NOTIFICATIONS";
    public static final String OTHER_NOTIFICATIONS = "OTHER_NOTIFICATIONS";
    public static final String USER_NOTIFICATIONS = "USER_NOTIFICATIONS";
    
    
    /**
     * These admin notification keys cover a user being assigned the admin role, having it updated,
     * or being deleted.
     */
    public static final String ADMIN_NOTI_IF_ADMIN_ROLE_ASSIGN_TO_USER = "ADMIN_NOTI_IF_ADMIN_ROLE_ASSIGN_TO_USER";
    public static final String ADMIN_NOTI_IF_ADMIN_ROLE_UPDATE_TO_USER = "ADMIN_NOTI_IF_ADMIN_ROLE_UPDATE_TO_USER";
    public static final String ADMIN_NOTI_IF_ADMIN_ROLE_USER_DELETED = "ADMIN_NOTI_IF_ADMIN_ROLE_USER_DELETED";
    
    public static final int EMAIL_TYPE_FEEDBACK_NOTIFICATIONS = 1;
    public static final int EMAIL_TYPE_OBJECTIVE_NOTIFICATIONS = 2;
    public static final int EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS = 3;
    public static final int EMAIL_TYPE_OTHER_NOTIFICATIONS = 4;
    public static final int EMAIL_TYPE_USER_NOTIFICATIONS = 5;
    
    /**
     * The code for feedback shared with everyone is 1, the same value as COMMENT_SHARED_WITH_ALL.
     */
    public static final int FEEDBACK_SHARED_WITH_ALL = 1;
    
    /**
     * The section markers come in a start and end pair. SectionStart equals FIELD_SECTION_START,
     * and SectionEnd has no FIELD_* counterpart.
     */
    public static final String FORM_FIELD_TYPE_SECTIONSTART = "SectionStart";
    public static final String FORM_FIELD_TYPE_SECTIONEND = "SectionEnd";
    
    /**
     * These are identifiers for the company activity log and the chart widgets. Most are
     * snake_case, apart from the hyphenated activity log id.
     */
    public static final String COMPANY_ACTIVITY_LOG = "company-activity-log";
    public static final String OBJECTIVE_PIE_CHART = "objective_pie_chart";
    public static final String OBJECTIVE_SCATTER_CHART = "objective_scatter_chart";
    public static final String OBJECTIVE_TEAM_STACKED_CHART = "objective_team_stacked_chart";
    public static final String INDIVIDUAL_OBJ_STAT = "individual_obj_stat";
    public static final String FEEDBACK_TREND = "feedback_trend";

    /**
     * Comment sharing codes: all is 1 and selected is 2.
     */
    public static final int COMMENT_SHARED_WITH_ALL = 1;
    public static final int COMMENT_SHARED_WITH_SELECTED = 2;
    
    /**
     * The report search scopes are lowercase words, with one hyphenated entry, "team-member".
     */
    public static final String SEARCH_REPORTS_BY_TEAM_MEMBER = "team-member";
    public static final String SEARCH_REPORTS_BY_REVIEWER = "reviewer";
    public static final String SEARCH_REPORTS_BY_ADMIN = "admin";
    public static final String SEARCH_REPORTS_BY_SELF = "self";
    public static final String SEARCH_REPORTS_BY_GROUP = "group";
    
    /**
     * The issue type name is matched as the exact text "Epic", including the capital E.
     */
    public static final String JIRA_ISSUE_TYPE_EPIC="Epic";
    
    /**
     * Objective comment event codes run from 1 to 4: default, punch in, grade and confidence
     * update.
     */
    public static final int OBJ_COMMENT_EVENT_DEFAULT = 1;
    public static final int OBJ_COMMENT_EVENT_PUNCH_IN = 2;
    public static final int OBJ_COMMENT_EVENT_GRADE = 3;
    public static final int OBJ_COMMENT_EVENT_UPDATE_CONFIDENCE = 4;
    
    /**
     * These watch target codes distinguish an objective (1) from an OKR (2).
     */
    public static final int WATCH_OBJECTIVE = 1;
    public static final int WATCH_OKR = 2;
    
    /**
     * Attachment parent markers are short uppercase tokens, one for objectives and one for key
     * results.
     */
    public static final String ATTACHMENT_PARENT_OBJECTIVE = "OBJ";
    public static final String ATTACHMENT_PARENT_KR = "KR";
    
    public static final String COMPANY_DASHBOARD_GADGET_USER_PROFILE = "company-users-profile";
    
    /**
     * These OKR sharing setting keys are uppercase and match their constant names.
     */
    public static final String OKR_SHARED_WITH = "OKR_SHARED_WITH";
    public static final String OKR_SHARED_USERS = "OKR_SHARED_USERS";
    
    /**
     * CREATE_OBJ_LABEL is stored in uppercase and CREATE_FEEDBACK_LABEL in lowercase. The stored
     * case is not uniform, so use the constants rather than deriving the text.
     */
    public static final String CREATE_OBJ_LABEL = "CREATE_OBJ_LABEL";
    public static final String CREATE_FEEDBACK_LABEL = "create_feedback_label";
    
    public static final String OKR_REMINDERS_ENABLED = "OKR_REMINDERS_ENABLED";
    
    /**
     * The stored key, "feedback_default_visibility", differs from the constant name
     * FEEDBACK_SHARED_WITH.
     */
    public static final String FEEDBACK_SHARED_WITH = "feedback_default_visibility";
    
    /**
     * These progress calculation setting keys cover epic issues, non-epic issues and metrics.
     */
    public static final String PROGRESS_CALCULATION_EPIC = "PROGRESS_CALCULATION_EPIC";
    public static final String PROGRESS_CALCULATION_NON_EPIC = "PROGRESS_CALCULATION_NON_EPIC";
    public static final String PROGRESS_CALCULATION_METRIC = "PROGRESS_CALCULATION_METRIC";
    
    /**
     * These feature and action setting keys are for key results and linked issues.
     * KR_PROG_CRON_EXPRESSION names the setting that holds a cron expression, while
     * DEFAULT_CRON_EXPRESSION below is a value.
     */
    public static final String KR_ENABLED = "KR_ENABLED";
    public static final String LINK_ISSUE_ACTION_METRIC = "LINK_ISSUE_ACTION_METRIC";
    public static final String LINK_ISSUE_ACTION_TODO = "LINK_ISSUE_ACTION_TODO";
    
    public static final String ISSUE_AS_KR_ENABLED = "ISSUE_AS_KR_ENABLED";
    public static final String KR_PROG_CRON_EXPRESSION = "KR_PROG_CRON_EXPRESSION";
    
    /**
     * Feedback link keys are lowercase: issue, objective and key result.
     */
    public static final String LINK_ISSUE_TO_FEEDBACK = "link_issue_to_feedback";
    public static final String LINK_OBJECTIVE_TO_FEEDBACK = "link_objective_to_feedback";
    public static final String LINK_KR_TO_FEEDBACK = "link_kr_to_feedback";
    
    public static final String MULTIPLE_RECEIVERS = "MULTIPLE_RECEIVERS";
    
    /**
     * The constant names and their values both keep the spelling shown.
     */
    public static final String OKR_HIERARCHY_VISIBILITY_ENABLED = "OKR_HIERARCHY_VISIBILITY_ENABLED";
    
    public static final String OKR_MULTIPLE_ALLIGNMENT_ENABLED = "OKR_MULTIPLE_ALLIGNMENT_ENABLED";
    
    /**
     * Each OKR type has an enabled key and a name key. The three types match OBJ_TYPE_COMPANY,
     * OBJ_TYPE_TEAM and OBJ_TYPE_INDIVIDUAL by name only, and nothing here ties the keys to those
     * numbers.
     */
    public static final String OKR_TYPE_COMPANY_ENABLED = "OKR_TYPE_COMPANY_ENABLED";
    public static final String OKR_TYPE_COMPANY_NAME = "OKR_TYPE_COMPANY_NAME";
    public static final String OKR_TYPE_TEAM_ENABLED = "OKR_TYPE_TEAM_ENABLED";
    public static final String OKR_TYPE_TEAM_NAME = "OKR_TYPE_TEAM_NAME";
    public static final String OKR_TYPE_INDIVIDUAL_ENABLED = "OKR_TYPE_INDIVIDUAL_ENABLED";
    public static final String OKR_TYPE_INDIVIDUAL_NAME = "OKR_TYPE_INDIVIDUAL_NAME";
    
    public static final String TEAM_TYPE_AS_OBJ_LEVEL_ENABLED = "TEAM_TYPE_AS_OBJ_LEVEL_ENABLED";
    
    /**
     * Progress calculation modes: automatic is 1 and manual is 2.
     */
    public static final int PROGRESS_CALCULATION_MODE_AUTOMATIC = 1;
    public static final int PROGRESS_CALCULATION_MODE_MANUAL = 2;
    
    /**
     * These are Integer objects, not int, so they are not compile-time constants. Two Integer
     * references should be compared with equals or after unboxing, because == on references
     * compares identity. The names keep their spelling.
     */
    public static final Integer KR_AGGREGATE_FUNCION_COUNT = 1;
    public static final Integer KR_AGGREGATE_FUNCION_SUM = 2;
    public static final Integer KR_AGGREGATE_FUNCION_AVG = 3;
    
    /**
     * These codes name the issue data that can be taken into account: subtasks 1, issue links 2
     * and resolution 3.
     */
    public static final int CONSIDER_SUBTASKS = 1;
    public static final int CONSIDER_ISSUE_LINKS = 2;
    public static final int CONSIDER_RESOLUTION = 3;
    
    /**
     * The event name string sits beside two event type codes. PROGRESS_SETTING_CHANGE_EVENT_TYPE
     * is 2 and ISSUE_DELETED_EVENT_TYPE is 1.
     */
    public static final String PROGRESS_SETTING_CHANGE_EVENT = "progressSettingChange";
    
    public static final int ISSUE_DELETED_EVENT_TYPE = 1;
    public static final int PROGRESS_SETTING_CHANGE_EVENT_TYPE = 2;
    
    /**
     * This event code set reuses 1 and 2 from the set above, so an event type code only has
     * meaning together with its set.
     */
    public static final int LINK_REFRESHED_EVENT_TYPE = 1;
    public static final int JOB_FREQUENCY_CHANGE_EVENT_TYPE = 2;
    public static final int METRIC_KR_PROG_CONFIG_EVENT_TYPE = 3;
    
    /**
     * Unit event codes run from 1 to 4.
     */
    public static final int UNIT_DELETED_EVENT = 1;
    public static final int UNIT_SUPPORT_DISABLED_EVENT = 2;
    public static final int UNIT_VISIBILITY_DISABLED_EVENT = 3;
    public static final int UNIT_DATA_MOVE_EVENT = 4;
    
    /**
     * Read as a seven-field Quartz-style expression (seconds, minutes, hours, day of month, month,
     * day of week, year), "0/6" in the hours field fires at 00:00, 06:00, 12:00 and 18:00. The "?"
     * leaves the day of month unspecified.
     */
    public static final String DEFAULT_CRON_EXPRESSION="0 0 0/6 ? * * *";
    
    /**
     * Reminder frequency codes are Integer objects, from 0 (none) to 3 (monthly).
     */
    public static final Integer OKR_REMINDER_NONE = 0;
    public static final Integer OKR_REMINDER_WEEKLY = 1;
    public static final Integer OKR_REMINDER_BIWEEKLY = 2;
    public static final Integer OKR_REMINDER_MONTHLY = 3;
    
    /**
     * Super-admin mail kinds run from 1 to 4; the last is the "no mail" case.
     */
    public static final int FIRST_SUPER_ADMIN_MAIL = 1;
    public static final int OTHER_SUPER_ADMIN_MAIL = 2;
    public static final int DELETE_SUPER_ADMIN_MAIL = 3;
    public static final int NO_SUPER_ADMIN_MAIL = 4;
    
    /**
     * The array holds 16 hex color strings, so valid indexes are 0 to 15 and any larger index
     * throws ArrayIndexOutOfBoundsException. getConstantsMap stores this array object itself under
     * the key "colors".
     */
    public static final String colors[]={"#403294","#253858","#008DA6","#006644","#FF8B00","#BF2600","#8777D9","#5E6C84","#0065FF","#00C7E5","#57D9A3","#FFC400","#FF5630","#00A3BF","#00875A","#FF991F"};
    
    /**
     * HRMS sync triggers: periodic is 1 and manual is 2.
     */
    public static final int HRMS_EVENT_PERIODIC = 1;
    public static final int HRMS_EVENT_MANUAL = 2;
    
    /**
     * Filter sharing scopes run from 1 (self) to 3 (all). This is the reverse of
     * COMMENT_SHARED_WITH_ALL, where 1 means all.
     */
    public static final int FILTER_SHARED_WITH_SELF = 1;
    public static final int FILTER_SHARED_WITH_SELECTED = 2;
    public static final int FILTER_SHARED_WITH_ALL = 3;
    
    /**
     * Profile tab indexes are Integer objects starting at 0. The team profile tabs below reuse 0
     * and 1.
     */
    public static final Integer USER_PROFILE_USER_TAB = 0;
    public static final Integer USER_PROFILE_OBJECTIVE_TAB = 1;
    public static final Integer USER_PROFILE_FEEDBACK_TAB = 2;
    public static final Integer USER_PROFILE_FORM_TAB = 3;
    
    /**
     * Objective view filters are lowercase: active, scheduled and past.
     */
    public static final String OBJ_VIEW_ACTIVE = "active";
    public static final String OBJ_VIEW_SCHEDULED = "scheduled";
    public static final String OBJ_VIEW_PAST = "past";
    
    /**
     * These are Integer limits for objective export: 1000 for the export limit and 5000 for the
     * maximum row count.
     */
    public static final Integer OBJECTIVE_EXPORT_LIMIT = 1000;
    public static final Integer OBJECTIVE_EXPORT_MAX_ROW_LIMIT = 5000;
    
    public static final Integer TEAM_PROFILE_TEAM_TAB = 0;
    public static final Integer TEAM_PROFILE_OBJECTIVE_TAB = 1;
    
    /**
     * Issue search options: static is 1 and dynamic is 2.
     */
    public static final Integer ISSUE_SEARCH_OPTION_STATIC = 1;
    public static final Integer ISSUE_SEARCH_OPTION_DYNAMIC = 2;
    
    /**
     * Module identifiers are lowercase. MODULE_COMP_DIR is "comp_dir", the same abbreviation used
     * in the PRM_COMP_DIR_* permission keys.
     */
    public static final String MODULE_FEEDBACK = "feedback";
    public static final String MODULE_OKR = "okr";
    public static final String MODULE_FORM = "form";
    public static final String MODULE_COMP_DIR = "comp_dir";
    
    /**
     * Feedback permission keys take the form prm_feed_<give|req>_<action>. The *_FOR_* variants
     * below add a scope suffix to say whom the permission covers, such as creator, shared,
     * receiver or any.
     */
    public static final String PRM_FEEDBACK_GIVE_CREATE = "prm_feed_give_create";
    public static final String PRM_FEEDBACK_GIVE_VIEW = "prm_feed_give_view";
    public static final String PRM_FEEDBACK_GIVE_EDIT = "prm_feed_give_edit";
    public static final String PRM_FEEDBACK_GIVE_DELETE = "prm_feed_give_delete";
    public static final String PRM_FEEDBACK_GIVE_EDIT_SHARING = "prm_feed_give_edit_sharing";
    public static final String PRM_FEEDBACK_REQUEST_CREATE = "prm_feed_req_create";
    public static final String PRM_FEEDBACK_REQUEST_VIEW = "prm_feed_req_view";
    public static final String PRM_FEEDBACK_REQUEST_DELETE = "prm_feed_req_delete";
    
    /**
     * The manage and show-menu permissions have no scoped variants here.
     */
    public static final String PRM_FEEDBACK_MANAGE = "prm_feed_manage";
    public static final String PRM_FEEDBACK_SHOW_MENU = "prm_feed_show_menu";
    /**
     * These creation scopes name whom feedback may be given to. The direct-manager value shortens
     * the scope to "dir_mngr", unlike the indirect-managers value.
     */
    public static final String PRM_FEEDBACK_GIVE_CREATE_FOR_TEAM_MEMBER = "prm_feed_give_create_for_team_member";
    public static final String PRM_FEEDBACK_GIVE_CREATE_FOR_DIRECT_REPORTS = "prm_feed_give_create_for_direct_reports";
    public static final String PRM_FEEDBACK_GIVE_CREATE_FOR_INDIRECT_REPORTS = "prm_feed_give_create_for_indirect_reports";
    public static final String PRM_FEEDBACK_GIVE_CREATE_FOR_DIRECT_MANAGER = "prm_feed_give_create_for_dir_mngr";
    public static final String PRM_FEEDBACK_GIVE_CREATE_FOR_INDIRECT_MANAGERS = "prm_feed_give_create_for_indirect_managers";
    public static final String PRM_FEEDBACK_GIVE_CREATE_FOR_ANY = "prm_feed_give_create_for_any";
    public static final String PRM_FEEDBACK_GIVE_VIEW_FOR_CREATOR = "prm_feed_give_view_for_creator";
    public static final String PRM_FEEDBACK_GIVE_VIEW_FOR_SHARED = "prm_feed_give_view_for_shared";
    public static final String PRM_FEEDBACK_GIVE_VIEW_FOR_ANY = "prm_feed_give_view_for_any";
    public static final String PRM_FEEDBACK_GIVE_EDIT_FOR_CREATOR = "prm_feed_give_edit_for_creator";
    public static final String PRM_FEEDBACK_GIVE_EDIT_FOR_SHARED = "prm_feed_give_edit_for_shared";
    public static final String PRM_FEEDBACK_GIVE_EDIT_FOR_ANY = "prm_feed_give_edit_for_any";
    public static final String PRM_FEEDBACK_GIVE_DELETE_FOR_CREATOR = "prm_feed_give_delete_for_creator";
    public static final String PRM_FEEDBACK_GIVE_DELETE_FOR_SHARED = "prm_feed_give_delete_for_shared";
    public static final String PRM_FEEDBACK_GIVE_DELETE_FOR_ANY = "prm_feed_give_delete_for_any";
    public static final String PRM_FEEDBACK_GIVE_EDIT_SHARING_FOR_CREATOR = "prm_feed_give_edit_sharing_for_creator";
    public static final String PRM_FEEDBACK_GIVE_EDIT_SHARING_FOR_RECEIVER = "prm_feed_give_edit_sharing_for_receiver";
    /**
     * The stored key shortens "sharing" to "shar", unlike the other three EDIT_SHARING scopes, so
     * it cannot be produced by renaming a sibling.
     */
    public static final String PRM_FEEDBACK_GIVE_EDIT_SHARING_FOR_SHARED = "prm_feed_give_edit_shar_for_shared";
    public static final String PRM_FEEDBACK_GIVE_EDIT_SHARING_FOR_ANY = "prm_feed_give_edit_sharing_for_any";
    /**
     * PRM_FEEDBACK_REQUEST_CREATE_FOR_SELF is stored with the suffix "_for_creator", not
     * "_for_self".
     */
    public static final String PRM_FEEDBACK_REQUEST_CREATE_FOR_SELF = "prm_feed_req_create_for_creator";
    public static final String PRM_FEEDBACK_REQUEST_CREATE_FOR_TEAM_MEMBER = "prm_feed_req_create_for_team_member";
    public static final String PRM_FEEDBACK_REQUEST_CREATE_FOR_DIRECT_REPORTS = "prm_feed_req_create_for_direct_reports";
    public static final String PRM_FEEDBACK_REQUEST_CREATE_FOR_INDIRECT_REPORTS = "prm_feed_req_create_for_indirect_reports";
    public static final String PRM_FEEDBACK_REQUEST_CREATE_FOR_ANY = "prm_feed_req_create_for_any";
    public static final String PRM_FEEDBACK_REQUEST_VIEW_FOR_CREATOR = "prm_feed_req_view_for_creator";
    public static final String PRM_FEEDBACK_REQUEST_VIEW_FOR_REQUEST_RECEIVER = "prm_feed_req_view_for_req_receiver";
    public static final String PRM_FEEDBACK_REQUEST_VIEW_FOR_ANY = "prm_feed_req_view_for_any";
    public static final String PRM_FEEDBACK_REQUEST_DELETE_FOR_CREATOR = "prm_feed_req_delete_for_creator";
    public static final String PRM_FEEDBACK_REQUEST_DELETE_FOR_ANY = "prm_feed_req_delete_for_any";
    /**
     * These are the general OKR permission keys for creating an objective, creating a key result,
     * and adding or deleting key-result actions, with no per-type split.
     */
    public static final String PRM_OKR_CREATE_OBJECTIVE = "prm_okr_create_obj";
    public static final String PRM_OKR_CREATE_KEY_RESULT = "prm_okr_create_key_result";
    public static final String PRM_OKR_ADD_DELETE_KEY_RESULT_ACTION = "prm_okr_add_delete_key_result_action";
    
    
    
    
    
    /**
     * Per-type OKR permissions use "company", "team" and "indi" in their keys, and obj or kr for
     * the target. Each action has one key per objective type.
     */
    public static final String PRM_OKR_CREATE_COMPANY_OBJECTIVE = "prm_okr_create_company_obj";
    public static final String PRM_OKR_CREATE_TEAM_OBJECTIVE = "prm_okr_create_team_obj";
    public static final String PRM_OKR_CREATE_INDIVIDUAL_OBJECTIVE = "prm_okr_create_indi_obj";
    public static final String PRM_OKR_EDIT_COMPANY_OBJECTIVE = "prm_okr_edit_company_obj";
    public static final String PRM_OKR_EDIT_TEAM_OBJECTIVE = "prm_okr_edit_team_obj";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE = "prm_okr_edit_indi_obj";
    public static final String PRM_OKR_DELETE_COMPANY_OBJECTIVE = "prm_okr_delete_company_obj";
    public static final String PRM_OKR_DELETE_TEAM_OBJECTIVE = "prm_okr_delete_team_obj";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE = "prm_okr_delete_indi_obj";
    public static final String PRM_OKR_VIEW_COMPANY_OBJECTIVE = "prm_okr_view_company_obj";
    public static final String PRM_OKR_VIEW_TEAM_OBJECTIVE = "prm_okr_view_team_obj";
    public static final String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE = "prm_okr_view_indi_obj";
    public static final String PRM_OKR_PUNCH_IN_COMPANY_OBJECTIVE = "prm_okr_punch_in_company_obj";
    public static final String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE = "prm_okr_punch_in_team_obj";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE = "prm_okr_punch_in_indi_obj";
    public static final String PRM_OKR_CREATE_COMPANY_KR = "prm_okr_create_company_kr";
    public static final String PRM_OKR_CREATE_TEAM_KR = "prm_okr_create_team_kr";
    public static final String PRM_OKR_CREATE_INDIVIDUAL_KR = "prm_okr_create_indi_kr";
    public static final String PRM_OKR_EDIT_COMPANY_KR = "prm_okr_edit_company_kr";
    public static final String PRM_OKR_EDIT_TEAM_KR = "prm_okr_edit_team_kr";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_KR = "prm_okr_edit_indi_kr";
    public static final String PRM_OKR_DELETE_COMPANY_KR = "prm_okr_delete_company_kr";
    public static final String PRM_OKR_DELETE_TEAM_KR = "prm_okr_delete_team_kr";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_KR = "prm_okr_delete_indi_kr";
    public static final String PRM_OKR_PUNCH_IN_COMPANY_KR = "prm_okr_punch_in_company_kr";
    public static final String PRM_OKR_PUNCH_IN_TEAM_KR = "prm_okr_punch_in_team_kr";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR = "prm_okr_punch_in_indi_kr";
    public static final String PRM_OKR_CREATE_COMMENT = "prm_okr_create_comment";
    public static final String PRM_OKR_EDIT_COMMENT = "prm_okr_edit_comment";
    public static final String PRM_OKR_DELETE_COMMENT = "prm_okr_delete_comment";
    public static final String PRM_OKR_CREATE_ATTACH = "prm_okr_create_attach";
    public static final String PRM_OKR_DELETE_ATTACH = "prm_okr_delete_attach";
    public static final String PRM_OKR_REOPEN_COMPANY_OBJECTIVE = "prm_okr_reopen_company_obj";
    public static final String PRM_OKR_REOPEN_TEAM_OBJECTIVE = "prm_okr_reopen_team_obj";
    public static final String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE = "prm_okr_reopen_indi_obj";

    /**
     * These permissions for grades, closing and KR actions follow the same company/team/indi split
     * as the keys above.
     */
    public static final String PRM_OKR_ADD_COMPANY_OBJECTIVE_GRADES = "prm_okr_add_company_obj_grades";
    public static final String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES = "prm_okr_add_team_obj_grades";
    public static final String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES = "prm_okr_add_indi_obj_grades";
    public static final String PRM_OKR_CLOSE_COMPANY_OBJECTIVE = "prm_okr_close_company_obj";
    public static final String PRM_OKR_CLOSE_TEAM_OBJECTIVE = "prm_okr_close_team_obj";
    public static final String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE = "prm_okr_close_indi_obj";



    public static final String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION = "prm_okr_add_delete_company_kr_action";
    public static final String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION = "prm_okr_add_delete_team_kr_action";
    public static final String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION = "prm_okr_add_delete_indi_kr_action";

    /**
     * These are permissions for OKR settings and KR reminders. The reminder key's constant name
     * keeps its spelling, while its value reads "reminders".
     */
    public static final String PRM_OKR_MANAGE_SETTINGS = "prm_okr_manage_settings";
    public static final String PRM_OKR_MANAGE_KR_REMAINDERS = "prm_okr_manage_kr_reminders";

    // OKR Type Specific

    public static final String PRM_OKR_EDIT_OBJECTIVE_GRADES = "prm_okr_edit_obj_grades";

    /**
     * The FOR_* suffixes give the scope that grants each permission. Team keys offer team lead,
     * team member, indirect team lead, owner, creator and any. Individual keys offer self or
     * owner, direct and indirect manager, creator and any. Company keys offer owner, creator and
     * any.
     */
    public static final String PRM_OKR_CREATE_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_create_team_obj_for_team_lead";
    public static final String PRM_OKR_CREATE_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_create_team_obj_for_team_member";
    public static final String PRM_OKR_CREATE_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD = "prm_okr_create_team_obj_for_indirect_team_lead";
    public static final String PRM_OKR_CREATE_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_create_team_obj_for_any";
    public static final String PRM_OKR_CREATE_INDIVIDUAL_OBJECTIVE_FOR_SELF = "prm_okr_create_indi_obj_for_self";
    public static final String PRM_OKR_CREATE_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER = "prm_okr_create_indi_obj_for_dir_mngr";
    public static final String PRM_OKR_CREATE_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER = "prm_okr_create_indi_obj_for_indir_mngr";
    public static final String PRM_OKR_CREATE_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_create_indi_obj_for_any";
    
    public static final String PRM_OKR_EDIT_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_edit_company_obj_for_owner";
    public static final String PRM_OKR_EDIT_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_edit_company_obj_for_creator";
    /**
     * This value is a plain literal like its neighbors.
     */
    public static final String PRM_OKR_EDIT_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_edit_company_obj_for_any";;
    public static final String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_edit_team_obj_for_team_lead";
    public static final String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_edit_team_obj_for_team_member";
    public static final String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD = "prm_okr_edit_team_obj_for_indirect_team_lead";
    public static final String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_edit_team_obj_for_owner";
    public static final String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_edit_team_obj_for_creator";
    public static final String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_edit_team_obj_for_any";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER = "prm_okr_edit_indi_obj_for_dir_mngr";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER = "prm_okr_edit_indi_obj_for_indir_mngr";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_edit_indi_obj_for_owner";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE_FOR_CREATOR = "prm_okr_edit_indi_obj_for_creator";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_edit_indi_obj_for_any";

    public static final String PRM_OKR_DELETE_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_delete_company_obj_for_owner";
    public static final String PRM_OKR_DELETE_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_delete_company_obj_for_creator";
    public static final String PRM_OKR_DELETE_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_delete_company_obj_for_any";
    public static final String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_delete_team_obj_for_team_lead";
    public static final String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_delete_team_obj_for_team_member";
    public static final String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD = "prm_okr_delete_team_obj_for_indirect_team_lead";
    public static final String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_delete_team_obj_for_owner";
    public static final String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_delete_team_obj_for_creator";
    public static final String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_delete_team_obj_for_any";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER = "prm_okr_delete_indi_obj_for_dir_mngr";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER = "prm_okr_delete_indi_obj_for_indir_mngr";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_delete_indi_obj_for_owner";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE_FOR_CREATOR = "prm_okr_delete_indi_obj_for_creator";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_delete_indi_obj_for_any";

    /**
     * OBJ_LEVEl keeps its mixed-case name as written. The stored value ends in "_for_obj_level".
     */
    public static final String PRM_OKR_VIEW_COMPANY_OBJECTIVE_FOR_OBJ_LEVEl = "prm_okr_view_company_obj_for_obj_level";
    public static final String PRM_OKR_VIEW_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_view_company_obj_for_owner";
    public static final String PRM_OKR_VIEW_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_view_company_obj_for_creator";
    public static final String PRM_OKR_VIEW_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_view_company_obj_for_any";
    public static final String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_OBJ_LEVEl = "prm_okr_view_team_obj_for_obj_level";
    public static final String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_view_team_obj_for_team_lead";
    public static final String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_view_team_obj_for_team_member";
    public static final String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD = "prm_okr_view_team_obj_for_indirect_team_lead";
    public static final String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_view_team_obj_for_owner";
    public static final String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_view_team_obj_for_creator";
    public static final String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_view_team_obj_for_any";
    public static final String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_OBJ_LEVEl = "prm_okr_view_indi_obj_for_obj_level";
    public static final String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER = "prm_okr_view_indi_obj_for_dir_mngr";
    public static final String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER = "prm_okr_view_indi_obj_for_indir_mngr";
    public static final String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_view_indi_obj_for_owner";
    public static final String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_CREATOR = "prm_okr_view_indi_obj_for_creator";
    public static final String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_view_indi_obj_for_any";

    public static final String PRM_OKR_PUNCH_IN_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_punch_in_company_obj_for_owner";
    public static final String PRM_OKR_PUNCH_IN_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_punch_in_company_obj_for_creator";
    public static final String PRM_OKR_PUNCH_IN_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_punch_in_company_obj_for_any";
    public static final String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_punch_in_team_obj_for_team_lead";
    public static final String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_punch_in_team_obj_for_team_member";
    public static final String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD = "prm_okr_punch_in_team_obj_for_indirect_team_lead";
    public static final String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_punch_in_team_obj_for_owner";
    public static final String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_punch_in_team_obj_for_creator";
    public static final String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_punch_in_team_obj_for_any";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER = "prm_okr_punch_in_indi_obj_for_dir_mngr";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER = "prm_okr_punch_in_indi_obj_for_indir_mngr";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_punch_in_indi_obj_for_owner";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE_FOR_CREATOR = "prm_okr_punch_in_indi_obj_for_creator";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_punch_in_indi_obj_for_any";

    /**
     * KR permissions scoped by the parent objective use "_for_obj_*", while those scoped by the KR
     * itself use "_for_owner" or "_for_creator". For example, EDIT_COMPANY_KR_FOR_OBJ_OWNER and
     * EDIT_COMPANY_KR_FOR_OWNER are different keys.
     */
    public static final String PRM_OKR_CREATE_COMPANY_KR_FOR_OBJ_OWNER = "prm_okr_create_company_kr_for_obj_owner";
    public static final String PRM_OKR_CREATE_COMPANY_KR_FOR_OBJ_CREATOR = "prm_okr_create_company_kr_for_obj_creator";
    public static final String PRM_OKR_CREATE_COMPANY_KR_FOR_ANY = "prm_okr_create_company_kr_for_any";
    public static final String PRM_OKR_CREATE_TEAM_KR_FOR_OBJ_TEAM_LEAD = "prm_okr_create_team_kr_for_obj_team_lead";
    public static final String PRM_OKR_CREATE_TEAM_KR_FOR_OBJ_TEAM_MEMBER = "prm_okr_create_team_kr_for_obj_team_member";
    public static final String PRM_OKR_CREATE_TEAM_KR_FOR_OBJ_INDIRECT_TEAM_LEAD = "prm_okr_create_team_kr_for_obj_indirect_team_lead";
    public static final String PRM_OKR_CREATE_TEAM_KR_FOR_OBJ_OWNER = "prm_okr_create_team_kr_for_obj_owner";
    public static final String PRM_OKR_CREATE_TEAM_KR_FOR_OBJ_CREATOR = "prm_okr_create_team_kr_for_obj_creator";
    public static final String PRM_OKR_CREATE_TEAM_KR_FOR_ANY = "prm_okr_create_team_kr_for_any";
    /**
     * Manager scopes on individual KRs are stored as "obj_own_dir_mngr" and "obj_own_indir_mngr",
     * which include "own" where the objective-level keys do not.
     */
    public static final String PRM_OKR_CREATE_INDIVIDUAL_KR_FOR_OBJ_DIRECT_MANAGER = "prm_okr_create_indi_kr_for_obj_own_dir_mngr";
    public static final String PRM_OKR_CREATE_INDIVIDUAL_KR_FOR_OBJ_INDIRECT_MANAGER = "prm_okr_create_indi_kr_for_obj_own_indir_mngr";
    public static final String PRM_OKR_CREATE_INDIVIDUAL_KR_FOR_OBJ_OWNER = "prm_okr_create_indi_kr_for_obj_owner";
    public static final String PRM_OKR_CREATE_INDIVIDUAL_KR_FOR_OBJ_CREATOR = "prm_okr_create_indi_kr_for_obj_creator";
    public static final String PRM_OKR_CREATE_INDIVIDUAL_KR_FOR_ANY = "prm_okr_create_indi_kr_for_any";

    public static final String PRM_OKR_EDIT_COMPANY_KR_FOR_OBJ_OWNER = "prm_okr_edit_company_kr_for_obj_owner";
    public static final String PRM_OKR_EDIT_COMPANY_KR_FOR_OBJ_CREATOR = "prm_okr_edit_company_kr_for_obj_creator";
    public static final String PRM_OKR_EDIT_COMPANY_KR_FOR_OWNER = "prm_okr_edit_company_kr_for_owner";
    public static final String PRM_OKR_EDIT_COMPANY_KR_FOR_CREATOR = "prm_okr_edit_company_kr_for_creator";
    public static final String PRM_OKR_EDIT_COMPANY_KR_FOR_ANY = "prm_okr_edit_company_kr_for_any";
    public static final String PRM_OKR_EDIT_TEAM_KR_FOR_OBJ_TEAM_LEAD = "prm_okr_edit_team_kr_for_obj_team_lead";
    public static final String PRM_OKR_EDIT_TEAM_KR_FOR_OBJ_TEAM_MEMBER = "prm_okr_edit_team_kr_for_obj_team_member";
    public static final String PRM_OKR_EDIT_TEAM_KR_FOR_OBJ_INDIRECT_TEAM_LEAD = "prm_okr_edit_team_kr_for_obj_indirect_team_lead";
    public static final String PRM_OKR_EDIT_TEAM_KR_FOR_OBJ_OWNER = "prm_okr_edit_team_kr_for_obj_owner";
    public static final String PRM_OKR_EDIT_TEAM_KR_FOR_OBJ_CREATOR = "prm_okr_edit_team_kr_for_obj_creator";
    public static final String PRM_OKR_EDIT_TEAM_KR_FOR_OWNER = "prm_okr_edit_team_kr_for_owner";
    public static final String PRM_OKR_EDIT_TEAM_KR_FOR_CREATOR = "prm_okr_edit_team_kr_for_creator";
    public static final String PRM_OKR_EDIT_TEAM_KR_FOR_ANY = "prm_okr_edit_team_kr_for_any";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_OBJ_DIRECT_MANAGER = "prm_okr_edit_indi_kr_for_obj_own_dir_mngr";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_OBJ_INDIRECT_MANAGER = "prm_okr_edit_indi_kr_for_obj_own_indir_mngr";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_OBJ_OWNER = "prm_okr_edit_indi_kr_for_obj_owner";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_OBJ_CREATOR = "prm_okr_edit_indi_kr_for_obj_creator";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_OWNER = "prm_okr_edit_indi_kr_for_owner";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_CREATOR = "prm_okr_edit_indi_kr_for_creator";
    public static final String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_ANY = "prm_okr_edit_indi_kr_for_any";

    public static final String PRM_OKR_DELETE_COMPANY_KR_FOR_OBJ_OWNER = "prm_okr_delete_company_kr_for_obj_owner";
    public static final String PRM_OKR_DELETE_COMPANY_KR_FOR_OBJ_CREATOR = "prm_okr_delete_company_kr_for_obj_creator";
    public static final String PRM_OKR_DELETE_COMPANY_KR_FOR_OWNER = "prm_okr_delete_company_kr_for_owner";
    public static final String PRM_OKR_DELETE_COMPANY_KR_FOR_CREATOR = "prm_okr_delete_company_kr_for_creator";
    public static final String PRM_OKR_DELETE_COMPANY_KR_FOR_ANY = "prm_okr_delete_company_kr_for_any";
    public static final String PRM_OKR_DELETE_TEAM_KR_FOR_OBJ_TEAM_LEAD = "prm_okr_delete_team_kr_for_obj_team_lead";
    public static final String PRM_OKR_DELETE_TEAM_KR_FOR_OBJ_TEAM_MEMBER = "prm_okr_delete_team_kr_for_obj_team_member";
    public static final String PRM_OKR_DELETE_TEAM_KR_FOR_OBJ_INDIRECT_TEAM_LEAD = "prm_okr_delete_team_kr_for_obj_indirect_team_lead";
    public static final String PRM_OKR_DELETE_TEAM_KR_FOR_OBJ_OWNER = "prm_okr_delete_team_kr_for_obj_owner";
    public static final String PRM_OKR_DELETE_TEAM_KR_FOR_OBJ_CREATOR = "prm_okr_delete_team_kr_for_obj_creator";
    public static final String PRM_OKR_DELETE_TEAM_KR_FOR_OWNER = "prm_okr_delete_team_kr_for_owner";
    public static final String PRM_OKR_DELETE_TEAM_KR_FOR_CREATOR = "prm_okr_delete_team_kr_for_creator";
    public static final String PRM_OKR_DELETE_TEAM_KR_FOR_ANY = "prm_okr_delete_team_kr_for_any";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_OBJ_DIRECT_MANAGER = "prm_okr_delete_indi_kr_for_obj_own_dir_mngr";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_OBJ_INDIRECT_MANAGER = "prm_okr_delete_indi_kr_for_obj_own_indir_mngr";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_OBJ_OWNER = "prm_okr_delete_indi_kr_for_obj_owner";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_OBJ_CREATOR = "prm_okr_delete_indi_kr_for_obj_creator";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_OWNER = "prm_okr_delete_indi_kr_for_owner";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_CREATOR = "prm_okr_delete_indi_kr_for_creator";
    public static final String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_ANY = "prm_okr_delete_indi_kr_for_any";

    public static final String PRM_OKR_PUNCH_IN_COMPANY_KR_FOR_OBJ_OWNER = "prm_okr_punch_in_company_kr_for_obj_owner";
    public static final String PRM_OKR_PUNCH_IN_COMPANY_KR_FOR_OBJ_CREATOR = "prm_okr_punch_in_company_kr_for_obj_creator";
    public static final String PRM_OKR_PUNCH_IN_COMPANY_KR_FOR_OWNER = "prm_okr_punch_in_company_kr_for_owner";
    public static final String PRM_OKR_PUNCH_IN_COMPANY_KR_FOR_CREATOR = "prm_okr_punch_in_company_kr_for_creator";
    public static final String PRM_OKR_PUNCH_IN_COMPANY_KR_FOR_ANY = "prm_okr_punch_in_company_kr_for_any";
    public static final String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OBJ_TEAM_LEAD = "prm_okr_punch_in_team_kr_for_obj_team_lead";
    public static final String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OBJ_TEAM_MEMBER = "prm_okr_punch_in_team_kr_for_obj_team_member";
    public static final String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OBJ_INDIRECT_TEAM_LEAD = "prm_okr_punch_in_team_kr_for_obj_indirect_team_lead";
    public static final String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OBJ_OWNER = "prm_okr_punch_in_team_kr_for_obj_owner";
    public static final String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OBJ_CREATOR = "prm_okr_punch_in_team_kr_for_obj_creator";
    public static final String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OWNER = "prm_okr_punch_in_team_kr_for_owner";
    public static final String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_CREATOR = "prm_okr_punch_in_team_kr_for_creator";
    public static final String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_ANY = "prm_okr_punch_in_team_kr_for_any";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_OBJ_DIRECT_MANAGER = "prm_okr_punch_in_indi_kr_for_obj_own_dir_mngr";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_OBJ_INDIRECT_MANAGER = "prm_okr_punch_in_indi_kr_for_obj_own_indir_mngr";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_OBJ_OWNER = "prm_okr_punch_in_indi_kr_for_obj_owner";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_OBJ_CREATOR = "prm_okr_punch_in_indi_kr_for_obj_creator";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_OWNER = "prm_okr_punch_in_indi_kr_for_owner";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_CREATOR = "prm_okr_punch_in_indi_kr_for_creator";
    public static final String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_ANY = "prm_okr_punch_in_indi_kr_for_any";

    /**
     * Comment and attachment permissions are scoped by creator or any.
     */
    public static final String PRM_OKR_EDIT_COMMENT_FOR_CREATOR = "prm_okr_edit_comment_for_creator";
    public static final String PRM_OKR_EDIT_COMMENT_FOR_ANY = "prm_okr_edit_comment_for_any";
    public static final String PRM_OKR_DELETE_COMMENT_FOR_CREATOR = "prm_okr_delete_comment_for_creator";
    public static final String PRM_OKR_DELETE_COMMENT_FOR_ANY = "prm_okr_delete_comment_for_any";
    
    public static final String PRM_OKR_DELETE_ATTACH_FOR_CREATOR = "prm_okr_delete_attach_for_creator";
    public static final String PRM_OKR_DELETE_ATTACH_FOR_ANY = "prm_okr_delete_attach_for_any";
    
    /**
     * The company and team reopen keys follow the prm_okr_reopen_<type>_obj_for_<scope> pattern.
     */
    public static final String PRM_OKR_REOPEN_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_reopen_company_obj_for_owner";
    public static final String PRM_OKR_REOPEN_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_reopen_company_obj_for_creator";
    public static final String PRM_OKR_REOPEN_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_reopen_company_obj_for_any";
    public static final String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_reopen_team_obj_for_team_lead";
    public static final String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_reopen_team_obj_for_team_member";
    public static final String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD = "prm_okr_reopen_team_obj_for_indirect_team_lead";
    public static final String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_reopen_team_obj_for_owner";
    public static final String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_reopen_team_obj_for_creator";
    public static final String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_reopen_team_obj_for_any";
    /**
     * The individual reopen keys are stored with "_grades_" in them, for example
     * "prm_okr_reopen_indi_obj_grades_for_owner". They share that stem with the add-grades keys
     * below, so only the constant gives the correct text.
     */
    public static final String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER = "prm_okr_reopen_indi_obj_grades_for_dir_mngr";
    public static final String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER = "prm_okr_reopen_indi_obj_grades_for_indir_mngr";
    public static final String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_reopen_indi_obj_grades_for_owner";
    public static final String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE_FOR_CREATOR = "prm_okr_reopen_indi_obj_grades_for_creator";
    public static final String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_reopen_indi_obj_grades_for_any";

    /**
     * These scoped keys for adding grades and closing objectives repeat the per-type scope lists
     * used for edit and delete.
     */
    public static final String PRM_OKR_ADD_COMPANY_OBJECTIVE_GRADES_FOR_OWNER = "prm_okr_add_company_obj_grades_for_owner";
    public static final String PRM_OKR_ADD_COMPANY_OBJECTIVE_GRADES_FOR_CREATOR = "prm_okr_add_company_obj_grades_for_creator";
    public static final String PRM_OKR_ADD_COMPANY_OBJECTIVE_GRADES_FOR_ANY = "prm_okr_add_company_obj_grades_for_any";
    public static final String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_TEAM_LEAD = "prm_okr_add_team_obj_grades_for_team_lead";
    public static final String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_TEAM_MEMBER = "prm_okr_add_team_obj_grades_for_team_member";
    public static final String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_INDIRECT_TEAM_LEAD = "prm_okr_add_team_obj_grades_for_indirect_team_lead";
    public static final String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_OWNER = "prm_okr_add_team_obj_grades_for_owner";
    public static final String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_CREATOR = "prm_okr_add_team_obj_grades_for_creator";
    public static final String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_ANY = "prm_okr_add_team_obj_grades_for_any";
    public static final String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES_FOR_DIRECT_MANAGER = "prm_okr_add_indi_obj_grades_for_dir_mngr";
    public static final String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES_FOR_INDIRECT_MANAGER = "prm_okr_add_indi_obj_grades_for_indir_mngr";
    public static final String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES_FOR_OWNER = "prm_okr_add_indi_obj_grades_for_owner";
    public static final String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES_FOR_CREATOR = "prm_okr_add_indi_obj_grades_for_creator";
    public static final String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES_FOR_ANY = "prm_okr_add_indi_obj_grades_for_any";
    public static final String PRM_OKR_CLOSE_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_close_company_obj_for_owner";
    public static final String PRM_OKR_CLOSE_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_close_company_obj_for_creator";
    public static final String PRM_OKR_CLOSE_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_close_company_obj_for_any";
    public static final String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_close_team_obj_for_team_lead";
    public static final String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_close_team_obj_for_team_member";
    public static final String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD = "prm_okr_close_team_obj_for_indirect_team_lead";
    public static final String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_close_team_obj_for_owner";
    public static final String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_close_team_obj_for_creator";
    public static final String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_close_team_obj_for_any";
    public static final String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER = "prm_okr_close_indi_obj_for_dir_mngr";
    public static final String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER = "prm_okr_close_indi_obj_for_indir_mngr";
    public static final String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_close_indi_obj_for_owner";
    public static final String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE_FOR_CREATOR = "prm_okr_close_indi_obj_for_creator";
    public static final String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_close_indi_obj_for_any";

    /**
     * The scoped KR-action keys add "kr_owner" and "kr_creator" beside the objective-based scopes,
     * so a KR action can be allowed through either the objective or the key result.
     */
    public static final String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION_FOR_OBJ_OWNER = "prm_okr_add_delete_company_kr_action_for_obj_owner";
    public static final String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION_FOR_OBJ_CREATOR = "prm_okr_add_delete_company_kr_action_for_obj_creator";
    public static final String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION_FOR_KR_OWNER = "prm_okr_add_delete_company_kr_action_for_kr_owner";
    public static final String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION_FOR_KR_CREATOR = "prm_okr_add_delete_company_kr_action_for_kr_creator";
    public static final String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION_FOR_ANY = "prm_okr_add_delete_company_kr_action_for_any";
    public static final String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_OBJ_TEAM_LEAD = "prm_okr_add_delete_team_kr_action_for_obj_team_lead";
    public static final String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_OBJ_TEAM_MEMBER = "prm_okr_add_delete_team_kr_action_for_obj_team_member";
    public static final String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_OBJ_INDIRECT_TEAM_LEAD = "prm_okr_add_delete_team_kr_action_for_obj_indirect_team_lead";
    public static final String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_OBJ_OWNER = "prm_okr_add_delete_team_kr_action_for_obj_owner";
    public static final String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_OBJ_CREATOR = "prm_okr_add_delete_team_kr_action_for_obj_creator";
    public static final String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_KR_OWNER = "prm_okr_add_delete_team_kr_action_for_kr_owner";
    public static final String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_KR_CREATOR = "prm_okr_add_delete_team_kr_action_for_kr_creator";
    public static final String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_ANY = "prm_okr_add_delete_team_kr_action_for_any";
    public static final String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_OBJ_DIRECT_MANAGER = "prm_okr_add_delete_indi_kr_action_for_obj_own_dir_mngr";
    public static final String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_OBJ_INDIRECT_MANAGER = "prm_okr_add_delete_indi_kr_action_for_obj_own_indir_mngr";
    public static final String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_OBJ_OWNER = "prm_okr_add_delete_indi_kr_action_for_obj_owner";
    public static final String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_OBJ_CREATOR = "prm_okr_add_delete_indi_kr_action_for_obj_creator";
    public static final String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_KR_OWNER = "prm_okr_add_delete_indi_kr_action_for_kr_owner";
    public static final String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_KR_CREATOR = "prm_okr_add_delete_indi_kr_action_for_kr_creator";
    public static final String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_ANY = "prm_okr_add_delete_indi_kr_action_for_any";



    /**
     * The scoped keys for KR reminders and grade editing offer only a narrow scope or any.
     */
    public static final String PRM_OKR_MANAGE_KR_REMAINDERS_FOR_KR_OWNER = "prm_okr_manage_kr_reminders_for_kr_owner";
    public static final String PRM_OKR_MANAGE_KR_REMAINDERS_FOR_ANY = "prm_okr_manage_kr_reminders_for_any";

    public static final String PRM_OKR_EDIT_OBJECTIVE_GRADES_FOR_CREATOR = "prm_okr_edit_obj_grades_for_creator";
    public static final String PRM_OKR_EDIT_OBJECTIVE_GRADES_FOR_ANY = "prm_okr_edit_obj_grades_for_any";

    /**
     * Form permission keys use "frm", "temp", "dist" and "respo" abbreviations. The *_FOR_*
     * variants that follow scope them to the creator, default templates or any.
     */
    public static final String PRM_FORM_CREATE_TEMPLATE = "prm_frm_create_temp";
    public static final String PRM_FORM_VIEW_TEMPLATE = "prm_frm_view_temp";
    public static final String PRM_FORM_EDIT_TEMPLATE = "prm_frm_edit_temp";
    public static final String PRM_FORM_DELETE_TEMPLATE = "prm_frm_delete_temp";
    public static final String PRM_FORM_CREATE_DISTRIBUTION = "prm_frm_create_dist";
    public static final String PRM_FORM_VIEW_DISTRIBUTION = "prm_frm_view_dist";
    public static final String PRM_FORM_VIEW_DISTRIBUTION_RESPONSE = "prm_frm_view_dist_respo";
    public static final String PRM_FORM_DELETE_DISTRIBUTION = "prm_frm_delete_dist";


    public static final String PRM_FORM_VIEW_TEMPLATE_FOR_CREATOR = "prm_frm_view_temp_for_creator";
    public static final String PRM_FORM_VIEW_TEMPLATE_FOR_DEFAULT = "prm_frm_view_temp_for_default";
    public static final String PRM_FORM_VIEW_TEMPLATE_FOR_ANY = "prm_frm_view_temp_for_any";
    public static final String PRM_FORM_EDIT_TEMPLATE_FOR_CREATOR = "prm_frm_edit_temp_for_creator";
    public static final String PRM_FORM_EDIT_TEMPLATE_FOR_ANY = "prm_frm_edit_temp_for_any";
    public static final String PRM_FORM_DELETE_TEMPLATE_FOR_CREATOR = "prm_frm_delete_temp_for_creator";
    public static final String PRM_FORM_DELETE_TEMPLATE_FOR_ANY = "prm_frm_delete_temp_for_any";
    public static final String PRM_FORM_VIEW_DISTRIBUTION_FOR_CREATOR = "prm_frm_view_dist_for_creator";
    public static final String PRM_FORM_VIEW_DISTRIBUTION_FOR_ANY = "prm_frm_view_dist_for_any";
    public static final String PRM_FORM_VIEW_DISTRIBUTION_RESPONSE_FOR_CREATOR = "prm_frm_view_dist_respo_for_creator";
    public static final String PRM_FORM_VIEW_DISTRIBUTION_RESPONSE_FOR_ANY = "prm_frm_view_dist_respo_for_any";
    public static final String PRM_FORM_DELETE_DISTRIBUTION_FOR_CREATOR = "prm_frm_delete_dist_for_creator";
    public static final String PRM_FORM_DELETE_DISTRIBUTION_FOR_ANY = "prm_frm_delete_dist_for_any";

    // Permission for Company Directory page
    public static final String PRM_COMP_DIR_SHOW_MENU = "prm_comp_dir_show_menu";
    /**
     * Company directory permissions cover users, teams, designations, roles and permissions, and
     * HRMS sync.
     */
    public static final String PRM_COMP_DIR_ADD_USERS = "prm_comp_dir_add_users";
    public static final String PRM_COMP_DIR_EDIT_USERS = "prm_comp_dir_edit_users";
    public static final String PRM_COMP_DIR_VIEW_USERS = "prm_comp_dir_view_users";
    public static final String PRM_COMP_DIR_CREATE_TEAM = "prm_comp_dir_create_team";
    public static final String PRM_COMP_DIR_EDIT_TEAM = "prm_comp_dir_edit_team";
    public static final String PRM_COMP_DIR_DELETE_TEAM = "prm_comp_dir_delete_team";
    public static final String PRM_COMP_DIR_VIEW_TEAM = "prm_comp_dir_view_team";
    public static final String PRM_COMP_DIR_MANAGE_DESIGNATION = "prm_comp_dir_manage_designation";
    public static final String PRM_COMP_DIR_MANAGE_ROLES_PERMS = "prm_comp_dir_manage_roles_perms";
    public static final String PRM_COMP_DIR_MANAGE_HRMS_SYNCH = "prm_comp_dir_manage_hrms_synch";
    /**
     * User-edit scopes range from self to any. The direct-manager value drops the "_for" found in
     * its siblings and reads "prm_comp_dir_edit_users_dir_mngr".
     */
    public static final String PRM_COMP_DIR_EDIT_USERS_FOR_SELF = "prm_comp_dir_edit_users_for_self";
    public static final String PRM_COMP_DIR_EDIT_USERS_FOR_DIRECT_MANAGER = "prm_comp_dir_edit_users_dir_mngr";
    public static final String PRM_COMP_DIR_EDIT_USERS_FOR_INDIRECT_MANAGER = "prm_comp_dir_edit_users_for_indir_mngr";
    public static final String PRM_COMP_DIR_EDIT_USERS_FOR_ANY = "prm_comp_dir_edit_users_for_any";
    /**
     * Team edit and delete scopes go by team lead, team member, indirect team lead and any.
     */
    public static final String PRM_COMP_DIR_EDIT_TEAM_FOR_TEAM_LEAD = "prm_comp_dir_edit_team_for_team_lead";
    public static final String PRM_COMP_DIR_EDIT_TEAM_FOR_TEAM_MEMBER = "prm_comp_dir_edit_team_for_team_member";
    public static final String PRM_COMP_DIR_EDIT_TEAM_FOR_INDIRECT_TEAM_LEAD = "prm_comp_dir_edit_team_for_indirect_team_lead";
    public static final String PRM_COMP_DIR_EDIT_TEAM_FOR_ANY = "prm_comp_dir_edit_team_for_any";
    public static final String PRM_COMP_DIR_DELETE_TEAM_FOR_TEAM_LEAD = "prm_comp_dir_delete_team_for_team_lead";
    public static final String PRM_COMP_DIR_DELETE_TEAM_FOR_TEAM_MEMBER = "prm_comp_dir_delete_team_for_team_member";
    public static final String PRM_COMP_DIR_DELETE_TEAM_FOR_INDIRECT_TEAM_LEAD = "prm_comp_dir_delete_team_for_indirect_team_lead";
    public static final String PRM_COMP_DIR_DELETE_TEAM_FOR_ANY = "prm_comp_dir_delete_team_for_any";

    // Permission for Reports
    public static final String PRM_VIEW_REPORTS = "prm_view_reports";
    /**
     * This settings permission key has no module prefix and no scoped variants.
     */
    public static final String PRM_MANAGE_SETTINGS = "prm_manage_settings";
    
    
    /**
     * This private static HashMap is created during class initialization, before getConstantsMap
     * can run, and caches the reflection result. Keys are field names and values are the field
     * values as objects.
     */
    private static Map<String, Object> constants = new HashMap<String, Object>();
    
    /**
     * This is an Integer object, not an int, so getConstantsMap reads it through the general f.get
     * branch. It still ends up in the map as an Integer.
     */
    public static final Integer UPRAISE_LATEST_MODEL_VERSION = 86;
    
    // Lazily builds a name -> value map of all public static fields of this class.
    public static synchronized Map<String, Object> getConstantsMap()
  {
    // An empty map is the marker for "not yet built". The method is synchronized on the class, so
    // only one thread fills the map, and every later call skips straight to the return. If the map
    // were ever emptied, the next call would rebuild it.
    if (constants.size() == 0) {

      // getFields returns only public fields, so private members, including this cache, are never
      // visited. The order of the returned array is not specified, which does not matter here
      // because the results go into a map.
      Field[] fields = Constants.class.getFields();
      for (Field f : fields) {
        f.setAccessible(true);
        // t is the declared type. For primitive int fields it equals Integer.TYPE (int.class). For
        // Integer-object fields such as UPRAISE_LATEST_MODEL_VERSION it is Integer.class, which
        // does not match.
        Class t = f.getType();
        // Only static fields are read. Any field named "constants" is excluded by name.
        if ((Modifier.isStatic(f.getModifiers())) && (!f.getName().equals("constants")))
          try {
            // The null receiver is allowed because the fields are static. For example,
            // DEFAULT_PAGE_SIZE is read with getInt and stored as the Integer 10. Strings, Integer
            // objects and the colors array go through the final f.get branch unchanged.
            if (t == Integer.TYPE)
              constants.put(f.getName(), Integer.valueOf(f.getInt(null)));
            else if (t == Double.TYPE)
              constants.put(f.getName(), Double.valueOf(f.getDouble(null)));
            else if (t == Long.TYPE)
              constants.put(f.getName(), Long.valueOf(f.getLong(null)));
            else
              constants.put(f.getName(), f.get(null));
          }
          catch (IllegalArgumentException e) {
            // If reading a field fails, its stack trace is printed and the loop goes on, so only
            // that field is missing from the map. The map is non-empty after the loop, so later
            // calls do not retry the missing field.
            e.printStackTrace();
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          }
      }
      
    }

    // Every caller gets this same HashMap instance, not a copy. Entries a caller adds or removes
    // stay in place for later callers.
    return constants;
  }
}
