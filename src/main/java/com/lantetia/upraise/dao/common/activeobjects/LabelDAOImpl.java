/*
 * Stores and queries labels through Active Objects, where each label row carries a name and a
 * numeric type. It keeps the tables that link labels to feedback, forms, objectives and teams
 * consistent when a label's use is checked or the label is deleted. Most methods build an Active
 * Objects Query and convert the LabelMapping rows to Label models through the transformation
 * helpers. Name lookups lowercase both sides, so matching ignores case. The paged team-level
 * listing instead runs raw SQL on a read-only transactional connection and splices a correlated
 * team-count subquery into the generated statement.
 */
package com.lantetia.upraise.dao.common.activeobjects;

import static com.lantetia.upraise.dao.TransformationUtils.transformLabel;
import static com.lantetia.upraise.dao.TransformationUtils.transformLabelCollection;
import static com.google.common.base.Preconditions.checkNotNull;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.dao.ao.JdbcQuery;
import com.lantetia.upraise.dao.common.LabelDAO;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackLabelMapping;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.form.activeobjects.FormLabelMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLabelMapping;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelDAOImpl implements LabelDAO {
	
	private final static Logger log = LoggerFactory.getLogger(LabelDAOImpl.class);

	private final ActiveObjects ao;
	private final TransactionalExecutorFactory executorFactory;

	/**
	 * Only ao is null-checked here; executorFactory is used by getTeamLevels alone.
	 */
	public LabelDAOImpl(ActiveObjects ao, TransactionalExecutorFactory executorFactory) {
		this.ao = checkNotNull(ao);
		this.executorFactory = executorFactory;
	}
	@Override
	public List<Label> findAll(Long companyId) {

		LabelMapping[] lst = ao.find(LabelMapping.class);
		return transformLabelCollection(Lists.newArrayList(lst));
	}
	@Override
	public Label findById(Long id) {

		// Active Objects keys are int, so the Long id is narrowed, and a null id throws
		// NullPointerException at this call.
		LabelMapping m = ao.get(LabelMapping.class, id.intValue());
		return transformLabel(m);
	}
	@Override
	public Label createLabel(Label label) {
		// Creating a label first looks for one with the same name, ignoring case, and the same
		// type, and returns it instead of adding a second row. For example, creating "Sales" when
		// "sales" exists with that type returns the stored "sales".
		Label l = findByLabelname(null, label.getName(), label.getType());
		if (l != null)
			return l;
		LabelMapping m = ao.create(LabelMapping.class, new DBParam("NAME", label.getName()),
				new DBParam("TYPE", label.getType()));
		return transformLabel(m);
	}
	@Override
	public List<Label> findObjectiveLabels(Long companyId, String query, int maxResults, int type) {
		String colname = DaoHelper.quote("NAME", ao);
		// The search text is wrapped in % so it may match anywhere in the name, ignoring case, and
		// only within the given type. For example, "ops" matches "DevOps". Any % or _ the caller
		// passes acts as a LIKE wildcard, and at most maxResults rows come back.
		LabelMapping[] lst = ao.find(LabelMapping.class, Query.select().where("LOWER(" + colname + ") LIKE LOWER(?) AND TYPE = ?", "%" + query + "%", type)
				.limit(maxResults));
		return transformLabelCollection(Lists.newArrayList(lst));
	}
	@Override
	public Label findByLabelname(Long companyId, String labelName, int type) {
		String colname = DaoHelper.quote("NAME", ao);
		// Only the first match is used; the method returns null when no label of that type has the
		// name.
		LabelMapping[] m = ao.find(LabelMapping.class, Query.select().where("LOWER(" + colname + ") = LOWER(?) AND TYPE = ?", labelName, type).limit(1));
		if (m.length > 0)
			return transformLabel(m[0]);
		else
			return null;

	}
	@Override
	public List<Label> findAllObjectiveLabels() {
		// Type 2 is hard-coded here, as it is in findObjLabelByName below.
		LabelMapping[] lst = ao.find(LabelMapping.class, Query.select().where("TYPE = ?", 2));
		return transformLabelCollection(Lists.newArrayList(lst));
	}
	@Override
	public Label findObjLabelByName(String labelName) {

		String colname = DaoHelper.quote("NAME", ao);
		LabelMapping[] m = ao.find(LabelMapping.class,
				Query.select().where("LOWER(" + colname + ") = LOWER(?) AND TYPE = ?", labelName, 2).limit(1));
		if (m.length > 0)
			return transformLabel(m[0]);
		else
			return null;
	}

	@Override
	public boolean isLabelUsed(String labelName, int type) {
		String colname = DaoHelper.quote("NAME", ao);
		// The label is resolved by name and type first. An unknown name leaves mappingCount at 0,
		// so the method returns false.
		LabelMapping[] mlable = ao.find(LabelMapping.class,
				Query.select().where("LOWER(" + colname + ") = LOWER(?) AND TYPE = ?", labelName, type).limit(1));
		int mappingCount = 0;
		if (mlable != null) {
			if (mlable.length > 0) {
				// Usage is counted in the link table for the label's type: feedback or form
				// mappings, with every other type counted against objective mappings.
				if (type == Constants.LABEL_FOR_FEEDBACK) {
					mappingCount = ao.count(FeedbackLabelMapping.class,
							Query.select().where("LABEL_ID = ?", mlable[0].getID()));
				} else if (type == Constants.LABEL_FOR_FORM) {
					mappingCount = ao.count(FormLabelMapping.class,
							Query.select().where("LABEL_ID = ?", mlable[0].getID()));
				} else {
					mappingCount = ao.count(ObjectiveLabelMapping.class,
							Query.select().where("LABEL_ID = ?", mlable[0].getID()));
				}
			}
		}

		if (mappingCount > 0) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public void deleteLabel(Label label) {
		// Links are removed before the label row itself is deleted on the last line. The branch is
		// chosen from the passed label's type, not from the stored row.
		LabelMapping lable = ao.get(LabelMapping.class, label.getId().intValue());
		if(label.getType() == Constants.LABEL_FOR_TEAM)
		{
			TeamMapping[] teams = ao.find(TeamMapping.class, Query.select().where("LABEL_ID = ?",label.getId()));
			for (TeamMapping team : teams) {
				// Teams are kept and only detached from the label, while the other types have
				// their link rows deleted outright.
				team.setLabel(null);
				team.save();
			}
		}
		else if( label.getType() == Constants.LABEL_FOR_FEEDBACK)
		{
			FeedbackLabelMapping[] olMappings = ao.find(FeedbackLabelMapping.class, Query.select().where("LABEL_ID = ? ",	label.getId().intValue()));
			ao.delete(olMappings);
		}
		else if( label.getType() == Constants.LABEL_FOR_FORM)
		{
			FormLabelMapping[] olMappings = ao.find(FormLabelMapping.class, Query.select().where("LABEL_ID = ? ",	label.getId().intValue()));
			ao.delete(olMappings);
		}
		else
		{
		ObjectiveLabelMapping[] olMappings = ao.find(ObjectiveLabelMapping.class,
				Query.select().where("LABEL_ID = ? ", label.getId().intValue()));
		ao.delete(olMappings);
		}
		ao.delete(lable);

	}
	@Override
	public List<Label> getAll(int type) {
		// Labels of one type come back sorted by name, ascending.
		LabelMapping[] lst = ao.find(LabelMapping.class, Query.select().where("TYPE = ?", type).order("NAME asc"));
		return transformLabelCollection(Lists.newArrayList(lst));
	}
	@Override
	public List<Label> getTeamLevelsInUse(boolean onlyActiveTeams) {
		// Joins levels of type 1 to the teams that use them. distinct() keeps a level used by
		// several teams to a single entry.
		Query query = Query.select().from(LabelMapping.class).alias(LabelMapping.class, "lm").join(TeamMapping.class, "lm.ID = tm.LABEL_ID").alias(TeamMapping.class, "tm");
		if(onlyActiveTeams)
		{
			query.where("lm.TYPE = ? AND tm.IS_DELETED = ? AND tm.IS_ACTIVE = ?", 1, false, true);
		}else
		{
			query.where("lm.TYPE = ? AND tm.IS_DELETED = ?", 1, false);
		}
		LabelMapping[] mappings = ao.find(LabelMapping.class, query.distinct() );
		return transformLabelCollection(Lists.newArrayList(mappings));
	}
	@Override
	public boolean isTeamLevelUsed(Long id, boolean onlyActiveTeams) {
		Query query = Query.select().from(TeamMapping.class);
		if(onlyActiveTeams)
		{
			query.where("IS_DELETED = ? AND LABEL_ID = ? AND IS_ACTIVE = ?", false, id.intValue(), true);
		}else
		{
			query.where("IS_DELETED = ? AND LABEL_ID = ?", false, id.intValue());
		}
		int count = ao.count(TeamMapping.class, query);
		// True when at least one non-deleted team, or active team if requested, points at this
		// level.
		return count > 0;
	}
	@Override
	public List<Label> getTeamLevels(final int page, final int pageSize, final String sortBy, final String sortOrder) {
		// A read-only executor is enough because the callback only reads. The RuntimeException
		// thrown inside it is what reports a failure to the caller.
		TransactionalExecutor executor = executorFactory.createExecutor().readOnly();
		List<Label> labels = executor.execute(new ConnectionCallback<List<Label>>() {
			@Override
			public List<Label> execute(Connection connection) {
				List<Label> labels = new ArrayList<>();
				try {
					int type = 1;
					String fields = "LM.ID, LM.NAME, LM.TEMP_COUNT";
					JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
					query.alias(LabelMapping.class, "LM");
					// the first parameter is bound to the IS_DELETED placeholder of the team count subquery
					query.where("LM.TYPE = ?", false, type);
					// Pages start at 1: page 3 with pageSize 20 gives offset 40.
					int offset = (page - 1) * pageSize;
					query.offset(offset).limit(pageSize);
					// only a known sort direction goes into the SQL
					String direction = "desc".equalsIgnoreCase(sortOrder) ? "desc" : "asc";
					if("name".equals(sortBy)){
						query.order("LM.NAME "+direction);
					}
					else{
						// Any sortBy other than "name", including null, sorts by the team count.
						query.order("TEMP_COUNT "+direction);
					}
					String sql = query.getSql(LabelMapping.class);
					JdbcQuery subQ = new JdbcQuery(connection, ao, "", true);
					// The correlated subquery counts the non-deleted teams whose LABEL_ID equals
					// the outer row's ID.
					subQ.alias(TeamMapping.class, "tm").where("tm.IS_DELETED = ? AND tm.LABEL_ID = LM."+subQ.processId("ID"),false);
					String subSql = subQ.getSql(TeamMapping.class, true);
					// LM.TEMP_COUNT is a placeholder column. The select item is replaced first
					// with the subquery aliased TEAM_COUNT, and then the next bare TEMP_COUNT, the
					// one in ORDER BY, is renamed. Reversing the two steps would rewrite the
					// select item into LM.TEAM_COUNT instead.
					sql = sql.replaceFirst("LM."+query.processId("TEMP_COUNT"), "("+subSql+") as TEAM_COUNT");
					sql = sql.replaceFirst(query.processId("TEMP_COUNT"), "TEAM_COUNT");
					try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
						query.setParameters(stmt);
						try (ResultSet rs = stmt.executeQuery()){
							while (rs.next()) {
								long id = rs.getInt(1);
								String name = rs.getString(2);
								Integer count = rs.getInt(3);
								// A NULL count from the subquery is stored as 0.
								if(rs.wasNull()){
									count = 0;
								}
								Label l = new Label(id, name, type);
								l.setEntityCount(count);
								labels.add(l);
							}
						}
					}
				} catch (Exception ex) {
					log.error("Error in getTeamLevels",ex);
					// Checked JDBC exceptions are wrapped because the callback cannot declare
					// them.
					throw new RuntimeException("Error in getTeamLevels", ex);
				}
				return labels;
			}
		});
		return labels;
	}
	@Override
	public int countLabels(int type) {
		return ao.count(LabelMapping.class, Query.select().where("TYPE = ?", type));
	}
	@Override
	public int countLabelTeams(long id) {
		// Only non-deleted teams count towards a label's usage.
		return ao.count(TeamMapping.class, Query.select().where("LABEL_ID = ? AND IS_DELETED = ?", id, false));
	}
	@Override
	public Label updateLabel(Label label) {
		// Only the name is changed. The stored type and id stay as they were.
		LabelMapping existingLabel = ao.get(LabelMapping.class, Long.valueOf(label.getId()).intValue());
		existingLabel.setName(label.getName());
		existingLabel.save();
		return transformLabel(existingLabel);
	}

}
