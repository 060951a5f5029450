/*
 * Carries one named true-or-false anonymity setting as a JAXB element, and is filled only through
 * its two-value constructor.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "anonymityDetails")
public class AnonymityDetailsBean {

	
	@XmlElement
	private String name;
	@XmlElement
	private Boolean value;
	
	
	public AnonymityDetailsBean(String name, Boolean value) {
	
		this.name=name;
		this.value=value;
	}

}
