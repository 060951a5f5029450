/*
 * Writes the configured attribute of a custom field's objective value(s) into a Lucene issue
 * document, choosing between two Lucene API shapes found by reflection at class load. The static
 * block checks whether the Field$Index enum exists: if it does, fields are built with the
 * four-argument Field constructor and an index-type value; if it does not, TextField or
 * StringField constructors are used and the index type is ignored. Both searchable and
 * non-searchable entry points resolve the attribute name from settings and pass through
 * addDocumentFields and setDoc. Numeric attributes also get a prefix-coded "sort_" field, which is
 * written even when the issue has no value.
 */
package com.lantetia.upraise.jira.customfields.searchers.indexer;

import com.lantetia.upraise.jira.customfields.ObjectiveTransport;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.index.indexers.phrase.PhraseQuerySupportField;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectiveAttributeFieldIndexer extends AbstractCustomFieldIndexer {
	
	/**
	 * Same CustomField given to the superclass; it is read here for the settings key and for each
	 * issue's value.
	 */
	private final CustomField customFieldObj;
    private final SettingsService settingsService;
    private final DoubleConverter doubleConverter;

    private static final Logger log = LoggerFactory.getLogger(ObjectiveAttributeFieldIndexer.class);

    /**
     * Set once in the static block, only when Field$Index cannot be loaded; it picks the
     * TextField/StringField path in setDoc for every later call.
     */
    private static boolean directlyCreateField = false;
	/**
	 * Constants of the Field$Index enum. They stay null when the enum is absent, which is harmless
	 * because setDocJira8 never reads them.
	 */
	private static Object indexTypeNotAnalysed = null;
	private static Object indexTypeAnalysed = null;
	private static Object indexTypeNo = null;
	
	/**
	 * Used only to cast the untyped index constants to the exact parameter type that
	 * fieldConstructor expects.
	 */
	private static Class<?> fieldIndex = null;
	/**
	 * Document.add, looked up against whichever field interface the loaded Lucene has
	 * (IndexableField or Fieldable), so calls compile against neither.
	 */
	private static Method docAdd = null;
	private static Constructor<?> fieldConstructor = null;
	private static Constructor<?> textFieldConstructor = null;
	private static Constructor<?> stringFieldConstructor = null;
	
	/**
	 * Both encoders stay null when no NumericUtils class provides them. The wrapper methods below
	 * then return null instead of encoding.
	 */
	private static Method doubleToPrefixCoded = null;
	private static Method longToPrefixCoded = null;
	static {
		// Missing Field$Index switches to direct field creation. Any other failure here leaves the
		// flag false, so the four-argument Field path is still attempted, with possibly null index
		// constants.
		try { //Jira7
			Class<?> fieldIndex = Class.forName("org.apache.lucene.document.Field$Index", true, Field.class.getClassLoader());
			Method valueOf = fieldIndex.getMethod("valueOf", String.class);
			indexTypeNotAnalysed = valueOf.invoke(null, "NOT_ANALYZED_NO_NORMS");
			indexTypeAnalysed = valueOf.invoke(null, "ANALYZED");
			indexTypeNo = valueOf.invoke(null, "NO");
		} catch (ClassNotFoundException e) {
			//Jira8
			directlyCreateField = true;
		} catch (Exception e) {
		}
		
		if (directlyCreateField) {
			try {
				// Every lookup in this try shares one catch, so a failure part-way leaves the
				// later constructors or docAdd null. Calls made through them later throw, and the
				// setDoc methods catch and log that.
				Class<?> textField = Class.forName("org.apache.lucene.document.TextField", true, Field.class.getClassLoader());
				textFieldConstructor = textField.getConstructor(String.class, String.class, Field.Store.class);
				Class<?> stringField = Class.forName("org.apache.lucene.document.StringField", true, Field.class.getClassLoader());
				stringFieldConstructor = stringField.getConstructor(String.class, String.class, Field.Store.class);
				// The IndexableField interface is loaded with Document's class loader so that the
				// add signature matches the Document class actually in use.
				ClassLoader loader = Document.class.getClassLoader();
				Class<?> indexableField = Class.forName("org.apache.lucene.index.IndexableField", true, loader);
				docAdd = Document.class.getMethod("add", indexableField);
			} catch (Exception e) {
			}
		} else {
			try {
				//Jira7
				fieldIndex = Class.forName("org.apache.lucene.document.Field$Index", true, Field.class.getClassLoader());
				Class<?> fieldable = Class.forName("org.apache.lucene.document.Fieldable", true, Field.class.getClassLoader());
				docAdd = Document.class.getMethod("add", fieldable);
				fieldConstructor = Field.class.getConstructor(String.class, String.class, Field.Store.class, fieldIndex);
			} catch (Exception e) {
			}
		}
		
		// Lucene's own NumericUtils is tried first. The Jira legacy class, loaded through Issue's
		// class loader, is the fallback only if no method was found.
		try {
			Class<?> numericUtil = Class.forName("org.apache.lucene.util.NumericUtils", true, Field.class.getClassLoader());
			doubleToPrefixCoded = numericUtil.getMethod("doubleToPrefixCoded", double.class);
		} catch (Exception e) {
			
		}
		if (doubleToPrefixCoded == null) {
			try {
				Class<?> numericUtil = Class.forName("com.atlassian.jira.lucenelegacy.NumericUtils", true, Issue.class.getClassLoader());
				doubleToPrefixCoded = numericUtil.getMethod("doubleToPrefixCoded", double.class);
			} catch (Exception e) {
				
			}
		}
		

		// The same two-step lookup as for doubles, here for longs, which dateToString uses.
		try {
			Class<?> numericUtil = Class.forName("org.apache.lucene.util.NumericUtils", true, Document.class.getClassLoader());
			longToPrefixCoded = numericUtil.getMethod("longToPrefixCoded", long.class);
		} catch (Exception e) {
			
		}
		if (longToPrefixCoded == null) {
			try {
				Class<?> numericUtil = Class.forName("com.atlassian.jira.lucenelegacy.NumericUtils", true, Issue.class.getClassLoader());
				longToPrefixCoded = numericUtil.getMethod("longToPrefixCoded", long.class);
			} catch (Exception e) {
				
			}
		}
	}

    /**
     * Keeps the settings service and the converter for per-document use. No reflection or settings
     * lookup happens at construction time.
     */
    public ObjectiveAttributeFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField,
                                          SettingsService settingsService, DoubleConverter doubleConverter) {
        super(fieldVisibilityManager, customField);
        this.customFieldObj = customField;
        this.settingsService = settingsService;
        this.doubleConverter = doubleConverter;
        
    }

	@Override
	public void addDocumentFieldsSearchable(Document doc, Issue issue) {
		// The attribute is read from settings on every document, so a configuration change affects
		// issues as they are reindexed.
		String attributeName = getAttributeName();
		Object indexType = indexTypeNotAnalysed;
		// Only the free-text attributes are tokenised; all other attributes keep the value as a
		// single untokenised term. This choice matters only on the Field$Index path.
		if ("name".equals(attributeName) || "cycleName".equals(attributeName)) {
			indexType = indexTypeAnalysed;
		}
		addDocumentFields(doc, issue, indexType, attributeName);
	}

	@Override
	public void addDocumentFieldsNotSearchable(Document doc, Issue issue) {
		String attributeName = getAttributeName();
		// NO marks the fields as stored but not indexed. On the direct-field path this value is
		// dropped, so both entry points produce the same fields there.
		Object indexType = indexTypeNo;
		addDocumentFields(doc, issue, indexType, attributeName);
	}
	
	private String getAttributeName() {
		String attributeName = settingsService.get("OBJ_ATTR_CONFIG_" + customFieldObj.getId());
		// A blank or missing setting falls back to indexing the objective name.
		attributeName = StringUtils.isNotBlank(attributeName) ? attributeName : "name";
		return attributeName;
	}

	private void addDocumentFields(Document doc, Issue issue, Object indexType, String attributeName) {
		// The value may be a single objective or a collection of them. An empty collection adds
		// nothing, not even a sort field, and null elements are skipped.
		Object value = customFieldObj.getValue(issue);
		if (null != value) {
			if (value instanceof Collection) {
				@SuppressWarnings("unchecked")
				Collection<ObjectiveTransport> values = (Collection<ObjectiveTransport>) value;
				// Each objective adds its own fields under the same field ids, so a multi-valued
				// issue gets several terms per id.
				for (ObjectiveTransport val : values) {
					if (null != val) {
						setDoc(doc, val, indexType, attributeName);
					}
				}
			} else if (value instanceof ObjectiveTransport) {
				ObjectiveTransport val = (ObjectiveTransport) value;
				setDoc(doc, val, indexType, attributeName);
			}
		} else {
			// With no value, only numeric attributes write a field: their sort field, encoded from
			// Double.MAX_VALUE, which orders such issues after every finite value.
			if ("id".equals(attributeName) || "progress".equals(attributeName) || "cycleId".equals(attributeName)) {
				setDoc(doc, null, indexType, attributeName);
			}
		}
		
	}
	
	private void setDoc(Document doc, ObjectiveTransport val, Object indexType, String attributeName) {
		// The flag set by the static block decides which field-building code runs; there is no
		// per-call detection.
		if (directlyCreateField) {
			setDocJira8(doc, val, attributeName);
		} else {
			setDocJira7(doc, val, indexType, attributeName);			
		}
	}

	private void setDocJira7(Document doc, ObjectiveTransport val, Object indexType, String attributeName) {
		try {
			// Text attributes are written twice, once under the field id and once under its
			// phrase-query companion id, so both term and phrase searches can match.
			if ("name".equals(attributeName) && val != null) {
				docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId(), val.getName(), Field.Store.YES, fieldIndex.cast(indexType)));
				docAdd.invoke(doc, fieldConstructor.newInstance(PhraseQuerySupportField.forIndexField(getDocumentFieldId()), val.getName(), Field.Store.YES, fieldIndex.cast(indexType)));
			} else if ("id".equals(attributeName)) {
				if (val != null) {
					String stringVal = doubleConverter.getStringForLucene(val.getId().doubleValue());
					docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId(), stringVal, Field.Store.YES, fieldIndex.cast(indexType)));
				}
				// The sort value is prefix-coded, so string order matches numeric order. For
				// example, id 7 encodes below id 12, while the plain converter string in the field
				// above serves exact matching.
				String encoded = doubleToPrefixCoded((val != null) ? val.getId().doubleValue() : Double.MAX_VALUE);
				docAdd.invoke(doc, fieldConstructor.newInstance("sort_"+getDocumentFieldId(), encoded, Field.Store.NO, fieldIndex.cast(indexType)));
			} else if ("level".equals(attributeName) && val != null) {
				docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId(), String.valueOf(val.getLevel()), Field.Store.YES, fieldIndex.cast(indexType)));
				// The "_raw" copy holds the same text under a second id, separate from the main
				// field.
				docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId() + "_raw", String.valueOf(val.getLevel()), Field.Store.YES, fieldIndex.cast(indexType)));
			} else if ("startDate".equals(attributeName) && val != null) {
				// A date at or before the epoch (getTime() <= 0) is skipped, so a zero placeholder
				// date produces no field.
				if (val.getStartDate() != null && val.getStartDate().getTime()>0) {
					docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId(), dateToString(val.getStartDate()), Field.Store.YES, fieldIndex.cast(indexType)));
				}
			} else if ("endDate".equals(attributeName) && val != null) {
				if (val.getEndDate() != null && val.getEndDate().getTime()>0) {
					docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId(), dateToString(val.getEndDate()), Field.Store.YES, fieldIndex.cast(indexType)));
				}
			} else if ("progress".equals(attributeName)) {
				if (val != null && val.getProgress() != null) {
					String stringVal = doubleConverter.getStringForLucene(val.getProgress());
					docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId(), stringVal, Field.Store.YES, fieldIndex.cast(indexType)));
				}
				// A missing progress value on an existing objective also gets the MAX_VALUE sort
				// key, the same as an issue with no objective at all.
				String encoded = doubleToPrefixCoded((val != null && val.getProgress() != null) ? val.getProgress().doubleValue() : Double.MAX_VALUE);
				docAdd.invoke(doc, fieldConstructor.newInstance("sort_"+getDocumentFieldId(), encoded, Field.Store.NO, fieldIndex.cast(indexType)));
			} else if ("status".equals(attributeName) && val != null) {
				docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId(), val.getStatusDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
				docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId() + "_raw", val.getStatusDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
			} else if ("cycleId".equals(attributeName)) {
				if (val != null && val.getCycleId() != null) {
					String stringVal = doubleConverter.getStringForLucene(val.getCycleId().doubleValue());
					docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId(), stringVal, Field.Store.YES, fieldIndex.cast(indexType)));
				}
				String encoded = doubleToPrefixCoded((val != null && val.getCycleId() != null) ? val.getCycleId().doubleValue() : Double.MAX_VALUE);
				docAdd.invoke(doc, fieldConstructor.newInstance("sort_"+getDocumentFieldId(), encoded, Field.Store.NO, fieldIndex.cast(indexType)));
			} else if ("cycleName".equals(attributeName) && val != null) {
				// cycleName, unlike name, is checked for null before use, so an objective without
				// a cycle adds nothing.
				if (val.getCycleName() != null) {
					docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId(), val.getCycleName(), Field.Store.YES, fieldIndex.cast(indexType)));
					docAdd.invoke(doc, fieldConstructor.newInstance(PhraseQuerySupportField.forIndexField(getDocumentFieldId()), val.getCycleName(), Field.Store.YES, fieldIndex.cast(indexType)));
				}
			} else if ("cycleStatus".equals(attributeName) && val != null) {
				docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId(), val.getCycleStatusDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
				docAdd.invoke(doc, fieldConstructor.newInstance(getDocumentFieldId() + "_raw", val.getCycleStatusDisplay(), Field.Store.YES, fieldIndex.cast(indexType)));
			}
		} catch (Exception e) {
			// Any reflective or construction failure, including one caused by a null encoder
			// result or an unresolved constructor, stops the remaining fields for this objective.
			// It is logged rather than rethrown, so indexing of the issue continues.
			log.warn("Could not add index field for attribute " + attributeName, e);
		}
		
	}
	
	private void setDocJira8(Document doc, ObjectiveTransport val, String attributeName) {
		try {
			//Jira8
			if ("name".equals(attributeName) && val != null) {
				// Free text goes into TextField, which is tokenised; every other attribute uses
				// StringField, which indexes the whole value as one term.
				docAdd.invoke(doc, textFieldConstructor.newInstance(getDocumentFieldId(), val.getName(), Field.Store.YES));
				docAdd.invoke(doc, textFieldConstructor.newInstance(PhraseQuerySupportField.forIndexField(getDocumentFieldId()), val.getName(), Field.Store.YES));
			} else if ("id".equals(attributeName)) {
				if (val != null) {
					String stringVal = doubleConverter.getStringForLucene(val.getId().doubleValue());
					docAdd.invoke(doc, stringFieldConstructor.newInstance(getDocumentFieldId(), stringVal, Field.Store.YES));
				}
				// The sort field is not stored and exists only for ordering. Its value comes from
				// the same prefix coding used on the other path.
				String encoded = doubleToPrefixCoded((val != null) ? val.getId().doubleValue() : Double.MAX_VALUE);
				docAdd.invoke(doc, stringFieldConstructor.newInstance("sort_"+getDocumentFieldId(), encoded, Field.Store.NO));
			} else if ("level".equals(attributeName) && val != null) {
				docAdd.invoke(doc, stringFieldConstructor.newInstance(getDocumentFieldId(), val.getLevel(), Field.Store.YES));
				docAdd.invoke(doc, stringFieldConstructor.newInstance(getDocumentFieldId() + "_raw", val.getLevel(), Field.Store.YES));
			} else if ("startDate".equals(attributeName) && val != null) {
				if (val.getStartDate() != null && val.getStartDate().getTime()>0) {
					docAdd.invoke(doc, stringFieldConstructor.newInstance(getDocumentFieldId(), dateToString(val.getStartDate()), Field.Store.YES));
				}
			} else if ("endDate".equals(attributeName) && val != null) {
				if (val.getEndDate() != null && val.getEndDate().getTime()>0) {
					docAdd.invoke(doc, stringFieldConstructor.newInstance(getDocumentFieldId(), dateToString(val.getEndDate()), Field.Store.YES));
				}
			} else if ("progress".equals(attributeName)) {
				if (val != null && val.getProgress() != null) {
					String stringVal = doubleConverter.getStringForLucene(val.getProgress());
					docAdd.invoke(doc, stringFieldConstructor.newInstance(getDocumentFieldId(), stringVal, Field.Store.YES));

				}
				String encoded = doubleToPrefixCoded((val != null && val.getProgress() != null) ? val.getProgress().doubleValue() : Double.MAX_VALUE);
				docAdd.invoke(doc, stringFieldConstructor.newInstance("sort_"+getDocumentFieldId(), encoded, Field.Store.NO));
			} else if ("status".equals(attributeName) && val != null) {
				docAdd.invoke(doc, stringFieldConstructor.newInstance(getDocumentFieldId(), val.getStatusDisplay(), Field.Store.YES));
				docAdd.invoke(doc, stringFieldConstructor.newInstance(getDocumentFieldId() + "_raw", val.getStatusDisplay(), Field.Store.YES));
			} else if ("cycleId".equals(attributeName)) {
				if (val != null && val.getCycleId() != null) {
					String stringVal = doubleConverter.getStringForLucene(val.getCycleId().doubleValue());
					docAdd.invoke(doc, stringFieldConstructor.newInstance(getDocumentFieldId(), stringVal, Field.Store.YES));
				}
				String encoded = doubleToPrefixCoded((val != null && val.getCycleId() != null) ? val.getCycleId().doubleValue() : Double.MAX_VALUE);
				// This sort field is created with Store.YES, unlike the id and progress sort
				// fields.
				docAdd.invoke(doc, stringFieldConstructor.newInstance("sort_"+getDocumentFieldId(), encoded, Field.Store.YES));
			} else if ("cycleName".equals(attributeName) && val != null) {
				if (val.getCycleName() != null) {
					docAdd.invoke(doc, textFieldConstructor.newInstance(getDocumentFieldId(), val.getCycleName(), Field.Store.YES));
					docAdd.invoke(doc, textFieldConstructor.newInstance(PhraseQuerySupportField.forIndexField(getDocumentFieldId()), val.getCycleName(), Field.Store.YES));
				}
			} else if ("cycleStatus".equals(attributeName) && val != null) {
				docAdd.invoke(doc, stringFieldConstructor.newInstance(getDocumentFieldId(), val.getCycleStatusDisplay(), Field.Store.YES));
				docAdd.invoke(doc, stringFieldConstructor.newInstance(getDocumentFieldId() + "_raw", val.getCycleStatusDisplay(), Field.Store.YES));
			}
		} catch (Exception e) {
			log.warn("Could not add index field for attribute " + attributeName, e);
		}
	}
	
	/**
	 * Takes a boxed Double so that a null input can be mapped to Double.MAX_VALUE. Callers pass
	 * unboxed values, so that branch is a second guard.
	 */
	private String doubleToPrefixCoded(Double val) {
		if (doubleToPrefixCoded != null) {
			try {
				// The reflective call returns Object; the cast assumes the encoder yields a
				// String, as NumericUtils' prefix-coded form does.
				return (String) doubleToPrefixCoded.invoke(null, (val != null) ? val : Double.MAX_VALUE);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {}
		}
		// Reached when no encoder was found or the call failed. The caller then builds a field
		// with a null value, and any failure from that lands in its catch.
		return null;
	}


	private static String dateToString(Date date) {
        if (longToPrefixCoded != null) {
            try {
                // Callers filter out null dates before calling, but null is still encoded as
                // Long.MAX_VALUE so that it would sort after every real date.
                if (null == date) {
                    return (String) longToPrefixCoded.invoke(null, Long.MAX_VALUE);
                } else {
                    // Dates are indexed at whole-second precision: 1,500 ms becomes 1, and 1,999
                    // ms also becomes 1, because long division truncates.
                    final long seconds = date.getTime() / 1000;
                    return (String) longToPrefixCoded.invoke(null, seconds);
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            }
        }
        // Returned when no long encoder was found or the reflective call failed.
        return null;
    }
}
