/*
 * Declares how feedback tags are managed: listing them for a company, ID lookup, create, update,
 * delete, reordering and enable or disable. createTag and deleteTag declare checked exceptions
 * that callers must catch or rethrow.
 */
package com.lantetia.upraise.dao.cf;

import com.lantetia.upraise.exception.FeedbackTagExistsException;
import com.lantetia.upraise.exception.FeedbackTagUsedException;
import com.lantetia.upraise.models.cf.FeedbackTag;

import java.util.List;

public interface FeedbackTagDAO {

  public List<FeedbackTag> findAll(Long companyId);

  public FeedbackTag findById(Long id);

  public FeedbackTag createTag(FeedbackTag tag) throws FeedbackTagExistsException;

  public FeedbackTag updateTag(FeedbackTag feedbackTag);

  public void deleteTag(Long id) throws FeedbackTagUsedException;

  /**
   * Positions a tag using an afterID and a boxed Boolean first, which may be null.
   */
  public void moveTag(Long id, Long afterID, Boolean first);

  public FeedbackTag disableEnableTag(FeedbackTag tag);

}
