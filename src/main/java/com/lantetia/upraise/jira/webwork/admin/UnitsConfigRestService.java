/*
 * Serves JSON REST endpoints under /units to list units, look them up, create, update and delete
 * them, and check whether a user belongs to a unit. Reads go straight to the units service. Create
 * and update first pass through validate, which checks the caller's team-edit permission and then
 * the name's presence, length and uniqueness. Delete does its own permission check and refuses
 * when the unit has objectives or the support-enabled unit data job is runnable. It then removes
 * the unit and schedules a per-unit data job. Failures are logged and answered with an error
 * status instead of being thrown.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.exception.UpraiseJobException;
import com.lantetia.upraise.jira.webwork.BaseRestService;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.units.UnitsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource for Units
 */
@Path("/units")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class UnitsConfigRestService extends BaseRestService {
	private static final Logger log = LoggerFactory.getLogger(UnitsConfigRestService.class);

	private final I18nResolver i18n;
	private final UnitsService unitsService;
	private final UserService userService;
	private final UpraisePluginScheduleManager upraisePluginScheduleManager;
	private final UpraiseJobService upraiseJobService;
	private final SchedulerService schedulerService;

	public UnitsConfigRestService(I18nResolver i18n, UnitsService unitsService, UserService userService,
			UpraisePluginScheduleManager upraisePluginScheduleManager, UpraiseJobService upraiseJobService,
			SchedulerService schedulerService) {
		this.i18n = i18n;
		this.unitsService = unitsService;
		this.userService = userService;
		this.upraisePluginScheduleManager = upraisePluginScheduleManager;
		this.upraiseJobService = upraiseJobService;
		this.schedulerService = schedulerService;
	}

	@GET
	public Response getUnits() {
		Response response = null;
		try {
			List<Unit> units = unitsService.getAll();
			for (Unit u : units) {
				// Each unit's team count comes from a separate countTeams call, so a list of N
				// units costs N extra service calls.
				u.setTeamCount(unitsService.countTeams(u.getId()));
			}
			response = Response.ok(units).build();
		} catch (Exception e) {
			log.error("Error in getUnits() ", e);
			response = Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
		return response;
	}

	@GET
	@Path("/user/{id}")
	public Response getUsersUnits(@PathParam("id") long id) {
		Response response = null;
		try {
			List<Unit> units = unitsService.getUsersUnits(id);
			response = Response.ok(units).build();
		} catch (Exception e) {
			log.error("Error in getUsersUnits() ", e);
			response = Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
		return response;
	}

	@GET
	@Path("/{idCsv}")
	public Response getUnitsById(@PathParam("idCsv") String idCsv) {
		Response response = null;
		try {
			List<Unit> units = new ArrayList<Unit>();
			if (StringUtils.isNotBlank(idCsv)) {
				// For "3,7,9" the ids 3, 7 and 9 are looked up in order. Ids with no matching unit
				// are skipped, so the result can be shorter than the list.
				int[] uIds = Util.splitToInt(idCsv, ",");
				Unit u = null;
				for (int id : uIds) {
					u = unitsService.findById(id);
					if (u != null)
						units.add(u);
				}
			}
			response = Response.ok(units).build();
		} catch (Exception e) {
			log.error("Error in getUnitsById() ", e);
			// Any exception here, including one raised while splitting the ids, is answered with
			// 400, while the other reads answer 500.
			response = Response.status(Status.BAD_REQUEST).build();
		}
		return response;
	}

	@PUT
	@Path("/{id}")
	@RequiresXsrfCheck
	public Response updateUnit(@PathParam("id") int id, Unit unit) {
		// The path id overwrites any id in the body, so validate's uniqueness check compares
		// against the unit being updated.
		unit.setId(id);
		Response response = validate(unit);
		if (response != null)
			return response;
		try {
			com.atlassian.jira.user.ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext()
					.getLoggedInUser();
			unit.setModifiedBy(loggedInUser.getKey());
			unit = unitsService.update(unit);
			// The team count is computed again so the returned unit carries it, as the list
			// endpoint's units do.
			unit.setTeamCount(unitsService.countTeams(id));
			response = Response.ok(unit).build();
		} catch (Exception e) {
			log.error("Error in updateUnit ", e);
			response = Response.status(Status.BAD_REQUEST).entity(getErrorJson("name", i18n.getText("upraise.failed.to.update.unit"))).build();
		}
		return response;
	}

	/**
	 * Validates the unit before create or update
	 */
	private Response validate(Unit unit) {
		Response response = null;
		com.atlassian.jira.user.ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext()
				.getLoggedInUser();
		// Permission is checked before the name. A caller without team-edit rights gets the
		// permission error even when the name is also invalid.
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		if (!CompanyDirectoryPermission.hasEditTeamForAny(loggedIn)) {
			response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("name", i18n.getText("upraise.cant.edit.any.team.permission"))).build();
		} else if (StringUtils.isBlank(unit.getName())) {
			response = Response.status(Status.BAD_REQUEST).entity(getErrorJson("name", i18n.getText("upraise.this.field.required"))).build();
		} else if (unit.getName().length() > 255) {
			response = Response.status(Status.BAD_REQUEST).entity(getErrorJson("name", i18n.getText("upraise.max.255.char.limit"))).build();
		} else {
			Unit u = unitsService.findByName(unit.getName());
			// On create the id is 0, so any existing unit with this name is a clash. On update
			// only a different unit clashes: updating unit 5 as "Ops" passes if "Ops" is unit 5
			// and fails if it is unit 8.
			if (u != null && (unit.getId() == 0 || u.getId() != unit.getId())) {
				response = Response.status(Status.BAD_REQUEST).entity(getErrorJson("name", i18n.getText("upraise.unit.exists.this.name"))).build();
			}
		}
		// Null means the unit passed every check. Callers go ahead only on null and otherwise
		// return this 400 response as is.
		return response;
	}

	@POST
	@RequiresXsrfCheck
	public Response createUnit(Unit unit) {
		Response response = validate(unit);
		if (response != null)
			return response;
		try {
			com.atlassian.jira.user.ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext()
					.getLoggedInUser();
			// The caller's key is recorded as both creator and last modifier of a new unit.
			unit.setCreator(loggedInUser.getKey());
			unit.setModifiedBy(loggedInUser.getKey());
			unit = unitsService.create(unit);
			response = Response.ok(unit).build();
		} catch (Exception e) {
			log.error("Error in createUnit ", e);
			response = Response.status(Status.BAD_REQUEST).entity(getErrorJson("name", i18n.getText("upraise.failed.to.add.unit"))).build();
		}
		return response;
	}

	@DELETE
	@RequiresXsrfCheck
	@Path("/{id}")
	public Response delete(@PathParam("id") int id) {
		Response response = null;
		com.atlassian.jira.user.ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext()
				.getLoggedInUser();
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		if (!CompanyDirectoryPermission.hasEditTeamForAny(loggedIn)) {
			response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("name", i18n.getText("upraise.cant.edit.any.team.permission"))).build();
			return response;
		}
		// check objectives
		if (unitsService.countObjectives(id) > 0) {
			response = Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST).entity(
					getErrorJson("name", i18n.getText("upraise.can.not.delete.unit.obj.present.error"))).build();
			return response;
		}

		// While this shared job exists and the scheduler reports it runnable, every delete is
		// refused with 400.
		UpraiseJob unitEnabledJob = upraiseJobService.findByName("unitDataJob:SUPPORT_ENABLED");
		if (null != unitEnabledJob) {
			JobId unitEnabledJobId = UpraisePluginScheduleManagerImpl.toJobId(unitEnabledJob);
			JobDetails unitEnabledJobDetails = schedulerService.getJobDetails(unitEnabledJobId);
			if (null != unitEnabledJobDetails && unitEnabledJobDetails.isRunnable()) {
				response = Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST).entity(
						getErrorJson("name", i18n.getText("upraise.unit.data.move.job.running.msg"))).build();
				return response;
			}
		}
		// The unit is removed before its job is set up. The job record named "unitDataJob:" plus
		// the id is reused if present, so deleting unit 12 uses "unitDataJob:12".
		unitsService.delete(id);
		UpraiseJob unitJob = upraiseJobService.findByName("unitDataJob:" + id);
		if (unitJob == null) {
			unitJob = upraiseJobService.create("unitDataJob:" + id);
		}
		unitJob.setJobRunnerKey(UpraisePluginJobRunner.UNIT_DATA_JOB);
		unitJob.setType(1);
		unitJob.setEntityId(id);

		// Add schedule Job
		try {
			// A scheduling failure is only logged. The unit stays deleted and the response is
			// still 200.
			upraisePluginScheduleManager.createUpraiseJobSchedule(unitJob, 0l);
		} catch (UpraiseJobException e) {
			log.error("Exception in delete unit unitJob", e);
		}

		response = Response.ok().build();

		return response;
	}

	@GET
	@Path("/loggedInUserExist")
	public Response checkExistInUserUnit(@Context HttpServletRequest request) {
		Response response = null;
		String unitId = request.getParameter("unitId");
		// A blank unitId passes null to the service, and a non-numeric one becomes 0 through
		// toInt.
		Integer id = StringUtils.isNotBlank(unitId) ? Integer.valueOf(NumberUtils.toInt(unitId)) : null;
		try {
			// A missing or non-numeric userId becomes 0 rather than failing.
			long userId = NumberUtils.toLong(request.getParameter("userId"));
			Boolean isExist = unitsService.isUserInUnit(userId, id);
			response = Response.ok(isExist).build();
		} catch (Exception e) {
			log.error("Error in getUsersUnits() ", e);
			response = Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
		return response;
	}

}
