/*
 * Fills the plugin's database with generated sample data, driven by a Configurations object:
 * teams, imported Jira users, objectives with key results and Jira issue links, and feedback.
 * generateData runs the stages in a fixed order because later stages use what earlier ones
 * produced: users are put into the teams, objectives are tied to teams and users, and feedback
 * passes between the active imported users. A GeneratorStatus collects progress and error messages
 * and is replaced on every run. Random choices decide team and label picks, managers, receivers,
 * key result counts and which Jira issues get linked.
 */
package com.lantetia.upraise.jira.webwork.testdata;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackSharing;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.cf.FeedbackTagService;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.RandomGenerator;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.web.bean.PagerFilter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

public class TestDataGenerator {
	
	private final UserManager userManager;
	private final UserService userService;
	private final ObjectiveCycleService objectiveCycleService; 
	private final ObjectiveService objectiveService;
	private final TeamService teamService;
	private final LabelService labelService;
	private final FeedbackTagService tagService;
	private final FeedbackService feedbackService;
	
	/**
	 * Replaced by a fresh instance at the start of each generateData call, so it is null before
	 * the first run unless setStatus was called.
	 */
	private GeneratorStatus status;
	private final ActiveObjects ao;
	
	private final SearchService searchService;
	private final ContinuousFeedbackConfigService configService;
	
	public TestDataGenerator(UserManager userManager, UserService userService, ObjectiveCycleService objectiveCycleService, 
			ObjectiveService objectiveService, TeamService teamService, LabelService labelService, ActiveObjects ao, 
			FeedbackTagService tagService, FeedbackService feedbackService, SearchService searchService, ContinuousFeedbackConfigService configService) {
		this.userManager = userManager;
		this.userService = userService;
		this.objectiveCycleService = objectiveCycleService;
		this.objectiveService = objectiveService;
		this.teamService = teamService;
		this.labelService = labelService;
		this.ao = ao;
		this.tagService = tagService;
		this.feedbackService = feedbackService;
		this.searchService = searchService;
		this.configService = configService;
	}	
	
	public GeneratorStatus generateData(Configurations conf) {
		
		status = new GeneratorStatus();
		// This one Random is shared by the team, user, objective and feedback stages;
		// createKeyResults and createJiraIssueLink make their own.
		Random random = new Random();
		
		createTeams(conf);
		// Teams are reloaded from the service rather than taken from createTeams, so teams that
		// already existed are included alongside the new ones.
		List<Team> teams = teamService.getAll(false, false);
		
		importUsers(conf, random, teams);
		
		// The query runs after importUsers so freshly imported users are included; only mappings
		// with the active status take part in objectives and feedback.
		final UserMapping[] allUsers = ao.find(UserMapping.class, Query.select().where(" STATUS = ? ", new Object[] { User.ACTIVE }));
		
		createObjectives(conf, random, teams, allUsers);
		
		createFeedbacks(conf, random, allUsers);
		
		status.setFinished(true);
		return status;
	}

	private void createTeams(Configurations conf) {
		if(conf.getTeamsToCreate() > 0) {
			TimeLogger.logEntry("TestDataGenerator:createTeams");
			// add teams
			List<Team> addedTeams = new ArrayList<>();
			// h rotates through 1..10 to pick a parent among the first ten created teams. Trace:
			// team 2 gets parent team 1, team 3 gets team 2, ... team 11 gets team 10 and h wraps
			// to 1, so team 12 gets team 1 again.
			int h = 1;
			for(int i = 0; i < conf.getTeamsToCreate(); i++) {
				String suf = RandomGenerator.randomString(8, true);
				Team t = new Team(null, "Test team " + (i+1) + " - " + suf, "Desc for Test team " + (i+1) + " - " + suf);
				// The first team created in a run has no parent, because the list is still empty.
				if(addedTeams.size() > 0) {
					Team parent = addedTeams.get(h - 1);
					t.setParentTeam(parent);
					if(h >= 10) h = 1;
					else h++;
				}
				Team c = teamService.create(t); 
				addedTeams.add(c);
			}
			TimeLogger.logExit("TestDataGenerator:createTeams", String.format("For teams %d", conf.getTeamsToCreate()));
		}
	}
	
	private void createFeedbacks(Configurations conf,  Random random, 
			final UserMapping[] allUsers) {
		if(conf.isCreateFeedbacks()) {
			TimeLogger.logEntry("TestDataGenerator:createFeedbacks");
			status.addMessage("Creating feedbacks.");
			List<FeedbackTag> tags = tagService.findAll(null);
			
			int[] sharedWiths = new int [] { 1, 2, 3 };
			
			for(final UserMapping user : allUsers) {
				// An empty tag list stops the inner loop at once, so no feedback is created when
				// no feedback tags exist.
				for(int i = 1; i <= conf.getFeedbackPerUser() && !tags.isEmpty(); i++) {
					// The receiver is drawn from all active users and may be the giver.
					UserMapping receiver = allUsers[random.nextInt(allUsers.length)];
					int sharedWith = sharedWiths[random.nextInt(sharedWiths.length)];
					if(user.getUsername().equals(receiver.getUsername())) {
						// Self-feedback is always given sharing level 2, whatever level was drawn.
						sharedWith = 2;
					}
					
					List<String> rec = new ArrayList<>();
					rec.add(receiver.getUsername());
					Feedback feedback = new Feedback(null, 
							"Test feedback " + i + " for user " + receiver.getFullName(), 
							tags.get(random.nextInt(tags.size())), user.getUsername(), 
							rec, null, null, sharedWith, null);
					feedback.setCreatorId(user.getID());
					
					if(sharedWith == 3) { // add multiple users to the sharing list
						Set<String> users = new HashSet<>();
						// random.nextInt(5) is drawn again on every loop check, so the number of
						// picks varies rather than being fixed up front. Picks equal to the
						// creator are skipped, and the set drops duplicates.
						for(int j = 0; j < random.nextInt(5); j++) { // add random number of other active users
							UserMapping shared = allUsers[random.nextInt(allUsers.length)];
							if(!shared.getUsername().equals(user.getUsername())) 
								users.add(shared.getUsername());
						}
						boolean isCreatorManager = false;
						if(receiver.getManager() != null && user.getID() == receiver.getManager().getID()) {
							isCreatorManager = true; // creator is manager
						}
						// When the receiver has a manager who is not the creator, both the manager
						// and the receiver join the sharing list. When the creator is that
						// manager, neither is added here.
						if(!isCreatorManager) {
							if(receiver.getManager() != null) {
								String managerName = receiver.getManager().getUsername();
								users.add(managerName);  // add manager
								// add receiver
								users.add(receiver.getUsername());
							}
						}
						// This guarantees that level-3 feedback shares with at least the receiver.
						if(users.size() == 0) {
							users.add(receiver.getUsername());
						}
						List<FeedbackSharing> feedbackSharings = new ArrayList<FeedbackSharing>();
						// One FeedbackSharing is built per distinct user name, each pointing back
						// at the feedback being created.
						for(String uname : users) {
							FeedbackSharing fs = new FeedbackSharing(null, feedback, uname);
							feedbackSharings.add(fs);
						}
						feedback.setFeedbackSharings(feedbackSharings);						
					}
					// create
					feedbackService.createFeedback(feedback);	
				}
			}
			status.addMessage("Created feedbacks.");
			TimeLogger.logExit("TestDataGenerator:createFeedbacks", String.format("For feedback %d", allUsers.length * conf.getFeedbackPerUser()));
		}
	}


	private void createObjectives(Configurations conf, Random random, List<Team> teams, final UserMapping[] allUsers) {
		
		if(conf.isCreateObjectives()) {
			TimeLogger.logEntry("TestDataGenerator:createObjectives");
			status.addMessage("Creating objectives");
			List<ObjectiveCycle> objCycles = objectiveCycleService.findAll(null);
			ObjectiveCycle objectiveCycle = null;
			
			// With no cycles at all, four quarterly cycles are created and the first (the current
			// quarter) is used. Otherwise the first cycle returned by the service is used.
			if(objCycles == null || objCycles.size() <= 0) {
				status.addMessage("Creating objective cycle");
				objCycles = generateDefaultCycles(conf.getLoggedInUser());
				objectiveCycle = objCycles.get(0);
			} else
				objectiveCycle = objCycles.get(0);
			
			// Objective status stays 2 unless the cycle status is 1, in which case it becomes 0.
			// Any other cycle status also keeps 2.
			int objectiveStatus = 2;
			if(objectiveCycle.getStatus().equals(2)) objectiveStatus = 2;
			else if(objectiveCycle.getStatus().equals(1)) objectiveStatus = 0;
			
			List<Label> labels = labelService.findAll(null);
			List<Label> objLabels = new ArrayList<>();
			// Only labels of type 2 are offered to objectives.
			for(Label l : labels) {
				if(l.getType().intValue() == 2) 
					objLabels.add(l);
			}
			
			status.addMessage(String.format("Creating %d company objectives", conf.getCompObjs()));
			
			List<Long> companyObjIds = new ArrayList<Long>();
			if(conf.getCompObjs() > 0) {
				TimeLogger.logEntry("TestDataGenerator:create company objectives");
				for(int i = 0; i < conf.getCompObjs(); i++) {
					Objective objective = new Objective(null, 
							objectiveCycle, 
							"Company objective some description added " + (i+1), 
							"Company objective - " + (i+1), 
							conf.getLoggedInUser(), conf.getLoggedInUser(), conf.getLoggedInUser(), 
							1, 
							objectiveStatus, 
							0.0, true, null, null, 
							objectiveCycle.getEndDate(), objectiveCycle.getStartDate(), 1);
					
					// adding labels with each objective
					if(!objLabels.isEmpty()) {
						// Each objective gets two neighbouring labels, wrapping at the end. With 4
						// labels, ind 3 gives labels 3 and 0. With a single label, that label is
						// added twice.
						int ind = random.nextInt(objLabels.size());
						List<Label> labelsList = new ArrayList<Label>();
						labelsList.add(objLabels.get(ind));
						if(ind == objLabels.size()-1)
							labelsList.add(objLabels.get(0));
						else
							labelsList.add(objLabels.get(ind+1));
						objective.setLabels(labelsList);
					}
					
					Objective created = objectiveService.createObjective(objective);
					// Company objective ids are kept so that team objectives can be linked to them
					// below.
					companyObjIds.add(created.getID());
					
					if(conf.isCreateKeyResults()) {
						createKeyResults(created, objectiveCycle, conf);
						createJiraIssueLink(1, created);
					}
				}
				status.addMessage(String.format("Added %d company objectives", conf.getCompObjs()));
				TimeLogger.logExit("TestDataGenerator:create company objectives", String.format("For objectives %d", conf.getCompObjs()));
			}			
			
			status.addMessage(String.format("Creating %d objectives for each team", conf.getTeamObjs()));

			// Maps each team id to its new objective ids. Individual objectives below look up
			// their team's objectives here, so the map stays empty when no team objectives are
			// configured.
			Map<Long, List<Long>> teamIdObjIds = new HashMap<Long, List<Long>>();
			if(conf.getTeamObjs() > 0) {
				TimeLogger.logEntry("TestDataGenerator:create team objectives");
				for(Team t : teams) {
					List<Long> objIds = new ArrayList<Long>();
					for(int i = 0; i < conf.getTeamObjs(); i++) {
						// The owner is the team lead when the team has one, otherwise the
						// logged-in user. The final argument is 2 here, against 1 for company and
						// 3 for individual objectives.
						Objective objective = new Objective(null, 
								objectiveCycle, 
								"Team objective some description added " + (i+1), 
								"Team objective " + (i+1) + " for " + t.getName(), 
								conf.getLoggedInUser(), conf.getLoggedInUser(), (t.getTeamLead() != null ? t.getTeamLead().getUsername() : conf.getLoggedInUser()), 
								1, 
								objectiveStatus, 
								0.0, true, null, null, 
								objectiveCycle.getEndDate(), objectiveCycle.getStartDate(), 2);
						objective.setTeam(t);
						
						if(!objLabels.isEmpty()) {
							int ind = random.nextInt(objLabels.size());
							List<Label> labelsList = new ArrayList<Label>();
							labelsList.add(objLabels.get(ind));
							if(ind == objLabels.size()-1)
								labelsList.add(objLabels.get(0));
							else
								labelsList.add(objLabels.get(ind+1));
							objective.setLabels(labelsList);
						}
						
						Objective teamObjCreated = objectiveService.createObjective(objective);
						objIds.add(teamObjCreated.getID());
						
						// Create links
						if(!companyObjIds.isEmpty()) {
							// Each team objective gets a type-2 link with weightage 5 from one
							// randomly chosen company objective; this is skipped when no company
							// objectives were created in this run.
							long sourceId = companyObjIds.get(random.nextInt(companyObjIds.size()));
							ObjectiveLink link = new ObjectiveLink(null, conf.getLoggedInUser(), null, conf.getLoggedInUser(), null, null, 2, sourceId, teamObjCreated.getID(), null, null);
							link.setWeightage(5);
							objectiveService.createObjectiveLink(link, sourceId);
						}
						
						if(conf.isCreateKeyResults()) {
							
							// create okrs and jira links
							createKeyResults(teamObjCreated, objectiveCycle, conf);
							
							createJiraIssueLink(1, teamObjCreated);
						}
					}
					teamIdObjIds.put(t.getId(), objIds);
				}
				status.addMessage(String.format("Added %d objectives for each team", conf.getTeamObjs()));
				TimeLogger.logExit("TestDataGenerator:create team objectives", String.format("For objectives %d", conf.getTeamObjs() * teams.size()));
			}
			
			status.addMessage(String.format("Creating %d individual objectives per user", conf.getIndObjs()));

			if(conf.getIndObjs() > 0) {
				TimeLogger.logEntry("TestDataGenerator:create individual objectives");
				for(final UserMapping user : allUsers) {
					for(int i = 0; i < conf.getIndObjs(); i++) {
						Objective objective = new Objective(null, 
								objectiveCycle, 
								"Test objective " + (i+1) + " for user - " + user.getFullName(), 
								"Test objective " + (i+1) + " for user - " + user.getFullName(), 
								user.getUsername(), user.getUsername(), user.getUsername(), 
								1, objectiveStatus, 
								0.0, true, null, null, objectiveCycle.getEndDate(), objectiveCycle.getStartDate(), 3);				
						
						if(!objLabels.isEmpty()) {
							int ind = random.nextInt(objLabels.size());
							List<Label> labelsList = new ArrayList<Label>();
							labelsList.add(objLabels.get(ind));
							if(ind == objLabels.size()-1)
								labelsList.add(objLabels.get(0));
							else
								labelsList.add(objLabels.get(ind+1));
							objective.setLabels(labelsList);
						}
						
						Objective created = objectiveService.createObjective(objective);
						
						// Only one of the user's teams is picked at random. A link is made only if
						// that team received objectives in this run; otherwise the individual
						// objective stays unlinked.
						TeamMapping[] userTeams = user.getTeams();
						if(userTeams != null && userTeams.length > 0) {
							int tind = random.nextInt(userTeams.length);
							TeamMapping t = userTeams[tind];
							
							List<Long> teamObjs = teamIdObjIds.get(t.getID());
							if(teamObjs != null && teamObjs.size() > 0) {
								int tobjind = random.nextInt(teamObjs.size());
								long sourceId = teamObjs.get(tobjind);
								ObjectiveLink link = new ObjectiveLink(null, user.getUsername(), null, user.getUsername(), null, null, 2, sourceId, created.getID(), null, null);
								link.setWeightage(5);
								objectiveService.createObjectiveLink(link, sourceId);
							}
						}
						if(conf.isCreateKeyResults()) {
							createKeyResults(created, objectiveCycle, conf);
							createJiraIssueLink(1, created);
						}						
					}
				}
				status.addMessage(String.format("Added %d individual objectives per user", conf.getIndObjs()));
				TimeLogger.logExit("TestDataGenerator:create individual objectives", String.format("For objectives %d", conf.getIndObjs() * allUsers.length));
			}
			TimeLogger.logExit("TestDataGenerator:createObjectives");
		}
	}

	/**
	 * Copies Jira users into the plugin's user store, spreading them across teams and giving most
	 * of them a manager.
	 */
	private void importUsers(Configurations conf, Random random, List<Team> teams) {
		if(conf.isImportUsers()) {
			TimeLogger.logEntry("TestDataGenerator:importUsers");
			int noOfUsers = 0;
			status.addMessage("Importing users into upraise db");
			Collection<ApplicationUser> jiraUsers = userManager.getAllApplicationUsers();
			// The logged count covers all Jira users, including inactive or groupless ones that
			// are skipped below.
			noOfUsers = jiraUsers.size();
			UserUtil userUtil = ComponentAccessor.getUserUtil();
			List<User> managerUsers = new ArrayList<User>();
			for(ApplicationUser ju : jiraUsers) {
				String key = ju.getKey();
				String fullName = ju.getDisplayName();
				// Only active Jira users who belong to at least one group are imported.
				if(ju.isActive() && !userUtil.getGroupNamesForUser(ju.getUsername()).isEmpty()) {
					User u = new User(null, key, fullName, null, null, conf.getLoggedInUser(), conf.getLoggedInUser(), true, true, false, ju.getUsername());
					u.setCanAccess(true);
					// The first ten successful imports become the manager pool and get no manager
					// themselves. Later users get one from indexes 0..8, because nextInt(9) never
					// returns 9.
					if(managerUsers.size() >= 10) {
						u.setManager(managerUsers.get(random.nextInt(9)));
					}
					// Each user joins two neighbouring teams, wrapping at the end of the list;
					// with one team, that team is listed twice.
					if(!teams.isEmpty()) {
						int ind = random.nextInt(teams.size());
						List<Team> uTeams = new ArrayList<Team>();
						uTeams.add(teams.get(ind));
						if(ind == teams.size()-1)
							uTeams.add(teams.get(0));
						else
							uTeams.add(teams.get(ind+1));
						u.setTeams(uTeams);
					}
					// A failed import is recorded in the status and the loop moves on, so one bad
					// user does not stop the rest. Only successful imports can enter the manager
					// pool.
					try {
						User created = userService.createUser(u, true);
						if(managerUsers.size() < 10) {
							managerUsers.add(created);
						}
					} catch (Throwable e) {
						e.printStackTrace();
						status.addMessage("Error while importing user " + key + " into upraise db - " + e.getMessage());
					}
				} 
			}
			
			status.addMessage("Imported users into upraise db");
			TimeLogger.logExit("TestDataGenerator:importUsers", String.format("For users %d", noOfUsers));
		}
	}
	
	private void createKeyResults(Objective created, ObjectiveCycle objectiveCycle, Configurations conf) {
		Random random = new Random();
		int noOfKPIs = random.nextInt(5);
		int noOfTODOs = random.nextInt(5);
		
		Date dueDate = null;
		// The due date comes from the cycle end when a cycle is given, otherwise from the
		// objective's own due date.
		if(objectiveCycle != null) {
			dueDate = objectiveCycle.getEndDate();
		} else 
			dueDate = created.getDueDate();

		for(int k = 0; k < noOfTODOs; k++) {
			ObjectiveKeyResult okr1 = new ObjectiveKeyResult(null, created, "TODO - " + (k+1), 1, 
					created.getOwner(), created.getOwner(), created.getOwner(), null, null, 
					0.0, 1.0, 0.0, dueDate, false);
			okr1 = objectiveService.createObjectiveKeyResult(okr1);
			
			if(conf.isCreateKrActions()) { 
				createJiraIssueLink(7, okr1);
			}
			
		}
		
		for(int k = 0; k < noOfKPIs; k++) {
			ObjectiveKeyResult okr2 = new ObjectiveKeyResult(null, created, "KPI - " + (k+1), 2, 
					created.getOwner(), created.getOwner(), created.getOwner(), null, null, 
					100.0, 200.0, 100.0, dueDate, false);
			okr2 = objectiveService.createObjectiveKeyResult(okr2);
			if(conf.isCreateKrActions()) { 
				createJiraIssueLink(7, okr2);
			}
		}
	}
	
	/**
	 * Links up to four random Jira issues, visible to the source's owner, to an objective (type 1)
	 * or a key result (type 7). Any other type leaves sourceId at 0, so nothing happens.
	 */
	private void createJiraIssueLink(int linkType, Object source) {
		String loggedIn = "";
		long sourceId = 0;
		long parentObjId = 0;
		Random random = new Random();
		// random.nextInt(5) can return 0, which yields an empty page and no links.
		int noOfLinks = random.nextInt(5);
		// link type 7 links issues to a key result, 1 to an objective
		if(linkType == 7) {
			ObjectiveKeyResult kr = ((ObjectiveKeyResult) source);
			loggedIn = kr.getOwner();
			sourceId = kr.getID();
			// For key results, the parent objective's id is passed to createObjectiveLink; for
			// objectives, source and parent are the same id.
			parentObjId = kr.getObjective().getID();
		} else if(linkType == 1) {
			Objective obj = ((Objective) source);
			loggedIn = obj.getOwner();
			sourceId = obj.getID();
			parentObjId = obj.getID();
		} 
		
		if(sourceId > 0 && StringUtils.isNotBlank(loggedIn)) {
			try {
				ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(loggedIn);
				// An empty JQL string places no restriction, so the count and the search span
				// every issue this user can see.
				SearchService.ParseResult parseResult = searchService.parseQuery(user, "");
				if (parseResult.isValid()) {
					long total = searchService.searchCount(user, parseResult.getQuery());
					// The page start is a random offset in [0, total). When total is 0, nextInt
					// throws; the outer catch prints the error and no links are made.
					int start = random.nextInt((int) total);
					PagerFilter<Object> filter = new PagerFilter<Object>(start, noOfLinks);
					SearchResults results = searchService.search(user, parseResult.getQuery(), filter);
					// The issue list is read by reflection through whichever of getIssues or
					// getResults SearchResults exposes at runtime. If neither exists, the page is
					// ignored.
					Method getIssues = null; 
					try {
						getIssues = SearchResults.class.getMethod("getIssues");
					} catch(NoSuchMethodException | SecurityException nsme) {
						nsme.printStackTrace();
					}
					
					if(getIssues == null) {
						try {
							getIssues = SearchResults.class.getMethod("getResults");
						} catch(NoSuchMethodException | SecurityException nsme) {
							nsme.printStackTrace();
						}
					}
					
					if(getIssues != null) {
						try {
							List<Issue> issues = ((List<Issue>) getIssues.invoke(results));
							for(Issue issue : issues) {
								boolean canCreate = false;
								Project projectObject = issue.getProjectObject();
								// An issue is skipped when its project is restricted under the
								// okr_enabled_exceptions key, or when the same link already
								// exists.
								Boolean projectRestricted = configService.isProjectRestricted(projectObject.getId(), "okr_enabled_exceptions");
								boolean isExists = objectiveService.isObjectiveLinkExists(linkType, sourceId, issue.getId());
								
								canCreate = !isExists && !projectRestricted;
								if(canCreate && linkType == 1) {
									// Objectives also skip issues that already have a type-6 link
									// to this objective.
									boolean isJqlExists = objectiveService.isObjectiveLinkExists(6, sourceId, issue.getId());
									canCreate = canCreate && !isJqlExists;
								}
								
								if(canCreate) {
									ObjectiveLink link = new ObjectiveLink(null, loggedIn, null, loggedIn, null, null, linkType, sourceId, issue.getId(), null, null);
									link.setWeightage(5);
									objectiveService.createObjectiveLink(link, parentObjId);
								}
							}
						} catch (IllegalAccessException | IllegalArgumentException
								| InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Builds and stores four consecutive quarterly cycles, starting with the quarter that contains
	 * today.
	 */
	private List<ObjectiveCycle> generateDefaultCycles(String loggedInUser) {
		List<ObjectiveCycle> objCycles = new ArrayList<ObjectiveCycle>();
		for(int i = 0; i < 4; i++) {
			Calendar cal = Calendar.getInstance();
			// Offsets of 0, 3, 6 and 9 months land in four successive quarters. The year in the
			// title is that of the shifted date, which lies inside its quarter.
			cal.add(Calendar.MONTH, i * 3);
			Date current = cal.getTime();
			
			// The title names the first and last months of the quarter, such as "April to June",
			// followed by the year.
			String title = new SimpleDateFormat("MMMM").format(getFirstDayOfQuarter(current)) + " to " + new SimpleDateFormat("MMMM").format(getLastDayOfQuarter(current)) + " " + cal.get(Calendar.YEAR);
			String message = "Default objective cycle created by test data creator";
			Date startDate = getFirstDayOfQuarter(current);
			Date endDate = getLastDayOfQuarter(current);
			ObjectiveCycle objectiveCycle = new ObjectiveCycle(title, message, startDate, endDate, loggedInUser, null, loggedInUser, null, 2, "quarter", null, 2, "{\"start\":\"Not achieved\",\"end\":\"Achieved\",\"size\":10}");
			ObjectiveCycle created = objectiveCycleService.createObjectiveCycleWithoutLog(objectiveCycle);
			objCycles.add(created);
		}
		return objCycles;
	}
	
	private Date getFirstDayOfQuarter(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Integer division snaps the zero-based month to the start of its quarter. August (7)
		// gives 7 / 3 * 3 = 6, which is July. The time of day is left as it was.
		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
		// reset day to first day of the month
	    cal.set(Calendar.DATE, 1);
		return cal.getTime();
	}
	
	private Date getLastDayOfQuarter(Date date) {
		date = getFirstDayOfQuarter(date);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Starting from day 1 of the quarter's first month, moving forward two months reaches its
		// last month. July 1 becomes September, and the maximum day then gives September 30.
		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 2);
		// reset day to last day of the month
	    cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return cal.getTime();
	}

	/**
	 * Returns the status of the most recent run, which reflects its messages and finished flag.
	 */
	public GeneratorStatus getStatus() {
		return status;
	}

	public void setStatus(GeneratorStatus status) {
		this.status = status;
	}
}
