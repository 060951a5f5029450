/*
 * Builds the search support for one custom field, choosing how it is rendered, parsed and queried
 * from a per-field display attribute kept in settings. The constructor only stores injected
 * services; init then creates the indexer and searcher information, reads the attribute and fills
 * the renderer, input transformer and clause handler through two separate if/else chains. These
 * four volatile fields are the state that init shares with the getters, so init must run before
 * any getter or it throws IllegalStateException. The attribute is read only inside init, so a
 * changed setting has no effect until init runs again.
 */
package com.lantetia.upraise.jira.customfields.searchers;

import com.lantetia.upraise.jira.customfields.config.LevelOptions;
import com.lantetia.upraise.jira.customfields.config.ObjectiveCycleStatusOptions;
import com.lantetia.upraise.jira.customfields.config.ObjectiveStatusOptions;
import com.lantetia.upraise.jira.customfields.searchers.indexer.ObjectiveAttributeFieldIndexer;
import com.lantetia.upraise.jira.customfields.searchers.transformer.ObjectiveAttributeSearchInputTransformer;
import com.lantetia.upraise.jira.customfields.searchers.validator.DisplayAttributeValidator;
import com.lantetia.upraise.jira.customfields.searchers.validator.NumberCustomFieldValidator;
import com.lantetia.upraise.jira.customfields.searchers.values.DisplayOptionsClauseValuesGenerator;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.NumberRangeCustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.DateRangeSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleAllTextCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldValueGeneratingClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.customfields.searchers.renderer.DateCustomFieldSearchRenderer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.searchers.transformer.NumberRangeCustomFieldSearchInputTransformer;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.RelativeDateSearcherInputTransformer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.search.searchers.util.DateSearcherConfig;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.query.ActualValueCustomFieldClauseQueryFactory;
import com.atlassian.jira.jql.query.DateClauseQueryFactory;
import com.atlassian.jira.jql.query.FreeTextClauseQueryFactory;
import com.atlassian.jira.jql.query.NumberCustomFieldClauseQueryFactory;
import com.atlassian.jira.jql.util.IndexValueConverter;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.jql.util.NumberIndexValueConverter;
import com.atlassian.jira.jql.util.SimpleIndexValueConverter;
import com.atlassian.jira.jql.validator.DateValidator;
import com.atlassian.jira.jql.validator.FreeTextFieldValidator;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.util.CalendarLanguageUtil;
import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

/**
 * Searcher for the Objective Attribute Custom Field (selective based on the display attribute selected)
 */
public class ObjectiveAttributeSearcher extends AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher
{	
    /**
     * Used three ways: by the indexer, by the attribute input transformer, and in init to read
     * which attribute this field shows.
     */
    private final SettingsService settingsService;
	private final FieldVisibilityManager fieldVisibilityManager;
	private final JqlOperandResolver jqlOperandResolver;
	private final CustomFieldInputHelper customFieldInputHelper;
	private final I18nHelper i18nHelper;
	/**
	 * One converter is shared by the indexer, the number range input transformer and the numeric
	 * clause handler, so all three parse numbers the same way.
	 */
	private final DoubleConverter doubleConverter;
	private final JqlDateSupport dateSupport;
	private final TimeZoneManager timeZoneManager;
	private final LevelOptions levelOptions;
	private final ObjectiveStatusOptions statusOptions;
	private final ObjectiveCycleStatusOptions cycleStatusOptions;
	private final JqlLocalDateSupport jqlLocalDateSupport;
	private final DateTimeFormatterFactory dateTimeFormatterFactory;
	private final VelocityRequestContextFactory velocityRequestContextFactory;
	private final ApplicationProperties applicationProperties;
	private final VelocityTemplatingEngine templatingEngine;
	private final CalendarLanguageUtil calendarUtils;
		
	/**
	 * Written only by init and read by the getters; volatile makes the references assigned in init
	 * visible to threads that later call the getters.
	 */
	private volatile CustomFieldSearcherInformation searcherInformation;
    private volatile SearchInputTransformer searchInputTransformer;
    private volatile SearchRenderer searchRenderer;
    private volatile CustomFieldSearcherClauseHandler customFieldSearcherClauseHandler;
    
    /**
     * Constructor which gives access to injected services and classes
     * @param fieldVisibilityManager the field visibility manager
     * @param jqlOperandResolver the operand resolver required for JQL
     * @param customFieldInputHelper the custom field input required
     * @param settingsService the setting service to use for getting settings
     * @param i18nHelper the translation transformer
     * @param doubleConverter the doubleconverter for number discovery
     * @param dateSupport the dat support for jql
     * @param timeZoneManager the time zone manager for browser arrangements
     * @param levelOptions used to get the Objective Levels
     * @param statusOptions used to get the Objective statuses
     * @param cycleStatusOptions used to get the cycle statuses
     * @param jqlLocalDateSupport the date support for local dates
     * @param dateTimeFormatterFactory the date time formatter factory
     * @param velocityRequestContextFactory the velocity request context factory
     * @param applicationProperties the application properties to get settings etc
     * @param templatingEngine the template engine to render
     * @param calendarUtils the calendar utilities for getting language
     */
    public ObjectiveAttributeSearcher(FieldVisibilityManager fieldVisibilityManager,
    		JqlOperandResolver jqlOperandResolver, CustomFieldInputHelper customFieldInputHelper,
    		SettingsService settingsService, I18nHelper i18nHelper,
    		DoubleConverter doubleConverter, JqlDateSupport dateSupport, TimeZoneManager timeZoneManager,
    		LevelOptions levelOptions, ObjectiveStatusOptions statusOptions, 
    		ObjectiveCycleStatusOptions cycleStatusOptions, JqlLocalDateSupport jqlLocalDateSupport,
    		DateTimeFormatterFactory dateTimeFormatterFactory, VelocityRequestContextFactory velocityRequestContextFactory,
    		ApplicationProperties applicationProperties, VelocityTemplatingEngine templatingEngine,
    		CalendarLanguageUtil calendarUtils) {
        
        // Nothing is built here; every per-field object waits for init, because it needs the
        // CustomField and the stored attribute.
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.jqlOperandResolver = jqlOperandResolver;
        this.customFieldInputHelper = customFieldInputHelper;
        this.settingsService = settingsService;
        this.i18nHelper = i18nHelper;
        this.doubleConverter = doubleConverter;
        this.dateSupport = dateSupport;
        this.timeZoneManager = timeZoneManager;
        this.levelOptions = levelOptions;
        this.statusOptions = statusOptions;
        this.cycleStatusOptions = cycleStatusOptions;
        this.jqlLocalDateSupport = jqlLocalDateSupport;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.velocityRequestContextFactory = velocityRequestContextFactory;
        this.applicationProperties = applicationProperties;
        this.templatingEngine = templatingEngine;
        this.calendarUtils = calendarUtils;
    }
 
    /**
     * The initialisation for the Objective Attribute Picker. Is based on the configuration attribute.
     * {@inheritDoc}
     */
    public void init(CustomField field) {
        // The same clause names feed the search constants, the renderers, the transformers and the
        // date config, so the field answers to one set of JQL names throughout.
        ClauseNames names = field.getClauseNames();
        ObjectiveAttributeFieldIndexer indexer = new ObjectiveAttributeFieldIndexer(fieldVisibilityManager, 
        		field, settingsService, doubleConverter);
        
        // Only the final else branch below uses this provider; the progress branch makes its own
        // number range provider.
        CustomFieldValueProvider customFieldValueProvider = new MultiValueCustomFieldValueProvider();
        // Created before the branches because the progress and default transformers take
        // searcherInformation.getId() as an argument.
        searcherInformation = new CustomFieldSearcherInformation(field.getId(), field.getNameKey(),
            Collections.singletonList(indexer), new AtomicReference<CustomField>(field));
        
        // Built on every call but only read by the date renderer and date transformer.
        DateSearcherConfig config = new DateSearcherConfig(field.getId(), names, field.getName());
        	
        // The key joins a fixed prefix with the field id, e.g. field "customfield_10100" reads
        // "OBJ_ATTR_CONFIG_customfield_10100", so each field keeps its own attribute.
        String attributeName = settingsService.get("OBJ_ATTR_CONFIG_" + field.getId());
		// A null or blank setting becomes "name", which matches no named case in either chain and
		// so gets the default transformer, default renderer and free text clause handler.
		attributeName = StringUtils.isNotBlank(attributeName) ? attributeName : "name";
		// startDate and endDate share one renderer and transformer; the attribute only decides
		// which value the indexer stores, not how it is searched.
		if ("startDate".equals(attributeName) || 
				"endDate".equals(attributeName)) { // we're dealing with dates
			// The field id is passed for each id argument, and the operator set and DATE type
			// match those the date clause handler below is built with.
			SimpleFieldSearchConstants constants = new SimpleFieldSearchConstants(field.getId(), names, 
					field.getId(), field.getId(), field.getId(), 
					OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY, JiraDataTypes.DATE);
            searchRenderer = new DateCustomFieldSearchRenderer(false, field, constants, config , 
            		velocityRequestContextFactory, applicationProperties, templatingEngine, 
            		calendarUtils, fieldVisibilityManager);
            // Turns date form input into a JQL clause and back, using local date support and the
            // formatter factory for the user's date format.
            searchInputTransformer = new RelativeDateSearcherInputTransformer(config, jqlOperandResolver, 
            		jqlLocalDateSupport, customFieldInputHelper, dateTimeFormatterFactory);
		} else if ("progress".equals(attributeName)) {
			// Progress is searched as a number range, so it needs a range value provider rather
			// than the multi value one made above.
			CustomFieldValueProvider numberFieldValueProvider = new NumberRangeCustomFieldValueProvider();
			searchRenderer = new CustomFieldRenderer(names, getDescriptor() ,
				field, numberFieldValueProvider, fieldVisibilityManager); 
            // Only progress reaches this branch; id and cycleId are numbers too, but here they
            // fall to the default transformer and renderer while the chain below gives them the
            // numeric clause handler.
            searchInputTransformer = new NumberRangeCustomFieldSearchInputTransformer(names, field, 
            	searcherInformation.getId(), doubleConverter, jqlOperandResolver, customFieldInputHelper);
		} else {
			// The default covers id, cycleId, level, status, cycleStatus, name and any
			// unrecognised attribute, reading the attribute from settingsService itself.
			searchInputTransformer = new ObjectiveAttributeSearchInputTransformer(
				settingsService, field, names, searcherInformation.getId(), 
				customFieldInputHelper, jqlOperandResolver);
			// Renders with the multi value provider created above; getDescriptor() comes from the
			// superclass.
			searchRenderer = new CustomFieldRenderer(names, getDescriptor(), field, 
				customFieldValueProvider, fieldVisibilityManager);
			
		}
		
		// Now work out the clause handler based on the attribute type
		if ("id".equals(attributeName) ||
				"cycleId".equals(attributeName) ||
				"progress".equals(attributeName)) {
			// Converts JQL operands to the numbers stored in the index so the validator can reject
			// non-numeric values; e.g. the operand "42" passes while "abc" fails validation.
			final NumberIndexValueConverter indexValueConverter = new NumberIndexValueConverter(doubleConverter);
            // Number clauses allow equality, relational and empty operators, so queries such as
            // progress >= 50 or cycleId is EMPTY are accepted.
            customFieldSearcherClauseHandler = new SimpleCustomFieldSearcherClauseHandler(
        		new NumberCustomFieldValidator(jqlOperandResolver, indexValueConverter, i18nHelper), 
                new NumberCustomFieldClauseQueryFactory(field.getId(), jqlOperandResolver, doubleConverter, true), 
                OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY, JiraDataTypes.NUMBER);
		} else if ("startDate".equals(attributeName) || 
				"endDate".equals(attributeName)) { 
			// Same constants as the date renderer branch; they are rebuilt here because this
			// second chain decides the clause handler independently of the first.
			final SimpleFieldSearchConstants searchConstants = new SimpleFieldSearchConstants(field.getId(), names, 
				field.getId(), field.getId(), field.getId(), 
				OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY, JiraDataTypes.DATE);
            // Must stay equal to the operator class in the constants above so validation and query
            // building accept the same operators.
            Set<Operator> supportedOperators = OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY;
            // Dates are validated against the user's time zone and turned into range queries
            // through JQL date support.
            customFieldSearcherClauseHandler = new DateRangeSearcherClauseHandler(
            	new DateValidator(jqlOperandResolver, timeZoneManager), 
            	new DateClauseQueryFactory(searchConstants, dateSupport, jqlOperandResolver), supportedOperators);
			
        } else if ("level".equals(attributeName)) {
        	// Level, status and cycle status share this structure and differ only in the option
        	// source, which drives the validator and the values generator alike.
        	IndexValueConverter indexValueConverter = new SimpleIndexValueConverter(false);
            // Allows only equality and empty operators, since these attributes hold one of a fixed
            // set of options and have no order to compare.
            customFieldSearcherClauseHandler = new SimpleCustomFieldValueGeneratingClauseHandler(
            	new DisplayAttributeValidator<Integer>(jqlOperandResolver, i18nHelper, levelOptions),
                new ActualValueCustomFieldClauseQueryFactory(field.getId(), jqlOperandResolver, indexValueConverter, false),
                new DisplayOptionsClauseValuesGenerator<Integer>(levelOptions), 
                OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.TEXT);
        } else if ("status".equals(attributeName)) {
        	// Same as the level case, but validated against and offering the objective status
        	// options.
        	IndexValueConverter indexValueConverter = new SimpleIndexValueConverter(false);
            customFieldSearcherClauseHandler = new SimpleCustomFieldValueGeneratingClauseHandler(
            	new DisplayAttributeValidator<Integer>(jqlOperandResolver, i18nHelper, statusOptions),
                new ActualValueCustomFieldClauseQueryFactory(field.getId(), jqlOperandResolver, indexValueConverter, false),
                new DisplayOptionsClauseValuesGenerator<Integer>(statusOptions), 
                OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.TEXT);
        } else if ("cycleStatus".equals(attributeName)) {
        	// Same as the level case, but using the cycle status options.
        	IndexValueConverter indexValueConverter = new SimpleIndexValueConverter(false);
            customFieldSearcherClauseHandler = new SimpleCustomFieldValueGeneratingClauseHandler(
            	new DisplayAttributeValidator<Integer>(jqlOperandResolver, i18nHelper, cycleStatusOptions),
                new ActualValueCustomFieldClauseQueryFactory(field.getId(), jqlOperandResolver, indexValueConverter, false),
                new DisplayOptionsClauseValuesGenerator<Integer>(cycleStatusOptions), 
                OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.TEXT);
        } else {
        	// Fallback for name and any attribute not matched above; it permits text operators
        	// such as contains rather than equality.
        	customFieldSearcherClauseHandler = new SimpleAllTextCustomFieldSearcherClauseHandler(
        		new FreeTextFieldValidator(field.getId(), jqlOperandResolver),
				new FreeTextClauseQueryFactory(jqlOperandResolver, field.getId()), 
				OperatorClasses.TEXT_OPERATORS, JiraDataTypes.TEXT);
		}

    }
 
    /**
     * Returns null for every field, so this searcher provides no sorter.
     */
    @Override
    /**
     * {@inheritDoc}
     */
    public LuceneFieldSorter getSorter(CustomField customField)
    {
        return null;
    }
    
    @Override
    /**
     * {@inheritDoc}
     */
    public SearcherInformation<CustomField> getSearchInformation()
    {
        // Set only by init, so a null here means init has not run for this searcher.
        if (searcherInformation == null)
        {
            throw new IllegalStateException("Attempt to retrieve SearcherInformation off uninitialised custom field searcher.");
        }
        return searcherInformation;
    }
 
    @Override
    /**
     * {@inheritDoc}
     */
    public SearchInputTransformer getSearchInputTransformer()
    {
        // Which transformer is returned depends on the attribute read during the last init: date,
        // number range or the default attribute transformer.
        if (searchInputTransformer == null)
        {
            throw new IllegalStateException("Attempt to retrieve searchInputTransformer off uninitialised custom field searcher.");
        }
        return searchInputTransformer;
    }
    
    /**
     * {@inheritDoc}
     */
    public SearchRenderer getSearchRenderer()
    {
        // Like the transformer, the renderer is a date, number range or multi value renderer
        // depending on the attribute.
        if (searchRenderer == null)
        {
            throw new IllegalStateException("Attempt to retrieve searchRenderer off uninitialised custom field searcher.");
        }
        return searchRenderer;
    }
 
    /**
     * {@inheritDoc}
     */
    public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler()
    {
        // Holds the handler chosen by the second chain in init, which can differ in kind from the
        // renderer and transformer, as for id and cycleId.
        if (customFieldSearcherClauseHandler == null)
        {
            throw new IllegalStateException("Attempt to retrieve customFieldSearcherClauseHandler off uninitialised custom field searcher.");
        }
        return customFieldSearcherClauseHandler;
    }
}
