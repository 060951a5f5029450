/*
 * Holds one objective's attributes together with the name of the single attribute a field shows,
 * and uses that name to choose what is parsed, rendered and compared. The string constructor fills
 * only the selected attribute from one text value, while the full constructor takes every
 * attribute as given. toString and compareTo switch on the same attribute names and fall back to
 * name for any other value. Status and cycle status are rendered through Jira's I18nHelper from
 * the current authentication context. A visible flag, false on creation, gates toDisplayString.
 */
package com.lantetia.upraise.jira.customfields;

import com.lantetia.upraise.utils.DateFormatter;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;

import java.util.Date;

import org.apache.commons.lang3.math.NumberUtils;

public class ObjectiveTransport implements Comparable<ObjectiveTransport> {
    
    private Long id;
    private String name;
    private Integer type;
    private String level;
    private Date startDate;
    private String startDateFormatted;
    private Date endDate;
    private String endDateFormatted;
    private Double progress;
    private Integer status;
    private Long cycleId;
    private String cycleName;
    private Integer cycleStatus;
    /**
     * Attribute key matched case-insensitively by every switch in this class. A null or unknown
     * key leaves the string constructor setting nothing and makes toString and compareTo use name.
     */
    private String selectedAttribute;

    /**
     * Starts false in both constructors and changes only through setVisible; toDisplayString
     * returns "" until it is true.
     */
    private boolean visible;
 
    /**
     * Unparseable or null numbers become zero through NumberUtils; for example, "abc" with
     * attribute "progress" gives 0.0, and "x" with "status" gives 0. Dates are parsed as
     * yyyy-MM-dd and also kept as formatted text, because toString renders the formatted copy
     * while compareTo uses the Date.
     */
    public ObjectiveTransport(String value, String selectedAttribute) {
        this.selectedAttribute = selectedAttribute;
        if("name".equalsIgnoreCase(getSelectedAttribute())) {
            this.name = value;
        } else if("id".equalsIgnoreCase(getSelectedAttribute())) {
            this.id = NumberUtils.toLong(value);
        } else if("level".equalsIgnoreCase(getSelectedAttribute())) {
            this.level = value;
        } else if("startDate".equalsIgnoreCase(getSelectedAttribute())) {
            this.startDate = DateFormatter.parse(value, "yyyy-MM-dd");
            this.startDateFormatted = DateFormatter.formatDate(startDate);
        } else if("endDate".equalsIgnoreCase(getSelectedAttribute())) {
            this.endDate = DateFormatter.parse(value, "yyyy-MM-dd");
            this.endDateFormatted = DateFormatter.formatDate(endDate);
        } else if("cycleId".equalsIgnoreCase(getSelectedAttribute())) {
            this.cycleId = NumberUtils.toLong(value);
        } else if("cycleName".equalsIgnoreCase(getSelectedAttribute())) {
            this.cycleName = value;
        } else if("progress".equalsIgnoreCase(getSelectedAttribute())) {
            this.progress = NumberUtils.toDouble(value);
        } else if("status".equalsIgnoreCase(getSelectedAttribute())) {
            this.status = NumberUtils.toInt(value);
        } else if("cycleStatus".equalsIgnoreCase(getSelectedAttribute())) {
            this.cycleStatus = NumberUtils.toInt(value);
        }
        this.visible = false;
    }

    /**
     * Takes the formatted date strings as given instead of deriving them from the Date arguments,
     * so callers must keep the two consistent for display and sorting to agree.
     */
    public ObjectiveTransport(Long id, String name, Integer type, String level,
            Date startDate, String startDateFormatted, Date endDate,
            String endDateFormatted, Double progress, Integer status,
            Long cycleId, String cycleName, Integer cycleStatus, String selectedAttribute) {
        super();
        this.id = id;
        this.name = name;
        this.type = type;
        this.level = level;
        this.startDate = startDate;
        this.startDateFormatted = startDateFormatted;
        this.endDate = endDate;
        this.endDateFormatted = endDateFormatted;
        this.progress = progress;
        this.status = status;
        this.cycleId = cycleId;
        this.cycleName = cycleName;
        this.cycleStatus = cycleStatus;
        this.selectedAttribute = selectedAttribute;
        this.visible = false;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }

    public String getLevel() {
        return level;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Double getProgress() {
        return progress;
    }

    public Long getCycleId() {
        return cycleId;
    }

    public String getCycleName() {
        return cycleName;
    }

    public String getSelectedAttribute() {
        return selectedAttribute;
    }

    /**
     * True only for the name attribute, matching showObjLink in the field type's view parameters.
     */
    public boolean showLink() {
        return "name".equalsIgnoreCase(getSelectedAttribute());
    }
    
    public Integer getStatus() {
        return status;
    }

    /**
     * Returns null when status is unset, whereas toString gives "" in that case. Status 2 looks up
     * the key "upraise.objective.status.2".
     */
    public String getStatusDisplay() {
        I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        return status != null ? i18n.getText("upraise.objective.status." + status) : null;
    }

    public Integer getCycleStatus() {
        return cycleStatus;
    }

    /**
     * Same lookup as getStatusDisplay, under the "upraise.cycle.status." prefix.
     */
    public String getCycleStatusDisplay() {
        I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        return cycleStatus != null ? i18n.getText("upraise.cycle.status." + cycleStatus) : null;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String toDisplayString() {
        if(visible) {
            return toString();
        }
        return "";
    }

    /**
     * Renders only the selected attribute; for example, progress 40.0 becomes "40.0%". Missing
     * dates, cycle fields, progress and statuses become "". For name and level a null value is
     * returned as null, and a null id becomes "null" through String.valueOf. An I18nHelper is
     * fetched on every call, even for attributes that need no translation.
     */
    @Override
    public String toString() {
        I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        String str = "";
        if("name".equalsIgnoreCase(getSelectedAttribute())) {
            str = name;
        } else if("id".equalsIgnoreCase(getSelectedAttribute())) {
            str = String.valueOf(id);
        } else if("level".equalsIgnoreCase(getSelectedAttribute())) {
            str = level;
        } else if("startDate".equalsIgnoreCase(getSelectedAttribute())) {
            str = startDateFormatted != null ? startDateFormatted : "";
        } else if("endDate".equalsIgnoreCase(getSelectedAttribute())) {
            str = endDateFormatted != null ? endDateFormatted : "";
        } else if("cycleId".equalsIgnoreCase(getSelectedAttribute())) {
            str = cycleId != null ? String.valueOf(cycleId) : "";
        } else if("cycleName".equalsIgnoreCase(getSelectedAttribute())) {
            str = cycleName != null ? cycleName : "";
        } else if("progress".equalsIgnoreCase(getSelectedAttribute())) {
            str = progress != null ? String.valueOf(progress) + "%" : "";
        } else if("status".equalsIgnoreCase(getSelectedAttribute())) {
            str = status != null ? i18n.getText("upraise.objective.status." + status) : "";
        } else if("cycleStatus".equalsIgnoreCase(getSelectedAttribute())) {
            str = cycleStatus != null ? i18n.getText("upraise.cycle.status." + cycleStatus) : "";
        } else {
            str = name;
        }
        return str;
    }
    
    /**
     * Orders by the attribute selected on this object only, ignoring the other object's selection.
     * If either side lacks that attribute, the pair counts as equal (0), so such values keep their
     * relative order under a stable sort such as Collections.sort. Strings use case-sensitive
     * natural order, so "Zeta" sorts before "alpha".
     */
    @Override
    public int compareTo(ObjectiveTransport o) {
        int ret = 0;
        if("id".equalsIgnoreCase(getSelectedAttribute())) {
            ret = (getId() != null && o.getId() != null) ? getId().compareTo(o.getId()) : 0;
        } else if("level".equalsIgnoreCase(getSelectedAttribute())) {
            ret = (getLevel() != null && o.getLevel() != null) ? getLevel().compareTo(o.getLevel()) : 0;
        } else if("startDate".equalsIgnoreCase(getSelectedAttribute())) {
            ret = (getStartDate() != null && o.getStartDate() != null) ? getStartDate().compareTo(o.getStartDate()) : 0;
        } else if("endDate".equalsIgnoreCase(getSelectedAttribute())) {
            ret = (getEndDate() != null && o.getEndDate() != null) ? getEndDate().compareTo(o.getEndDate()) : 0;
        } else if("cycleId".equalsIgnoreCase(getSelectedAttribute())) {
            ret = (getCycleId() != null && o.getCycleId() != null) ? getCycleId().compareTo(o.getCycleId()) : 0;
        } else if("cycleName".equalsIgnoreCase(getSelectedAttribute())) {
            ret = (getCycleName() != null && o.getCycleName() != null) ? getCycleName().compareTo(o.getCycleName()) : 0;
        } else if("progress".equalsIgnoreCase(getSelectedAttribute())) {
            ret = (getProgress() != null && o.getProgress() != null) ? getProgress().compareTo(o.getProgress()) : 0;
        } else if("status".equalsIgnoreCase(getSelectedAttribute())) {
            ret = (getStatus() != null && o.getStatus() != null) ? getStatus().compareTo(o.getStatus()) : 0;
        } else if("cycleStatus".equalsIgnoreCase(getSelectedAttribute())) {
            ret = (getCycleStatus() != null && o.getCycleStatus() != null) ? getCycleStatus().compareTo(o.getCycleStatus()) : 0;
        } else {
            ret = (getName() != null && o.getName() != null) ? getName().compareTo(o.getName()) : 0;
        }
        return ret;
    }
}
