/*
 * Bundles one key result entry: its position (indexNo), the ObjectiveKeyResult and ObjectiveLink
 * it refers to, and two int codes, krType and krId. It has no logic. Under field access JAXB binds
 * the package-private fields directly, and unset ints default to 0.
 */
package com.lantetia.upraise.models.objectives;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class KeyResults {
	
	
	int indexNo;
	
	ObjectiveKeyResult Okr;
	
	ObjectiveLink ol;
	
	int krType;
	
	int krId;

	public int getKrId() {
		return krId;
	}

	public void setKrId(int krId) {
		this.krId = krId;
	}

	public int getKrType() {
		return krType;
	}

	public void setKrType(int krType) {
		this.krType = krType;
	}

	public KeyResults() {
		super();
	}

	public ObjectiveKeyResult getOkr() {
		return Okr;
	}

	public void setOkr(ObjectiveKeyResult okr) {
		Okr = okr;
	}

	public ObjectiveLink getOl() {
		return ol;
	}

	public void setOl(ObjectiveLink ol) {
		this.ol = ol;
	}

	public int getIndexNo() {
		return indexNo;
	}

	public void setIndexNo(int indexNo) {
		this.indexNo = indexNo;
	}
	
	
}
