/*
 * Wraps one page of user feedback rows, the search filter that produced them and the list of all
 * tags, for XML binding with field access. Paging state comes from the filter: the constructor
 * passes its page and page size to the superclass. hasPrev, hasNext and the "X to Y of Z" label
 * all work from the filter's page numbers and the total row count.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.cf.FeedbackTag;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserFeedbackResult extends UpraiseSearchResults<UserFeedback> {

	private final List<UserFeedback> userFeedbacks;
	private final FeedbackSearchFilter filter;
	private final List<FeedbackTag> allTags;

	public UserFeedbackResult(final FeedbackSearchFilter filter,final int totalRows, final List<UserFeedback> userFeedbacks, final List<FeedbackTag> allTags) {
		// The filter must be non-null, because its page and page size are read before anything
		// else; a null page would also fail when unboxed.
		super(filter.getPage(), filter.getPageSize(), totalRows,userFeedbacks);
		this.filter = filter;
		// A null list becomes an empty list here only; the superclass constructor has already
		// received the original argument.
		this.userFeedbacks = userFeedbacks != null ? userFeedbacks : new ArrayList<UserFeedback>();
		this.allTags = allTags;
	}


	@Override
	public FeedbackSearchFilter getFilter() {
		return filter;
	}

	
	public List<UserFeedback> getUserFeedbacks() {
		return userFeedbacks;
	}


	@Override
	public boolean hasPrev() {
		return filter.getPage().intValue() > 1;
	}

	@Override
	public boolean hasNext() {
		// Computes the page count as a double. With 45 rows and a page size of 20, ceil(2.25)
		// gives 3, so page 2 has a next page and page 3 does not.
		return Math.ceil(Double.valueOf(getTotalRows()) / Double.valueOf(filter.getPageSize())) > Double.valueOf(filter
				.getPage());
	}

	@Override
	public String getDisplayXtoYofZ() {
		// Page 2 with a page size of 20 starts at row 21. With 5 rows on that page, end = 21 +
		// min(20, 5) - 1 = 25, which gives "21 to 25 of 45". An empty page gives an end one less
		// than the start.
		int start = ((filter.getPage() - 1) * filter.getPageSize()) + 1;
		int end = (start + Math.min(filter.getPageSize(), userFeedbacks.size())) - 1;
		return start + " to " + end + " of " + getTotalRows();
	}

	public List<FeedbackTag> getAllTags() {
		return allTags;
	}

	@Override
	public String toString() {
		return "FeedbackSearchResults [totalRows=" + getTotalRows() + ", feedbacks=" + userFeedbacks + ", filter=" + filter
				+ "]";
	}

	
}
