/*
 * Provides static factory methods that return each concrete validator behind the Validator
 * interface. Each method passes its arguments unchanged to one constructor and returns the new
 * instance. A caller picks the matching method, calls validate() on the result and inspects the
 * returned ErrorCollection. No state is kept, and every call builds a new validator.
 */
package com.lantetia.upraise.models.objectives.validators;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;

import java.util.List;

public class ObjectiveValidatorFactory {

	/**
	 * progress may be null; the resulting validator reports it as an invalid number rather than
	 * throwing.
	 */
	public static Validator getObjectivePunchInValidator(Objective obj, User loggedIn, Double progress,  String comment,
			Integer commentSharedWith, List<String> sharedUsers, Double confScore, SettingsService settingsService) {
		return new ObjPunchInValidator(obj, loggedIn, progress, comment, commentSharedWith,
			 sharedUsers, confScore,settingsService);
	}
	
	/**
	 * validateKRType is passed through and selects which key-result type checks run; null disables
	 * them.
	 */
	public static Validator getKRPunchInValidator(ObjectiveKeyResult kr,Integer validateKRType, User loggedIn, Double currentValue, String comment, Integer commentSharedWith,
			List<String> sharedUsers,  Double confScore, SettingsService settingsService) {
		return new KRPunchInValidator(kr,validateKRType, loggedIn, currentValue, comment, commentSharedWith,
			 sharedUsers,  confScore,settingsService);
	}
	
	public static Validator getObjectiveDetailsValidator(User loggedIn,Objective obj,SettingsService settingsService) {
		return new ObjectiveDetailsValidator(loggedIn,obj,settingsService);
	}
	
	public static Validator getKRDetailsValidator(User loggedIn,ObjectiveKeyResult kr,SettingsService settingsService) {
		return new KRDetailsValidator(loggedIn,kr,settingsService);
	}
	
	/**
	 * The objective is passed separately from the link rather than derived from it, so the caller
	 * decides whose view permission is checked.
	 */
	public static Validator getKRLinkDetailsValidator(User loggedIn,Objective objective,ObjectiveLink krLink,SettingsService settingsService) {
		return new KRLinkDetailsValidator(loggedIn, objective, krLink, settingsService);
	}
	
	/**
	 * Arguments go to the constructor in the same order. Many of them are Strings of the same
	 * shape, so swapping two, such as teamIds and teamLevels, still compiles but validates each
	 * list against the wrong rules.
	 */
	public static Validator getObjectiveSearchValidator(String objectiveCycleIds, String owner,
			 String statuses, String dueFromDate, String dueToDate,String objectiveLevels, String teamIds, String teamLevels,SettingsService settingsService,ObjectiveCycleService objectiveCycleService,UserService userService,TeamService teamService,LabelService labelService) {
		return new ObjectiveSearchValidator(objectiveCycleIds, owner,
				 statuses, dueFromDate, dueToDate, objectiveLevels,teamIds,teamLevels,settingsService,objectiveCycleService,userService,teamService,labelService);
	}
}
