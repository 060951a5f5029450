/*
 * JAXB adapter that writes a date as text in JIRA's day-month-year display pattern and reads one
 * back from a fixed ISO-style pattern with a numeric offset, so the two directions use different
 * patterns.
 */
package com.lantetia.upraise.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateFormatAdapter extends XmlAdapter<String, Date> {

    @Override
    public String marshal(Date time) throws Exception {
    	if(time==null) return null;
        // The pattern is read on each call; formatWithoutTz prints without the user's zone and
        // uses its own default pattern if this property is null.
        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_DMY);
        return DateFormatter.formatWithoutTz(time, format);
    }

    @Override
    public Date unmarshal(String time) throws Exception {
    	if(time==null) return null;
    	try
    	{
		// A new SimpleDateFormat per call keeps that non-thread-safe class from being shared
		// between requests.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); // "2014-06-20T10:00:00.000+0000"
		return sdf.parse(time);
    	}
    	catch (ParseException e)
    	{
    		// unparseable input yields null
    	}
		
        // Reached only when parsing throws ParseException.
        return null;
    }

}
