/*
 * Maps the FEEDBACK_TAG table: the tags a feedback row must carry, each with display text, a color
 * code, a sequence number and an optional group id.
 */
package com.lantetia.upraise.models.cf.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("FEEDBACK_TAG")
public interface FeedbackTagMapping extends Entity {
	@NotNull
	String getText();
	public void setText(String text);
	
	@StringLength(StringLength.UNLIMITED)
	String getDescription();
	public void setDescription(String description);
	
	@NotNull
	int getSequence();
	public void setSequence(int sequence);
	
	@NotNull
	String getColorCode();
	public void setColorCode(String colorCode);
	
	Integer getGroupId();
	public void setGroupId(Integer id);
	
	/**
	 * Two flags with opposite defaults are kept, disable and enabled, and neither setter changes
	 * the other.
	 */
	@Default("false")
	Boolean isDisable();
	public void setDisable(Boolean disable);
	
	@Default("true")
	Boolean isEnabled();
	public void setEnabled(Boolean enabled);
}
