/*
 * Groups anonymity settings under a type string for JAXB output. Its constructor keeps the given
 * list reference as it is, without copying.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "anonymity")
public class DistributionAnonymityBean {

	@XmlElement
	private String type;
	@XmlElement
	private List<AnonymityDetailsBean> details;
	
	public DistributionAnonymityBean(String type,List<AnonymityDetailsBean> details) {
		this.type=type;
		this.details=details;
	}	

}
