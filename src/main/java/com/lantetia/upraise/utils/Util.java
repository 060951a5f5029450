/*
 * Turns raw request strings into feedback, objective, response and activity-log search filters
 * with defaults, builds JSON from model lists, computes objective progress labels and grade
 * averages, validates grading settings, and converts HR user sheets between .xls and JSON. Every
 * method is static and no state is kept between calls. Wider buildFilter overloads call a narrower
 * one first and then set extra fields on the filter it returns. The two 360 helpers work as a
 * pair: one gathers every username from distribution users, and the other attaches details from a
 * map keyed by those names. HrmsJsonToExcel writes two header rows, and HrmsExcelToJson skips two
 * rows before reading data.
 */
package com.lantetia.upraise.utils;

import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.vos.ActivityLogSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.util.system.VersionNumber;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Has no fields; every member is static and keeps nothing between calls, and each JSON helper
 * creates its own ObjectMapper per call.
 */
public class Util
{
	/**
	 * Returns an empty string for a null or empty list. Otherwise it appends each element in
	 * order, with the separator after every element but the last, so ["a","b","c"] with "-" gives
	 * "a-b-c"; a null element is appended as the text null.
	 */
	public static String joinList( List<String> lst, String separator )
	{
		StringBuilder asStr = new StringBuilder();
		if( lst != null && lst.size() > 0 )
		{
			int i = 0;
			int size = lst.size();
			for( String elm: lst )
			{
				asStr.append(elm);
				// The post-increment compares the old index, so the separator is left out only
				// after the element at index size-1.
				if( i++ < (size-1) )
				{
					asStr.append( separator );
				}
			}
		}
		
		return asStr.toString();
	}
	
	/**
	 * StringUtils.split treats each character of the separator as a delimiter and drops empty
	 * tokens, so " 1,,2 " with "," yields " 1" and "2 ", which toIntArray trims to [1, 2]. A null
	 * input splits to null and an empty string to an empty array; both end as null.
	 */
	public static int[] splitToInt( String toSplit, String separator )
	{
		String[] strArr = StringUtils.split( toSplit, separator );
		return toIntArray( strArr );
	}
	
	/**
	 * Returns null for a null or empty array. The result is allocated before parsing, so when a
	 * token fails (non-numeric, null or outside int range) the exception is swallowed and the
	 * partly filled array comes back: ["1","x","3"] gives [1, 0, 0].
	 */
	public static int[] toIntArray( String[] strArr )
	{
		int[] results = null;
		try
		{
			if( strArr != null && strArr.length > 0 )
			{
				results = new int[ strArr.length ];
				for( int i = 0; i < strArr.length; i++ )
				{
					// trim() lets tokens carry spaces around the number, which parseInt alone
					// would reject.
					results[i] = Integer.parseInt( strArr[i].trim() );
				}
			}
		}
		catch(Exception e)
		{
		}
		return results;
	}
	
	/**
	 * Same splitting rules as splitToInt, with each token parsed as a long by toLongArray.
	 */
	public static long[] splitToLong( String toSplit, String separator )
	{
		String[] strArr = StringUtils.split( toSplit, separator );
		return toLongArray( strArr );
	}
	
	/**
	 * Follows toIntArray: null for null or empty input, and a partly filled array when a token
	 * fails, so ["7", "", "9"] gives [7, 0, 0] because the empty token cannot be parsed.
	 */
	public static long[] toLongArray( String[] strArr )
	{
		long[] results = null;
		try
		{
			if( strArr != null && strArr.length > 0 )
			{
				results = new long[ strArr.length ];
				for( int i = 0; i < strArr.length; i++ )
				{
					results[i] = Long.parseLong( strArr[i].trim() );
				}
			}
		}
		catch(Exception e)
		{
		}
		return results;
	}
	
	/**
	 * True for null, for empty text and for text made only of characters up to U+0020, which
	 * trim() strips; a string of spaces and tabs counts as blank.
	 */
	public static boolean isBlankOrNull( String s )
	{
		return s == null || s.trim().equals("");
	}

    /**
     * Builds a Jackson array holding each non-null user's toJsonObject() result in list order.
     * Null users are skipped, but a null list throws NullPointerException from the for-each loop.
     */
    public static ArrayNode getUsersJson( List<User> users )
    {
        // The mapper only supplies a node factory here; nothing is serialized.
        ObjectMapper mapper = new ObjectMapper();
        JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
        ArrayNode jusers = jsonNodeFactory.arrayNode();

        for( User user: users )
        {
            if( user != null )
            {
                jusers.add( user.toJsonObject() );
            }
        }
        return jusers;
    }

    /**
     * Same shape as getUsersJson but with no null check, so a null objective in the list throws
     * NullPointerException; order follows the list.
     */
    public static ArrayNode getObjectivesJson( List<Objective> objectives )
    {
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
		ArrayNode jobjectives = jsonNodeFactory.arrayNode();

		for( Objective obj: objectives )
		{
			jobjectives.add( obj.toJsonObject() );
		}
		return jobjectives;
    }

	/**
	 * Collects each form's toJson() into an array in list order; like getObjectivesJson it does
	 * not skip null entries.
	 */
	public static ArrayNode getFormsJson( List<Form> forms )
	{
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
		ArrayNode jforms = jsonNodeFactory.arrayNode();

		for( Form obj: forms )
		{
			jforms.add( obj.toJson() );
		}
		return jforms;
	}

    /**
     * Serializes the whole team list into one JSON string by Jackson's bean rules. On IOException
     * the stack trace is printed and null is returned, so callers have to handle a null result.
     */
    public static String getTeamsJson( List<Team> teams )
    {
        ObjectMapper mapper = new ObjectMapper();
        String teamString = null;
        try
        {
            teamString = mapper.writeValueAsString( teams );
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        return teamString;
    }
    

	/**
	 * Turns raw request parameters into a FeedbackSearchFilter. Blank or unparseable values fall
	 * back to defaults: searchBy feedbacks-received, page 1, page size
	 * DEFAULT_FEEDBACK_FILTER_PAGE_SIZE, sort CREATED DESC. It then discards the user lists that
	 * do not apply to the chosen view and parses the date range.
	 */
	public static FeedbackSearchFilter buildFilter( String filterSearchBy, String pageStr, String pageSizeStr, 
			String sortBy, String sortOrder, String receiverCsv, String creatorCsv, 
			String sharedWithCsv, String[] selTags, String resourceIdCsv, String fromDateStr, String toDateStr )
	{
		String searchBy;
		if( StringUtils.isBlank( filterSearchBy ) )
		{
			searchBy = "feedbacks-received";
		}
		else
		{
			searchBy = filterSearchBy;
		}
		
		int page = 1;
		if( !StringUtils.isBlank( pageStr ) )
		{
			// A non-numeric page keeps the default 1; zero and negative numbers are accepted as
			// given.
			try
			{
				page = Integer.parseInt( pageStr );
			}catch( NumberFormatException e ) {}
		}
		
		int pageSize = Constants.DEFAULT_FEEDBACK_FILTER_PAGE_SIZE;
		if( !StringUtils.isBlank( pageSizeStr ) )
		{
			try
			{
				pageSize = Integer.parseInt( pageSizeStr );
			}catch( NumberFormatException e ) {}
		}
		
		if( StringUtils.isBlank( sortBy ) )
		{
			sortBy = "CREATED";
		}
		if( StringUtils.isBlank( sortOrder ) )
		{
			sortOrder = "DESC";
		}
		
		
		// In the received view the receiver list is discarded, so searchBy feedbacks-received with
		// receiverCsv "u1,u2" still passes null to the filter.
		if( searchBy.equals( "feedbacks-received" ) )
		{
			receiverCsv = null;
		}
		// Given and not-shared views discard the creator list.
		if( searchBy.equals( "feedbacks-given" ) || searchBy.equals( "feedbacks-not-shared" ) )
		{
			creatorCsv = null;
		}
		// Shared-with-all, requests and not-shared views discard the shared-with list, so the
		// not-shared view loses both the creator and shared-with lists.
		if( searchBy.equals( "feedbacks-shared-with-all" ) ||searchBy.equals("feedbacks-requests") || searchBy.equals("feedbacks-not-shared"))
		{
			sharedWithCsv = null;
		}
		String tagCsv = "";
		// Tags are ignored in the requests view and comma-joined otherwise; with no tags the
		// filter receives an empty string, not null.
		if( !searchBy.equals("feedbacks-requests") && selTags != null && selTags.length > 0 )
		{
			tagCsv = StringUtils.join( selTags, "," );
		}
		
		
		// The pattern is day, abbreviated month and four-digit year separated by slashes;
		// withZoneUTC makes each parsed value midnight UTC of that day rather than midnight in the
		// server zone.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MMM/yyyy");
        DateTimeFormatter formatterUtc = formatter.withZoneUTC();
        
        DateTime fromDate = null;
        DateTime toDate = null;
        try
        {
            if( fromDateStr != null && fromDateStr.length() > 0 )
            {
            	fromDate = formatterUtc.parseDateTime( fromDateStr );
            }
            if( toDateStr != null && toDateStr.length() > 0 )
            {
            	toDate = formatterUtc.parseDateTime( toDateStr );
            }
        }
        catch( Throwable e )
        {
        	// Both bounds share one try block, so an unparseable to-date also discards a valid
        	// from-date and the filter gets no date range.
        	fromDate = null;
        	toDate = null;
        }
		
		return new FeedbackSearchFilter( searchBy, page, pageSize, sortBy, sortOrder, 
				creatorCsv, receiverCsv, 
				resourceIdCsv, tagCsv, sharedWithCsv, fromDate, toDate );
	}

	
	/**
	 * Returns "" for null or whitespace-only text; otherwise each newline becomes an HTML br tag
	 * so multi-line text keeps its breaks. Other characters, HTML included, pass through
	 * unchanged, and a CRLF pair keeps its carriage return before the tag.
	 */
	public static String formatFeedbackReadMode( String orig )
	{
		if( orig == null || orig.trim().isEmpty() )
			return "";
		
		return orig.replace("\n", "<br>");
	}

	/**
	 * Builds the advanced objective filter in two stages: the 18-argument overload sets paging,
	 * sorting and the basic fields, and this method then parses four more date ranges, progress
	 * bounds and user or team lists and sets them with each condition string. pageType is unboxed
	 * as an argument, so a null pageType throws NullPointerException before any parsing.
	 */
	public static ObjectiveSearchFilter buildFilter( String loggedInUser, String filterSearchBy, String pageStr, String startAtStr, String pageSizeStr,
			String sortBy, String sortOrder, String ownersCsv, String cycleIdCsv, String labelsCsv, String teamLevelsCsv, String teamIds,
			String typesCsv, String statusesCsv, String fromDateStr, String toDateStr, 
			String view, Integer pageType, String creatorsCsv, String modifiersCsv, String ownerTeamIdsCsv, String dueDateCondition,
			String fromStartDateStr, String toStartDateStr, String startDateCondition, 	String fromCreatedDateStr, String toCreatedDateStr, 
			String createdDateCondition, String fromModifiedDateStr, String toModifiedDateStr, String modifiedDateCondition, String fromPunchInDateStr, String toPunchInDateStr,
			String punchInDateCondition,	String minProgressStr, String maxProgressStr, String progressCondition, int cycleCondition, 
			String ownerCondition, String labelCondition, String statusCondition, String creatorCondition, String modifierCondition, String confidenceStatusCsv, String teamCondition )
	{
		ObjectiveSearchFilter filter = buildFilter( loggedInUser, filterSearchBy, pageStr, startAtStr, pageSizeStr,
			sortBy, sortOrder, ownersCsv, cycleIdCsv, labelsCsv, teamLevelsCsv, teamIds,
			typesCsv, statusesCsv, fromDateStr, toDateStr, 
			view, pageType.intValue() );
		
		// Same UTC day pattern as the base filter, applied to four more from/to pairs.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MMM/yyyy");
        DateTimeFormatter formatterUtc = formatter.withZoneUTC();
        
        DateTime fromStartDate = null;
        DateTime fromCreatedDate = null;
        DateTime fromModifiedDate = null;
        DateTime fromPunchInDate = null;
        DateTime toStartDate = null;
        DateTime toCreatedDate = null;
        DateTime toModifiedDate = null;
        DateTime toPunchInDate = null;
        try
        {
            // isNotBlank skips null, empty and whitespace-only strings. The basic date pair uses a
            // length check instead, so a value of spaces there reaches the parser, fails, and
            // clears that pair.
            if( StringUtils.isNotBlank(fromStartDateStr) )
            {
            	fromStartDate = formatterUtc.parseDateTime( fromStartDateStr );
            }
            if( StringUtils.isNotBlank(toStartDateStr) )
            {
            	toStartDate = formatterUtc.parseDateTime( toStartDateStr );
            }
            
            if( StringUtils.isNotBlank(fromCreatedDateStr) )
            {
            	fromCreatedDate = formatterUtc.parseDateTime( fromCreatedDateStr );
            }
            if( StringUtils.isNotBlank(toCreatedDateStr) )
            {
            	toCreatedDate = formatterUtc.parseDateTime( toCreatedDateStr );
            }

            if( StringUtils.isNotBlank(fromModifiedDateStr) )
            {
            	fromModifiedDate = formatterUtc.parseDateTime( fromModifiedDateStr );
            }
            if( StringUtils.isNotBlank(toModifiedDateStr) )
            {
            	toModifiedDate = formatterUtc.parseDateTime( toModifiedDateStr );
            }
            
            if( StringUtils.isNotBlank(fromPunchInDateStr) )
            {
            	fromPunchInDate = formatterUtc.parseDateTime( fromPunchInDateStr );
            }
            if( StringUtils.isNotBlank(toPunchInDateStr) )
            {
            	toPunchInDate = formatterUtc.parseDateTime( toPunchInDateStr );
            }
        }
        catch( Throwable e )
        {
        	// All eight bounds share one try block, so a single unparseable date clears every
        	// range, including values already parsed before the failure.
        	fromStartDate = null;
        	toStartDate = null;
        	fromCreatedDate = null;
        	toCreatedDate = null;
        	fromModifiedDate = null;
        	toModifiedDate = null;
        	fromPunchInDate = null;
        	toPunchInDate = null;
        	
        }
        
        // Condition strings are stored as passed, with no default or check here.
        filter.setFromStartDate(fromStartDate);
        filter.setToStartDate(toStartDate);
        filter.setStartDateCondition(startDateCondition);
        filter.setFromCreatedDate(fromCreatedDate);
        filter.setToCreatedDate(toCreatedDate);
        filter.setCreatedDateCondition(createdDateCondition);
        filter.setFromModifiedDate(fromModifiedDate);
        filter.setToModifiedDate(toModifiedDate);
        filter.setModifiedDateCondition(modifiedDateCondition);
        
        filter.setTeamCondition( teamCondition ); 
        
        filter.setFromPunchInDate( fromPunchInDate );
        filter.setToPunchInDate(toPunchInDate);
        filter.setPunchInDateCondition(punchInDateCondition);
        
        // A bound is set only when NumberUtils accepts the text as a number, such as "25" or
        // "12.5"; otherwise the filter keeps whatever value it already holds.
        if( NumberUtils.isNumber(minProgressStr) )
        {
        	filter.setProgressMin( NumberUtils.toDouble(minProgressStr) );
        }
        if( NumberUtils.isNumber(maxProgressStr) )
        {
        	filter.setProgressMax( NumberUtils.toDouble(maxProgressStr) );
        }
        
        filter.setProgressCondition(progressCondition);
        
        // split drops empty tokens, so "a,,b" gives [a, b], and a null CSV gives a null array
        // rather than an empty one.
        filter.setCreators( StringUtils.split(creatorsCsv, ",") );
        filter.setModifiers( StringUtils.split(modifiersCsv, ",") );
        // Team ids here and confidence statuses below go through splitToLong and splitToInt, so an
        // empty CSV yields null and a bad token yields a partly zero-filled array.
        filter.setOwnerTeamIds( splitToLong(ownerTeamIdsCsv, ",") );
        
        filter.setOwnerCondition(ownerCondition);
        filter.setStatusCondition(statusCondition);
        filter.setLabelCondition(labelCondition);
        filter.setCycleCondition(cycleCondition);
        filter.setCreatorCondition(creatorCondition);
        filter.setModifierCondition(modifierCondition);
        filter.setDueDateCondition( dueDateCondition );
        
        filter.setConfidenceStatuses( splitToInt(confidenceStatusCsv, ",") );
        
        return filter;
	}
	
	
	/**
	 * Builds the base ObjectiveSearchFilter. Unlike the feedback filters, searchBy gets no
	 * default, and page and startAt stay null when missing or unparseable. Page size defaults to
	 * 20 and sorting to DUE_DATE DESC.
	 */
	public static ObjectiveSearchFilter buildFilter( String loggedInUser, String filterSearchBy, String pageStr, String startAtStr, String pageSizeStr,
			String sortBy, String sortOrder, String ownersCsv, String cycleIdCsv, String labelsCsv, String teamLevelsCsv, String teamIds,
			String typesCsv, String statusesCsv, String fromDateStr, String toDateStr, 
			String view, int pageType )
	{
		String searchBy = filterSearchBy;
		
		Integer page = null;
		if( !StringUtils.isBlank( pageStr ) )
		{
			try
			{
				// Integer.valueOf keeps page nullable, so "abc" leaves it null instead of falling
				// back to 1.
				page = Integer.valueOf( pageStr );
			}catch( NumberFormatException e ) {}
		}
		
		
        Integer startAt = null;
        if( !StringUtils.isBlank( startAtStr ) )
        {
            try
            {
            	startAt = Integer.valueOf( startAtStr );
            }catch( NumberFormatException e ) {}
        }
		
		// The default size is the literal 20 here, not a Constants value as in the feedback
		// filter.
		Integer pageSize = 20;
		if( StringUtils.isNotBlank( pageSizeStr ) )
		{
			try
			{
				pageSize = Integer.valueOf( pageSizeStr );
			}catch( NumberFormatException e ) {}
		}
		
		if( StringUtils.isBlank( sortBy ) )
		{
			sortBy = "DUE_DATE";
		}
		if( StringUtils.isBlank( sortOrder ) )
		{
			sortOrder = "DESC";
		}
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MMM/yyyy");
        DateTimeFormatter formatterUtc = formatter.withZoneUTC();
        
        DateTime fromDate = null;
        DateTime toDate = null;
        try
        {
            if( fromDateStr != null && fromDateStr.length() > 0 )
            {
            	fromDate = formatterUtc.parseDateTime( fromDateStr );
            }
            if( toDateStr != null && toDateStr.length() > 0 )
            {
            	toDate = formatterUtc.parseDateTime( toDateStr );
            }
        }
        catch( Throwable e )
        {
        	// A failure in either date clears both, as in the feedback filter.
        	fromDate = null;
        	toDate = null;
        }
		
		// Owners, labels, team levels, team ids, statuses, cycle ids and types are passed on as
		// unsplit CSV strings.
		return new ObjectiveSearchFilter( loggedInUser, searchBy, page, startAt, pageSize, sortBy, sortOrder, ownersCsv, labelsCsv, 
				teamLevelsCsv, teamIds, fromDate, toDate, statusesCsv, 
				cycleIdCsv, typesCsv, view, pageType );
	}

	/**
	 * Parses paging and the form and distribution ids, using 1 for a missing or bad page and 0 for
	 * a missing or non-numeric id. The sortBy and sortOrder arguments are overwritten, so every
	 * response filter sorts by USER_ID ascending whatever the caller passes.
	 */
	public static ResponseFilter buildFilter( String sortBy, String sortOrder, String pageStr, String pageSizeStr,
			String formIdStr, String distributionIdStr, String owners,
			String responseBy, String assignedTo, String[] statuses, String[] designations )
	{
		int page = 1;
		if( !StringUtils.isBlank( pageStr ) )
		{
			try
			{
				page = Integer.parseInt( pageStr );
			}catch( NumberFormatException e ) {}
		}
		
		long formId = 0;
		if( !StringUtils.isBlank( formIdStr ) )
		{
			try
			{
				formId = Long.parseLong( formIdStr );
			}catch( NumberFormatException e ) {}
		}

		long distributionId = 0;
		if( !StringUtils.isBlank( distributionIdStr ) )
		{
			try
			{
				distributionId = Long.parseLong( distributionIdStr );
			}catch( NumberFormatException e ) {}
		}
		
		// Page size falls back to DEFAULT_REPONSE_PAGE_SIZE when blank or non-numeric.
		int pageSize = Constants.DEFAULT_REPONSE_PAGE_SIZE;
		if( !StringUtils.isBlank( pageSizeStr ) )
		{
			try
			{
				pageSize = Integer.parseInt( pageSizeStr );
			}catch( NumberFormatException e ) {}
		}
		
		sortBy = "USER_ID";
		sortOrder = "ASC";
		
		// owners, responseBy and assignedTo arrive as single strings and go through
		// StringUtils.join; a null or empty value becomes an empty string, not null.
		String ownersCsv = "";
		if( owners != null && owners.length() > 0 )
		{		
			ownersCsv = StringUtils.join(owners, ",");
		}
		String responseByCsv = "";
		if( responseBy != null && responseBy.length() > 0 )
		{		
			responseByCsv = StringUtils.join(responseBy, ",");
		}
		String assignedToCsv = "";
		if( assignedTo != null && assignedTo.length() > 0 )
		{		
			assignedToCsv = StringUtils.join(assignedTo, ",");
		}
		String statusesCsv = "";
		// Status and designation arrays are comma-joined, so ["1","3"] gives "1,3", while a null
		// or empty array gives "".
		if( statuses != null && statuses.length > 0 )
		{
			statusesCsv = StringUtils.join( statuses, "," );
		}
		String designationCsv = "";
		if( designations != null && designations.length > 0 )
		{
			designationCsv = StringUtils.join( designations, "," );
		}
		
		return new ResponseFilter( sortBy, sortOrder, page, pageSize, formId, distributionId, ownersCsv,
				responseByCsv, assignedToCsv, statusesCsv, designationCsv );
	}

	/**
	 * Builds an ActivityLogSearchFilter with the same parsing as the feedback filter but no user
	 * or tag fields: blank searchBy becomes feedbacks-received, page 1, page size 10, sort CREATED
	 * DESC, and the date range is dropped as a whole if either end fails to parse.
	 */
	public static ActivityLogSearchFilter buildFilter( String filterSearchBy,
			String pageStr, String pageSizeStr, String sortBy,
			String sortOrder, String fromDateStr, String toDateStr )
	{
		String searchBy;
		if( StringUtils.isBlank( filterSearchBy ) )
		{
			searchBy = "feedbacks-received";
		}
		else
		{
			searchBy = filterSearchBy;
		}
		
		int page = 1;
		if( !StringUtils.isBlank( pageStr ) )
		{
			try
			{
				page = Integer.parseInt( pageStr );
			}catch( NumberFormatException e ) {}
		}
		
		// The default size here is the literal 10, not a Constants value.
		int pageSize = 10;
		if( !StringUtils.isBlank( pageSizeStr ) )
		{
			try
			{
				pageSize = Integer.parseInt( pageSizeStr );
			}catch( NumberFormatException e ) {}
		}
		
		if( StringUtils.isBlank( sortBy ) )
		{
			sortBy = "CREATED";
		}
		if( StringUtils.isBlank( sortOrder ) )
		{
			sortOrder = "DESC";
		}
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MMM/yyyy");
        DateTimeFormatter formatterUtc = formatter.withZoneUTC();
        
        DateTime fromDate = null;
        DateTime toDate = null;
        try
        {
            if( fromDateStr != null && fromDateStr.length() > 0 )
            {
            	fromDate = formatterUtc.parseDateTime( fromDateStr );
            }
            if( toDateStr != null && toDateStr.length() > 0 )
            {
            	toDate = formatterUtc.parseDateTime( toDateStr );
            }
        }
        catch( Throwable e )
        {
        	fromDate = null;
        	toDate = null;
        }
		
		return new ActivityLogSearchFilter( searchBy, page, pageSize, sortBy, sortOrder, fromDate, toDate );
	}
	
	/**
	 * Treats companyObjCanBeEditedByVal as a bit mask indexed by userType, and access needs bit
	 * number userType to be set. For userType 2 the mask is 2^2 = 4, so a value of 6 (binary 110)
	 * allows editing and 3 (binary 011) does not.
	 */
	public static boolean checkEditCompanyObjAccess(int userType,int companyObjCanBeEditedByVal)
	{
		// The int cast of Math.pow(2, n) equals 1 << n for n from 0 to 30.
		if((companyObjCanBeEditedByVal & (int)Math.pow( 2,userType )) > 0)
		{

			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Same bit-mask test applied to the add permission value: userType 0 checks bit value 1,
	 * userType 1 checks 2, userType 3 checks 8, and so on.
	 */
	public static boolean checkAddCompanyObjAccess(int userType,int companyObjCanBeAddedByVal)
	{
		if((companyObjCanBeAddedByVal & (int)Math.pow( 2,userType )) > 0)
		{
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Captures the full printStackTrace output, including any Caused by sections, as a String; a
	 * null throwable throws NullPointerException.
	 */
	public static String getStackTraceString( Throwable e )
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace( new PrintWriter( sw ) );
		return sw.toString();
	}
	
	/**
	 * Builds the feedback filter through the 13-argument overload, then adds an optional
	 * modified-date range parsed with the same UTC day pattern. A bad modified date clears only
	 * the modified range, and the created range set by the delegate is kept.
	 */
	public static FeedbackSearchFilter buildFilter( String filterSearchBy, String pageStr, String pageSizeStr, 
			String sortBy, String sortOrder, String receiverCsv, String creatorCsv, 
			String sharedWithCsv, String[] selTags, String resourceIdCsv, String fromDateStr, String toDateStr, 
			String fromModifiedDateStr, String toModifiedDateStr, String[] reqTypes )
	{
		
		FeedbackSearchFilter filter = buildFilter(filterSearchBy, pageStr, pageSizeStr, 
				sortBy, sortOrder, receiverCsv, creatorCsv, 
				sharedWithCsv, selTags, resourceIdCsv, fromDateStr, toDateStr, reqTypes );
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MMM/yyyy");
        DateTimeFormatter formatterUtc = formatter.withZoneUTC();
        
        DateTime fromModifiedDate = null;
        DateTime toModifiedDate = null;
        try
        {
            if( fromModifiedDateStr != null && fromModifiedDateStr.length() > 0 )
            {
            	fromModifiedDate = formatterUtc.parseDateTime( fromModifiedDateStr );
            }
            if( toModifiedDateStr != null && toModifiedDateStr.length() > 0 )
            {
            	toModifiedDate = formatterUtc.parseDateTime( toModifiedDateStr );
            }
        }
        catch( Throwable e )
        {
        	fromModifiedDate = null;
        	toModifiedDate = null;
        }
		
        filter.setFromModifiedDate(fromModifiedDate);
        filter.setToModifiedDate(toModifiedDate);
        
        return filter;
	}
	
	/**
	 * Applies the same defaults, view-based clearing of the receiver, creator and shared-with
	 * lists, tag handling and date parsing as the 12-argument overload. It also passes request
	 * types to the filter as one comma-joined string.
	 */
	public static FeedbackSearchFilter buildFilter( String filterSearchBy, String pageStr, String pageSizeStr, 
			String sortBy, String sortOrder, String receiverCsv, String creatorCsv, 
			String sharedWithCsv, String[] selTags, String resourceIdCsv, String fromDateStr, String toDateStr, 
			String[] reqTypes )
	{
		String searchBy;
		if( StringUtils.isBlank( filterSearchBy ) )
		{
			searchBy = "feedbacks-received";
		}
		else
		{
			searchBy = filterSearchBy;
		}
		
		int page = 1;
		if( !StringUtils.isBlank( pageStr ) )
		{
			try
			{
				page = Integer.parseInt( pageStr );
			}catch( NumberFormatException e ) {}
		}
		
		int pageSize = Constants.DEFAULT_FEEDBACK_FILTER_PAGE_SIZE;
		if( !StringUtils.isBlank( pageSizeStr ) )
		{
			try
			{
				pageSize = Integer.parseInt( pageSizeStr );
			}catch( NumberFormatException e ) {}
		}
		
		if( StringUtils.isBlank( sortBy ) )
		{
			sortBy = "CREATED";
		}
		if( StringUtils.isBlank( sortOrder ) )
		{
			sortOrder = "DESC";
		}
		
		
		if( searchBy.equals( "feedbacks-received" ) )
		{
			receiverCsv = null;
		}
		if( searchBy.equals( "feedbacks-given" ) || searchBy.equals( "feedbacks-not-shared" ) )
		{
			creatorCsv = null;
		}
		if( searchBy.equals( "feedbacks-shared-with-all" ) ||searchBy.equals("feedbacks-requests") || searchBy.equals("feedbacks-not-shared"))
		{
			sharedWithCsv = null;
		}
		String tagCsv = "";
		if( !searchBy.equals("feedbacks-requests") && selTags != null && selTags.length > 0 )
		{
			tagCsv = StringUtils.join( selTags, "," );
		}
		
		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MMM/yyyy");
        DateTimeFormatter formatterUtc = formatter.withZoneUTC();
        
        DateTime fromDate = null;
        DateTime toDate = null;
        try
        {
            if( fromDateStr != null && fromDateStr.length() > 0 )
            {
            	fromDate = formatterUtc.parseDateTime( fromDateStr );
            }
            if( toDateStr != null && toDateStr.length() > 0 )
            {
            	toDate = formatterUtc.parseDateTime( toDateStr );
            }
        }
        catch( Throwable e )
        {
        	fromDate = null;
        	toDate = null;
        }
        
        // Request types are joined in every view, unlike tags, which the requests view drops; with
        // none the filter receives an empty string.
        String reqTypesCsv = "";
		if( reqTypes != null && reqTypes.length > 0 )
		{
			reqTypesCsv = StringUtils.join( reqTypes, "," );
		}
		
		return new FeedbackSearchFilter( searchBy, page, pageSize, sortBy, sortOrder, 
				creatorCsv, receiverCsv, 
				resourceIdCsv, tagCsv, sharedWithCsv, fromDate, toDate, reqTypesCsv );
	}
	
    /**
     * Adds the usernames of each user, reviewer, HR and assigned-to person on the distribution
     * users to the caller's set and returns that same set, so a name used in several roles is
     * stored once. setCollectedUserDetails360 expects a map keyed by these same usernames.
     */
    public static Set<String> collectAllRelatedUsernames360( List<DistributionUser> distriUsers, Set<String> usersSet )
    {
        for( DistributionUser dUser: distriUsers )
        {
        	// Each role is optional; absent ones are skipped rather than adding anything.
        	if( dUser.getUser() != null )
        		usersSet.add( dUser.getUser().getUsername() );
        	if( dUser.getReviewer() != null )
        		usersSet.add( dUser.getReviewer().getUsername() );
        	if( dUser.getHr() != null )
        		usersSet.add( dUser.getHr().getUsername() );
        	if( dUser.getAssignedTo() != null )
        		usersSet.add( dUser.getAssignedTo().getUsername() );
        }
        return usersSet;
    }
    
    /**
     * For each distribution user, looks up every present role by username and stores the result
     * twice: in the DistributionUser's field for that role and on the role's own User object. A
     * username missing from the map stores null in both places. Entries are changed in place and
     * nothing is returned.
     */
    public static void setCollectedUserDetails360( List<DistributionUser> distriUsers, Map<String, UserDetails> userDetails )
    {
        for( DistributionUser dUser: distriUsers )
        {
        	if( dUser.getUser() != null )
        	{
        		dUser.setUserDetails( userDetails.get( dUser.getUser().getUsername() ) );
        		dUser.getUser().setUserDetails( userDetails.get( dUser.getUser().getUsername() ) );
        	}
        	if( dUser.getReviewer() != null )
        	{
        		dUser.setReviewerDetails( userDetails.get( dUser.getReviewer().getUsername() ) );
                dUser.getReviewer().setUserDetails( userDetails.get( dUser.getReviewer().getUsername() ) );
        	}
        	if( dUser.getHr() != null )
        	{
        		dUser.setHrDetails( userDetails.get( dUser.getHr().getUsername() ) );
                dUser.getHr().setUserDetails( userDetails.get( dUser.getHr().getUsername() ) );
        	}
        	if( dUser.getAssignedTo() != null )
        	{
        		dUser.setAssignedToDetails( userDetails.get( dUser.getAssignedTo().getUsername() ) );
                dUser.getAssignedTo().setUserDetails( userDetails.get( dUser.getAssignedTo().getUsername() ) );
        	}
        }
    }
    
    /**
     * Extracts each [~name] mention in order, keeping duplicates, so "hi [~ann] and [~bo] [~ann]"
     * gives [ann, bo, ann]. Null text gives an empty list.
     */
    public static List<String> getTaggedUsersInMessage( String messageText )
    {
		List<String> pattern = new ArrayList<String>();
		List<String> userKeys = new ArrayList<String>();
		
		messageText = messageText != null ? messageText : "";
		
		// The lazy group stops at the first closing bracket, so "[~a[~b]" yields "a[~b" and "[~]"
		// yields an empty string.
		Matcher m = Pattern.compile("\\[~(.*?)\\]").matcher(messageText);
		while( m.find() )
		{
			pattern.add(m.group(1));
		}
		
		// Copies the matches into a second list unchanged, so the result holds the same entries as
		// the match list.
		for( int i = 0; i < pattern.size(); i++ )
		{
			String userKey = pattern.get(i);
			userKeys.add( userKey );
		}
		return userKeys;
    }

    
    /**
     * Joins the String.valueOf form of each element with commas and no spaces, so [1, "a", null]
     * gives "1,a,null"; a null or empty array gives "".
     */
    public static String arrayToCsv( Object[] array )
    {
    	if( array == null || array.length == 0 )
    		return "";
    	
    	StringBuffer sb = new StringBuffer();
    	for( int i = 0; i < array.length; i++ )
    	{
    		sb.append( array[i] );
    		
    		if( i < array.length - 1 )
    		{
    			sb.append(",");
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * For objectives whose status is ready or in progress, compares actual progress with a
     * straight-line expectation from start date to due date, counting both ends as days. With
     * start and due 19 days apart the period is 20; on day 9 after the start durationTillDate is
     * 10, so the expectation is 50%. Progress of 47.5 or more is on_track, below 37.5 is at_risk,
     * and anything in between is lagging. Every other status gives not_applicable.
     */
    public static String getProgressTrackingLabel( Objective obj )
    {
    	if( obj.getStatus() == Constants.OBJECTIVE_STATUS_READY || obj.getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS )
    	{
    		 // get start date of this objective
    		 Date start = obj.getStartDate();
    	     // LocalDate drops the time of day in the default zone, so counts are whole calendar
    	     // days; a due date on the start day gives period 1.
    	     Integer period = Days.daysBetween(new LocalDate(start), new LocalDate(obj.getDueDate())).getDays() + 1;
    	     // get duration between to start date and current date.
    	     Integer durationTillDate = Days.daysBetween(new LocalDate(start), new LocalDate(new Date())).getDays() + 1;
    	     // Get estimated progress percent of the current date.
    	     Double expectedProgress = ((durationTillDate*100.0)/period);
    	     
    	     // Before the start date durationTillDate is zero or negative, so the expectation is
    	     // at most 0 and any non-negative progress is on_track; after the due date the
    	     // expectation rises above 100%.
    	     if( obj.getProgressPercent() >= (expectedProgress * 0.95) )
    	     {
    	    	 // on-track;
    	    	 return "on_track";
    	     }
    	     else if( obj.getProgressPercent() < (expectedProgress * 0.75) )
    	     {
    	    	 // at-risk
    	    	 return "at_risk";
    	     }
    	     else
    	     {
    	    	 // not at risk, but lagging
    	    	 return "lagging";
    	     }
    	}
    	return "not_applicable";
    }
    
    /**
     * Same calculation and the same 95% and 75% thresholds as getProgressTrackingLabel, but it
     * returns the OBJ_PROGRESS_* int constants instead of label strings.
     */
    public static int getProgressTrackingLabelOld( Objective obj )
    {
    	if( obj.getStatus() == Constants.OBJECTIVE_STATUS_READY || obj.getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS )
    	{
    		 // get start date of this objective
    		 Date start = obj.getStartDate();
    	     Integer period = Days.daysBetween(new LocalDate(start), new LocalDate(obj.getDueDate())).getDays() + 1;
    	     // get duration between to start date and current date.
    	     Integer durationTillDate = Days.daysBetween(new LocalDate(start), new LocalDate(new Date())).getDays() + 1;
    	     // Get estimated progress percent of the current date.
    	     Double expectedProgress = ((durationTillDate*100.0)/period);
    	     
    	     if( obj.getProgressPercent() >= (expectedProgress * 0.95) )
    	     {
    	    	 // on-track;
    	    	 return Constants.OBJ_PROGRESS_ON_TRACK;
    	     }
    	     else if( obj.getProgressPercent() < (expectedProgress * 0.75) )
    	     {
    	    	 // at-risk
    	    	 return Constants.OBJ_PROGRESS_AT_RISK;
    	     }
    	     else
    	     {
    	    	 // not at risk, but lagging
    	    	 return Constants.OBJ_PROGRESS_LAGGING;
    	     }
    	}
    	return Constants.OBJ_PROGRESS_NOT_APPLICABLE;
    }
    
    /**
     * Returns the key result's progress as a percentage string: (current − original) / (target −
     * original) × 100. Original 20, target 100 and current 60 give 40 / 80 × 100 = 50, printed as
     * "50.0". When target equals original the result is "100.0". Values are not clamped, so
     * current past the target exceeds 100 and current below the original is negative.
     */
    public static String countOkrProgress( ObjectiveKeyResult okr )
    {
        double per;
        // equals compares the two values as objects, so an empty range takes the 100 branch
        // instead of dividing by zero.
        if( !okr.getTargetValue().equals( okr.getOriginalValue() ) )
        {
            per = (okr.getCurrentValue() - okr.getOriginalValue()) / 
                    (okr.getTargetValue() - okr.getOriginalValue() ) * 100 ;
        }
        else
        {
            per = 100;
        }

        // HALF_UP to two places and then doubleValue drops trailing zeros, so 33.3333 prints as
        // "33.33" and 50 as "50.0".
        BigDecimal bd = new BigDecimal(per).setScale(2, RoundingMode.HALF_UP);
        return String.valueOf(bd.doubleValue());
    }
    
    /**
     * Returns the stored progress of issue and JQL links rounded to two places; every other link
     * type gives "0.0".
     */
    public static String countIssueLinkProgress( ObjectiveLink link )
    {
        double per = 0;
        // equals is called on the link's own type, so a null link type throws
        // NullPointerException.
        if( link.getLinkType().equals( Constants.OKR_LINK_TYPE_OBJ_ISSUE ) || link.getLinkType().equals( Constants.OKR_LINK_TYPE_OBJ_JQL ) )
        {
            per = link.getProgress();
        }

        BigDecimal bd = new BigDecimal(per).setScale(2, RoundingMode.HALF_UP);
        return String.valueOf(bd.doubleValue());
    }
    
    /**
     * Averages the grades the given user gave to an objective's key results and issue links.
     * Key-result grades match on id and type; link grades match on link id with okr type 3 or 6.
     * Matching grades of 3 and 4 give a total of 7 over a count of 2, so 3.5 after rounding to two
     * places. With no key results and no links, the user's grade with a null okr id is returned
     * directly. No grades or no match gives 0.0.
     */
    public static double getAverageObjectiveGrade( String userKey, List<ObjectiveKeyResult> objectiveKeyResults,List<ObjectiveLink> objectiveIssueLinks, List<ObjectiveGrade> objectiveGrades )
    {
        if( objectiveGrades != null && objectiveGrades.size() > 0 )
        {
        	if(((objectiveKeyResults != null && objectiveKeyResults.size() > 0)) || ((objectiveIssueLinks != null && objectiveIssueLinks.size() > 0)))
        	{
	            int total = 0;
	            int count = 0;
	            if(objectiveKeyResults != null && objectiveKeyResults.size() > 0)
	            {
		            for( ObjectiveKeyResult okr: objectiveKeyResults )
		            {
		                for( ObjectiveGrade grade: objectiveGrades )
		                {
		                    // A compared grade with a null creator throws NullPointerException
		                    // here, while a null userKey simply matches nothing.
		                    if( okr.getID().equals( grade.getOkrId() ) && okr.getType().equals( grade.getOkrType() ) && grade.getCreator().equals(userKey))
		                    {
		                        total += grade.getGrade();
		                        count++;
		                    }
		                }
		            }
	            }
	            if(objectiveIssueLinks != null && objectiveIssueLinks.size() > 0)
	            {
		            for( ObjectiveLink link: objectiveIssueLinks )
		            {
		                for( ObjectiveGrade grade: objectiveGrades )
		                {
		                    if( link.getId().equals( grade.getOkrId() ) && ( 3 == grade.getOkrType() || 6 == grade.getOkrType() ) && grade.getCreator().equals(userKey) )
		                    {
		                        total += grade.getGrade();
		                        count++;
		                    }
		                }
		            }
	            }
	            // When none of the user's grades match, count stays 0 and the method falls through
	            // to 0.0 instead of dividing.
	            if( count > 0 )
	            {
	                return round( (double) total / count, 2 );
	            }
        	}
        	else
        	{
        		// Without key results or links, the first grade with a null okr id created by the
        		// user is returned as is, without rounding.
        		for( ObjectiveGrade grade: objectiveGrades )
                {
                    if( grade.getOkrId() == null && grade.getCreator().equals(userKey))
                    {
                        return grade.getGrade();
                    }
                }
        	}
        }
        return 0.00;
    }

    /**
     * Formats with exactly two decimals and a dot separator whatever the server locale: 3.14159
     * gives "3.14", 0.5 gives "0.50", and 1234.5 gives "1234.50" with no grouping. DecimalFormat
     * rounds half-even by default, so 0.125 gives "0.12". A null number makes format throw.
     */
    public static String formatNumberTo( Double number )
    {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        DecimalFormat format = (DecimalFormat)nf;
        format.applyPattern("0.00");
        return format.format( number );
    }
    
    /**
     * Returns the whole days from toDate to now, truncated toward zero: 36 hours ago gives 1, 36
     * hours ahead gives −1, and null gives 0. The UTC calendar does not change the result, since
     * getTime() is the same epoch instant in any zone.
     */
    public static long getNoOfDaysFromToday( Date toDate )
	{
    	if( toDate == null )
    		return 0;
		
	    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long diff = cal.getTime().getTime() - toDate.getTime();
		return TimeUnit.DAYS.convert( diff, TimeUnit.MILLISECONDS);
	}
    
	/**
	 * Reads the first sheet of an uploaded .xls into JSON of the form columnCount plus
	 * result.users. The header row's cell count must be 9, 11, 13 and so on, that is seven fixed
	 * columns plus an id and name pair per team; otherwise result stays empty. Returns null when
	 * reading fails anywhere, for example on input that is not .xls or on a sheet with no rows.
	 */
	public static JSONObject HrmsExcelToJson( InputStream ip )
	{
		HSSFWorkbook workbook = null;
		try
		{
			// HSSFWorkbook reads only the binary .xls format, not .xlsx.
			workbook = new HSSFWorkbook( ip );
			HSSFSheet sheet = workbook.getSheetAt(0);
			int firstRowNum = sheet.getFirstRowNum();
			int lastRowNum = sheet.getLastRowNum();
			// The count comes from the physical cells of the first row, so blank header cells
			// lower it.
			int columnCount = sheet.getRow( firstRowNum ).getPhysicalNumberOfCells();
			
			
			/* Validating the excel starts */
			JSONObject json = new JSONObject();
			// columnCount is stored as text and is reported whether or not the layout is valid.
			json.put("columnCount", String.valueOf( columnCount ) );
			JSONObject result = new JSONObject();
			// (columnCount − 9) % 2 == 0 requires whole team pairs: 9 and 11 pass, 10 fails.
			if( columnCount >= 9 && ( columnCount - 9 ) % 2 == 0 )
			{
				JSONArray users = new JSONArray();
				// Starts two rows below the first row, skipping the two header rows that
				// HrmsJsonToExcel writes; missing rows are skipped.
				for( int index = firstRowNum + 2 ; index <= lastRowNum; index++ )
				{
					try 
					{
						JSONObject user = new JSONObject();
						JSONObject designation = new JSONObject();
						JSONObject manager = new JSONObject();
						JSONArray teams = new JSONArray();
						HSSFRow row = sheet.getRow( index );
						if( row == null )
							continue;
						// cellIterator yields only defined cells, so a blank column simply leaves
						// its key out of the JSON.
						Iterator< Cell > itr = row.cellIterator();
						// teamId carries an id cell's value to the following name cell and is not
						// reset between pairs, so a missing id cell reuses the previous team's id,
						// or "" for the first team.
						Object teamId = "";
						try 
						{
							while( itr.hasNext() )
							{
								Cell cell = itr.next();
								
								if( cell == null )
									continue;
								
								int cellNum = cell.getColumnIndex();
								switch( cellNum )
								{
									case 0:	/* Key Property for user */
										// Columns 0 to 6 are fixed: user id, Jira username,
										// designation id and name, role, manager id and manager
										// Jira username.
										user.put("id", ExportUtil.getCellValue( cell ) );
										break;
									case 1:
										user.put("jirausername", ExportUtil.getCellValue( cell ) );
										break;
									case 2: /* Key Property for designation */
										designation.put("id", ExportUtil.getCellValue( cell ) );
										break;
									case 3:
										designation.put("name", ExportUtil.getCellValue( cell ) );
										break;
									case 4:
										user.put("userrole", ExportUtil.getCellValue( cell ) );
										break;
									case 5: /* Key Property for manager */
										manager.put("id", ExportUtil.getCellValue( cell ) );
										break;
									case 6:
										manager.put("jirausername", ExportUtil.getCellValue( cell ) );
										break;
									default:
										// From column 7 on, even offsets hold team ids and odd
										// offsets team names, so columns 7 and 8 form the first
										// team and 9 and 10 the second.
										if( ( cellNum - 7 ) % 2 == 0 ) /* Key Property for team */
										{
											teamId = ExportUtil.getCellValue( cell );
										}
										else if( ( cellNum - 8 ) % 2 == 0 )
										{
											JSONObject team = new JSONObject();
											team.put("id", teamId );
											team.put("name", ExportUtil.getCellValue( cell ) );
											teams.put( team );
										}
								}
							}
						}
						catch( JSONException e ) 
						{
							// A JSON error stops reading the row's remaining cells, but the partly
							// filled user is still added below.
							e.printStackTrace();
						}
						// designation, manager and teams are attached even when empty, so each
						// user object carries those three keys.
						user.put("designation", designation );
						user.put("manager", manager );
						user.put("teams", teams );
						users.put( user );
					}catch( JSONException e ) 
					{
						e.printStackTrace();
					}
				}
				// users is written only for a valid layout; otherwise result stays an empty
				// object.
				result.put("users", users );
			}
			json.put("result", result );
			return json;
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			// The workbook is closed on every path through the method, including after a caught
			// exception.
			if( workbook != null )
			{
				try
				{
					workbook.close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Builds a report workbook from a status JSON whose users array repeats the uploaded rows,
	 * with optional action, status, reason, extrainfo and stacktrace fields on users and action,
	 * status or reason fields on designations, managers and teams. It writes a group header row, a
	 * column header row and one data row per user, adding a column only for fields that appear on
	 * at least one user. excelFileColumnCount sets the number of team blocks. Without a users
	 * array it writes a single Fail row; an unparseable string returns the workbook with an empty
	 * sheet.
	 */
	public static Workbook HrmsJsonToExcel( String statusJson, int excelFileColumnCount )
	{
		HSSFWorkbook workbook = new HSSFWorkbook();
		try 
		{
			HSSFSheet sheet = workbook.createSheet();
			JSONObject json = new JSONObject( statusJson );
			int rowIndex = 0;
			int columnIndex = 0;
			// headerStyle is bold 12-point black text, centred, with thin borders; style is
			// bordered body text.
			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle = setBorder( headerStyle );
			Font font = workbook.createFont();
			font.setColor( HSSFColor.HSSFColorPredefined.BLACK.getIndex() );
			font.setFontHeightInPoints((short) 12);
			font.setBold( true );
			headerStyle.setFont( font );
			headerStyle.setVerticalAlignment( VerticalAlignment.BOTTOM);
			headerStyle.setAlignment( HorizontalAlignment.CENTER );
			CellStyle style = workbook.createCellStyle();
			style = setBorder( style );
			style.setVerticalAlignment( VerticalAlignment.BOTTOM );
			JSONArray users = json.has("users") ? json.getJSONArray("users") : null;
			if( users != null )
			{
				/* Writing nested headers of users, designation, manager, teams */
				String userCol = "";
				String desCol = "";
				String mangrCol = "";
				// Matches the upload layout: 11 columns give (11 − 7) / 2 = 2 team blocks, and 8
				// or fewer give 0.
				int teamCount = ( excelFileColumnCount - 7 ) / 2 > 0 ? ( excelFileColumnCount - 7 ) / 2  : 0;
				String teamCols[] = new String[ teamCount ];
				// Team header lists start as empty strings so the += below can append to them.
				for( int i = 0; i < teamCols.length; i++ )
				{
					teamCols[i] = "";
				}
				// First pass: collect which status keys appear, as comma-terminated name lists;
				// the contains checks keep each name once, so order follows first appearance. A
				// first user with only status and a second with action gives "Status,Action,".
				for( int i = 0; i < users.length(); i++ )
				{
					JSONObject user = users.getJSONObject( i ); 
					if( user.has("action") && !userCol.contains("Action") )
						userCol += "Action,";
					if( user.has("status") && !userCol.contains("Status") )
						userCol += "Status,";
					if( user.has("reason") && !userCol.contains("Reason") )
						userCol += "Reason,";
					if( user.has("extrainfo") && !userCol.contains("ExtraInfo") )
						userCol += "ExtraInfo,";
					if( user.has("stacktrace") && !userCol.contains("Stacktrace") )
						userCol += "Stacktrace,";
					JSONObject designation = user.has( "designation" ) ? user.getJSONObject("designation") : new JSONObject();
					if( designation.has("action") && !desCol.contains("Action") )
						desCol += "Action,";
					if( designation.has("status") && !desCol.contains("Status") )
						desCol += "Status,";
					if( designation.has("reason") && !desCol.contains("Reason") )
						desCol += "Reason,";
					JSONObject manager = user.has( "manager" ) ? user.getJSONObject("manager") : new JSONObject();
					if( manager.has("status") && !mangrCol.contains("Status") )
						mangrCol += "Status,";
					if( manager.has("reason") && !mangrCol.contains("Reason") )
						mangrCol += "Reason,";
					JSONArray teams = user.has("teams") ? user.getJSONArray("teams") : null;
					if( teams != null )
					{
						for( int j = 0; j < teams.length(); j++ )
						{
							// Teams beyond the block count are ignored when collecting headers.
							if( j < teamCols.length )
							{
								JSONObject team = teams.getJSONObject( j );
								if( team.has("action") && ( StringUtils.isBlank( teamCols[j] ) || !teamCols[j].contains("Action")) )
									teamCols[j] += "Action,";
								if( team.has("status")&& ( StringUtils.isBlank( teamCols[j] ) || !teamCols[j].contains("Status")) )
									teamCols[j] += "Status,";
								if( team.has("reason") && ( StringUtils.isBlank( teamCols[j] ) || !teamCols[j].contains("Reason")) )
									teamCols[j] += "Reason,";
							}
						}
					}
				}
				// chop removes the trailing comma before splitting, and an empty list becomes a
				// zero-length array.
				String[] uCols = StringUtils.isNotBlank( userCol ) ? StringUtils.chop( userCol ).split(",") : new String[0];
				String[] dCols = StringUtils.isNotBlank( desCol ) ? StringUtils.chop( desCol ).split(",") : new String[0];
				String[] mCols = StringUtils.isNotBlank( mangrCol ) ? StringUtils.chop( mangrCol ).split(",") : new String[0];
				int mergeStart = 0;
				int mergeEnd = 0;
				/* excel headers started- First line of the headers called group headers */
				Row row = sheet.createRow( rowIndex++ );
				// Group header row: each block's title sits in its first column and is merged
				// across its id and name columns plus that block's status columns.
				Cell cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("User");
				mergeStart = columnIndex - 1;
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				mergeEnd = columnIndex - 1;
				// User merges only its two columns; the user's own status columns go at the far
				// right and get no group title.
				sheet.addMergedRegion( new CellRangeAddress( row.getRowNum(), row.getRowNum(), mergeStart, mergeEnd ) );

				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("Designation");
				mergeStart = columnIndex - 1;
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				for( int c = 0; c < dCols.length; c++ )
				{
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( headerStyle );
				}
				mergeEnd = columnIndex - 1;
				sheet.addMergedRegion( new CellRangeAddress( row.getRowNum(), row.getRowNum(), mergeStart, mergeEnd ) );

				// This blank cell sits above the Role column, which belongs to no group and is not
				// merged.
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("Manager");
				mergeStart = columnIndex - 1;
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				for( int c = 0; c < mCols.length; c++ )
				{
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( headerStyle );
				}
				mergeEnd = columnIndex - 1;
				sheet.addMergedRegion( new CellRangeAddress( row.getRowNum(), row.getRowNum(), mergeStart, mergeEnd ) );

				int tempCount = 0;
				// Each team block spans id, name and the status columns collected for that team
				// position, so block widths can differ between teams.
				for( int i = 0; i < teamCount; i++ )
				{
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( headerStyle );
					cell.setCellValue("Team");
					mergeStart = columnIndex - 1;
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( headerStyle );
					if( tempCount < teamCols.length )
					{
						String[] tCols = StringUtils.isNotBlank( teamCols[ tempCount ]  ) ? StringUtils.chop( teamCols[ tempCount ] ).split(",") : new String[0];
						for( int c = 0; c < tCols.length; c++ )
						{
							cell = row.createCell( columnIndex++ );
							cell.setCellStyle( headerStyle );
						}
					}
					mergeEnd = columnIndex - 1;
					sheet.addMergedRegion( new CellRangeAddress( row.getRowNum(), row.getRowNum(), mergeStart, mergeEnd ) );
					tempCount++;
				}
				for( int c = 0; c < uCols.length; c++ )
				{
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( headerStyle );
				}
				/* Second line of the headers called Headers */
				row = sheet.createRow( rowIndex++ );
				// Column names follow the group row's order: with no extra status columns and one
				// team it reads Id, Jira Username, Id, Name, Role, Id, Jira Username, Id, Name,
				// then the user status names.
				columnIndex = 0;
				/* User headers */
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("Id");
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("Jira Username");
				/* designation headers */
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("Id");
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("Name");
				for( String dc : dCols )
				{
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( headerStyle );
					cell.setCellValue( dc );
				}
				/* Role and manager headers */
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("Role");
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("Id");
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("Jira Username");
				for( String mc : mCols )
				{
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( headerStyle );
					cell.setCellValue( mc );
				}
				/* Team headers */
				tempCount = 0;
				for( int i = 0; i < teamCount; i++ )
				{

					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( headerStyle );
					cell.setCellValue("Id");
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( headerStyle );
					cell.setCellValue("Name");
					if( tempCount < teamCols.length )
					{
						String[] tCols = StringUtils.isNotBlank( teamCols[ tempCount ]  ) ? StringUtils.chop( teamCols[ tempCount ] ).split(",") : new String[0];
						for( String tc : tCols )
						{
							cell = row.createCell( columnIndex++ );
							cell.setCellStyle( headerStyle );
							cell.setCellValue( tc );
						}
					}
					tempCount++;
				}
				/* Status Headers */
				for( String uc : uCols )
				{
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( headerStyle );
					cell.setCellValue( uc );
				}
				/* Headers Ended */
				/* Writing Data */
				for( int i = 0; i < users.length(); i++ )
				{
					// Data rows follow the header order exactly. Each status column's value is
					// looked up by its header name lowercased, so a header such as ExtraInfo must
					// lowercase to the JSON key extrainfo.
					row = sheet.createRow( rowIndex++ );
					columnIndex = 0;
					JSONObject user = users.getJSONObject( i );
					JSONObject designation = user.has( "designation" ) ? user.getJSONObject("designation") : new JSONObject();
					JSONObject manager = user.has( "manager" ) ? user.getJSONObject("manager") : new JSONObject();
					JSONArray teams = user.has("teams") ? user.getJSONArray("teams") : null;
					/* User Data */
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( style );
					// Missing keys become empty cells instead of failing the row.
					cell.setCellValue( user.has("id") ? user.getString("id") : "");
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( style );
					cell.setCellValue( user.has("jirausername") ? user.getString("jirausername") : "");
					/* Designation Data */
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( style );
					cell.setCellValue( designation.has("id") ? designation.getString("id") : "");
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( style );
					cell.setCellValue( designation.has("name") ? designation.getString("name") : "");
					for( String dc : dCols )
					{
						cell = row.createCell( columnIndex++ );
						cell.setCellStyle( style );
						cell.setCellValue( designation.has( dc.toLowerCase() ) ? designation.getString( dc.toLowerCase() ) : "" );
					}
					/* Role and manager data */
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( style );
					cell.setCellValue( user.has("userrole") ? user.getString("userrole") : "");
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( style );
					cell.setCellValue( manager.has("id") ? manager.getString("id") : "");
					cell = row.createCell( columnIndex++ );
					cell.setCellStyle( style );
					cell.setCellValue( manager.has("jirausername") ? manager.getString("jirausername") : "");
					for( String mc : mCols )
					{
						cell = row.createCell( columnIndex++ );
						cell.setCellStyle( style );
						cell.setCellValue( manager.has( mc.toLowerCase() ) ? manager.getString( mc.toLowerCase() ) : "" );
					}
					/* Team Data */
					tempCount = 0;
					for( int j = 0; j < teamCount; j++ )
					{
						String id = "";
						String name = "";
						JSONObject team = new JSONObject();
						// A user with fewer teams than blocks gets blank id and name cells, and
						// the empty team object leaves that block's status cells blank too.
						if( teams != null && tempCount < teams.length() )
						{
							team = teams.getJSONObject( tempCount );
							id = team.has("id") ? team.getString("id") : "";
							name = team.has("name") ? team.getString("name") : "";
						}
						cell = row.createCell( columnIndex++ );
						cell.setCellStyle( style );
						cell.setCellValue( id );	
						cell = row.createCell( columnIndex++ );
						cell.setCellStyle( style );
						cell.setCellValue( name );
						if( tempCount < teamCols.length )
						{
							String[] tCols = StringUtils.isNotBlank( teamCols[ tempCount ]  ) ? StringUtils.chop( teamCols[ tempCount ] ).split(",") : new String[0];
							for( String tc : tCols )
							{
								cell = row.createCell( columnIndex++ );
								cell.setCellStyle( style );
								cell.setCellValue( team.has( tc.toLowerCase() ) ? team.getString( tc.toLowerCase() ) : "" );
							}
						}
						tempCount++;
					}
					/* User status info */
					for( String uc: uCols )
					{
						cell = row.createCell( columnIndex++ );
						cell.setCellStyle( style );
						cell.setCellValue( user.has( uc.toLowerCase() ) ? user.getString( uc.toLowerCase() ) : "" );
					}
				}
			}
			else
			{
				/* When invalid status json passed */
				Row row = sheet.createRow( rowIndex++ );
				// Without a users array, a two-row Status and Reason sheet reports the failure.
				Cell cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("Status");
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( headerStyle );
				cell.setCellValue("Reason");
				row = sheet.createRow( rowIndex++ );
				columnIndex = 0;
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( style );
				cell.setCellValue("Fail");
				cell = row.createCell( columnIndex++ );
				cell.setCellStyle( style );
				cell.setCellValue("Invalid excel passed.");
			}
			/* Adjusting columns width */
			ExportUtil.setColumnAutoSize( sheet );
		} 
		catch ( JSONException e )
		{
			// A JSON error ends writing early, but the workbook built so far is still returned
			// rather than null.
			e.printStackTrace();
		}
		return workbook;
	}

	/**
	 * Adds thin black borders to all four sides of the given style and returns that same object,
	 * so assigning the result back is optional.
	 */
	private static CellStyle setBorder( CellStyle style )
	{
		style.setBorderBottom( BorderStyle.THIN);
		style.setBottomBorderColor( HSSFColor.HSSFColorPredefined.BLACK.getIndex() );
		style.setBorderTop( BorderStyle.THIN);
		style.setTopBorderColor( HSSFColor.HSSFColorPredefined.BLACK.getIndex() );
		style.setBorderLeft( BorderStyle.THIN);
		style.setLeftBorderColor( HSSFColor.HSSFColorPredefined.BLACK.getIndex() );
		style.setBorderRight( BorderStyle.THIN);
		style.setRightBorderColor( HSSFColor.HSSFColorPredefined.BLACK.getIndex() );
		return style;
	}

	/**
	 * Rounds half up to the given number of places, and negative places throw
	 * IllegalArgumentException. new BigDecimal(double) keeps the exact binary value, so
	 * round(2.675, 2) gives 2.67 because 2.675 is stored slightly below itself, while round(3.5,
	 * 0) gives 4.0.
	 */
	public static double round(double value, int places) 
	{
		if (places < 0) throw new IllegalArgumentException();

		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}
	


	/**
	 * Chooses the AUI icon class for JQL items from the running Jira version reported by
	 * BuildUtilsInfo. The comparison is strict, so a version equal to 7.9 still gets
	 * aui-iconfont-file-code.
	 */
	public static String getJqlIcon()
	{
		// Jira versions newer than 7.9 use a different icon class
		BuildUtilsInfo info = ComponentAccessor.getComponent( BuildUtilsInfo.class );
		VersionNumber current = new VersionNumber( info.getVersion() );
		VersionNumber jira7_9 = new VersionNumber( "7.9" );
		if(current.isGreaterThan( jira7_9 ))
			return "aui-iconfont-code";
		else
			return"aui-iconfont-file-code";

	}

	/* Method to validate default and customized grading settings */
	public static String getValidatedGradingSetting( int gradingType, String gradingSettings )
	{
		// NONE stores an empty JSON object whatever settings were passed.
		if( Constants.OBJECTIVE_GRADING_TYPE_NONE == gradingType )
		{
			gradingSettings = "{}";
		}
		else if( Constants.OBJECTIVE_GRADING_TYPE_SCALE == gradingType )
		{
			// SCALE keeps the caller's string as is when it has non-blank start and end labels and
			// a positive size; anything else, unparseable JSON included, becomes the ten-step Not
			// achieved to Achieved default.
			try 
			{
				JSONObject setting = new JSONObject( gradingSettings );
				if( !setting.has("start") || StringUtils.isBlank( setting.getString("start") ) || 
					!setting.has("end") || StringUtils.isBlank( setting.getString("end") ) || 
					!setting.has("size") || setting.getInt("size") <= 0 )
				{
					gradingSettings = "{\"start\":\"Not achieved\",\"end\":\"Achieved\",\"size\":10}";
				}
			}
			catch ( Exception e )
			{
				gradingSettings = "{\"start\":\"Not achieved\",\"end\":\"Achieved\",\"size\":10}";
			}
		}
		else if( Constants.OBJECTIVE_GRADING_TYPE_RADIO == gradingType )
		{
			try 
			{
				// RADIO needs a non-empty choices array, a positive size, and for every choice a
				// positive value and a non-blank name. The thrown JSONException sends any such
				// failure into the same catch as a parse error, which substitutes the three-choice
				// default.
				JSONObject setting = new JSONObject( gradingSettings );
				if( !setting.has("choices") || setting.getJSONArray("choices").length() == 0 || !setting.has("size") || setting.getInt("size") <= 0 )
				{
					throw new JSONException("Invalid Json");
				}
				JSONArray choices = setting.getJSONArray("choices");
				for( int i = 0; i < choices.length(); i++ )
				{
					JSONObject choice = choices.getJSONObject( i );
					if( !choice.has("value") || choice.getInt("value") <= 0 || !choice.has("name") || StringUtils.isBlank( choice.getString("name") )  )
					{
						throw new JSONException("Invalid Json");
					}
				}
			}
			catch ( Exception e )
			{
				gradingSettings = "{\"choices\":[{\"value\":1,\"name\":\"Not achieved\"},{\"value\":2,\"name\":\"Partially achieved\"},{\"value\":3,\"name\":\"Achieved\"}],\"size\":3}";
			}
		}
		// Any other grading type returns the input unchanged, null included.
		return gradingSettings;
	}

	/**
	 * Asks Jira's XsrfTokenGenerator for a token tied to this request, returning null if the
	 * component lookup or the generation throws, so callers have to tolerate a null token.
	 */
	public static Object getXsrfToken( HttpServletRequest request ) {
		try
		{
			XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponentOfType( XsrfTokenGenerator.class );
			return xsrfTokenGenerator.generateToken(request);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Chooses which response statuses a distribution's filter offers, keyed by each enum's status
	 * number, from the template's internal name and the workflow's name. Three appraisal
	 * workflows, the two single-reviewer templates under two workflows, and the 360 template each
	 * get a fixed set; any other pair gives an empty map. The workflow is read only after a
	 * template name matches, and not at all for the 360 template.
	 */
	public static Map<Integer, DistributionUserStatusEnum> createFilterStatus( FormTemplate template, Distribution distribution )
	{
		Map<Integer, DistributionUserStatusEnum> filterEnumMap = new HashMap<>();
		// HashMap iteration order is not the insertion order below.
		if( "raw_appraisal_template".equals(template.getInternalName()) && distribution.getWorkflow().getName().equals("performance_review_self_first")){

			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES );

		}
		else if( "raw_appraisal_template".equals(template.getInternalName()) && distribution.getWorkflow().getName().equals( "performance_review_self_manager_parallel" ))
		{

			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES );

		}
		else if( "raw_appraisal_template".equals(template.getInternalName()) && distribution.getWorkflow().getName().equals( "performance_review_one_on_one_discussions" ) )
		{

			// The one-on-one set leaves out REOPEN, which the other two appraisal workflows
			// include.
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES );

		}
		else if( ("raw_single_self_reviewer".equals( template.getInternalName()) && distribution.getWorkflow().getName().equals("assign_to_upraise_admin" ))
				|| ("raw_single_other_reviewer".equals( template.getInternalName()) && distribution.getWorkflow().getName().equals("assign_to_upraise_admin" )))
		{
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN );
		}
		else if( ("raw_single_self_reviewer".equals( template.getInternalName()) && distribution.getWorkflow().getName().equals( "assign_to_reviewer_manager" ))
				|| ("raw_single_other_reviewer".equals( template.getInternalName()) && distribution.getWorkflow().getName().equals( "assign_to_reviewer_manager" )) )
		{
			// The reviewer-manager workflow adds SUBMIT to the statuses of the admin workflow.
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN );
		}
		else if( "upraise_360_review".equals( template.getInternalName() ) )
		{
			// The 360 template matches on template name alone, whatever its workflow.
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE );
			filterEnumMap.put( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN );
		}

		return filterEnumMap;
	}


}
