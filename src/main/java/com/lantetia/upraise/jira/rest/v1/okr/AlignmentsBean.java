/*
 * Holds two lists of ObjectiveLinkBean that describe contribution in opposite directions: links
 * this item contributes to, and links that contribute to it.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "alignments ")
public class AlignmentsBean {
    /**
     * Outgoing side: the targets this item contributes to.
     */
    @XmlElement
    private List<ObjectiveLinkBean> contributesTo;
    /**
     * Incoming side: the sources that contribute to this item; either list may be null if never
     * set.
     */
    @XmlElement
    private List<ObjectiveLinkBean> receivesContributionFrom;

    public List<ObjectiveLinkBean> getContributesTo() {
        return contributesTo;
    }

    public void setContributesTo(List<ObjectiveLinkBean> contributesTo) {
        this.contributesTo = contributesTo;
    }

    public List<ObjectiveLinkBean> getReceivesContributionFrom() {
        return receivesContributionFrom;
    }

    public void setReceivesContributionFrom(List<ObjectiveLinkBean> receivesContributionFrom) {
        this.receivesContributionFrom = receivesContributionFrom;
    }
}
