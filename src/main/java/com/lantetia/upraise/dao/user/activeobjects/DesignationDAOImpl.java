/*
 * Stores designations as DesignationMapping rows through Active Objects and converts them to
 * Designation models with TransformationUtils. Rows are never removed: deletion sets IS_DELETED,
 * and every search, name or external-id lookup and duplicate check filters on IS_DELETED = false.
 * Name comparisons lower-case both sides, so uniqueness and lookups ignore case. Long ids are
 * narrowed with intValue before they reach queries or ao.get.
 */
package com.lantetia.upraise.dao.user.activeobjects;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.user.DesignationDAO;
import com.lantetia.upraise.exception.DesignationExistsException;
import com.lantetia.upraise.exception.DesignationUsedException;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.activeobjects.DesignationMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

/**
 * Active Objects implementation of {@link DesignationDAO}.
 *
 */
public class DesignationDAOImpl implements DesignationDAO {
    private final ActiveObjects ao;

    public DesignationDAOImpl(ActiveObjects ao) {
        // A null ActiveObjects fails here at construction rather than on first use.
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public List<Designation> findAll(Long companyId) {
        DesignationMapping[]  lst = ao.find(DesignationMapping.class, Query.select().where("IS_DELETED = ?",false).order("NAME ASC"));
        return TransformationUtils.transformDesignationCollection(Lists.newArrayList(lst));
    }

    @Override
    public Designation findById(Long designationId) {
        // Returns null both when the id is absent and when the row is soft-deleted.
        DesignationMapping[] mappings = ao.find(DesignationMapping.class, Query.select().where("IS_DELETED = ? AND ID = ?",false, designationId.intValue()));
        return mappings.length > 0 ? TransformationUtils.transformDesignation(mappings[0]) : null;
    }

    @Override
    public List<Designation> findDesignationsAndUsers(Long companyId) {
        return null;
    }

    @Override
    public Designation createDesignation(Designation designation) throws DesignationExistsException {
        // Passing -1 as the excluded id keeps every existing row in the check, so any non-deleted
        // row whose name matches ignoring case blocks creation.
        if (isDesignationExists(-1L, designation.getCompanyId(), designation.getName())) {
            throw new DesignationExistsException();
        }
        // Only NAME and EXTERNAL_ID are set explicitly on the new row.
        DesignationMapping created = ao.create(DesignationMapping.class,
                new DBParam("NAME", designation.getName()),
                new DBParam("EXTERNAL_ID", designation.getExternalId()));
        return TransformationUtils.transformDesignation(created);
    }

    @Override
    public Designation updateDesignation(Long designationId, String name, Long companyId) throws DesignationExistsException {
        // Excluding the designation's own id lets a rename to the same name or a case change pass.
        // For example, renaming id 5 from "Dev" to "dev" finds no conflict because row 5 is
        // skipped.
        if (isDesignationExists(designationId, companyId, name)) {
            throw new DesignationExistsException();
        }
        // ao.get does not filter on IS_DELETED, so a soft-deleted row can still be renamed here.
        DesignationMapping mapping = ao.get(DesignationMapping.class, designationId.intValue());
        mapping.setName(name);
        mapping.save();
        return TransformationUtils.transformDesignation(mapping);
    }

    @Override
    public Designation updateDesignationExtId(Long designationId, String extId) {
        DesignationMapping mapping = ao.get(DesignationMapping.class, designationId.intValue());
        // A blank extId leaves the stored external id unchanged, but the row is still saved and
        // returned.
        if (StringUtils.isNotBlank(extId)) {
            mapping.setExternalId(extId);
        }
        mapping.save();
        return TransformationUtils.transformDesignation(mapping);
    }

    // Soft delete: the designation is only flagged as deleted
    @Override
    public void deleteDesignation(Long designationId) throws DesignationUsedException {
        // Deletion is refused while any user row is linked to this designation through getUsers.
        if(isDesignationInUse(designationId)) {
            throw new DesignationUsedException();
        }
        DesignationMapping mapping = ao.get(DesignationMapping.class, designationId.intValue());
        mapping.setIsDeleted(true);
        mapping.save();
    }

    private boolean isDesignationInUse(Long designationId) {
        boolean inUse = false;
        DesignationMapping mapping = ao.get(DesignationMapping.class, designationId.intValue());
        // Loads the row by id and counts the users returned by its getUsers relation.
        inUse = mapping.getUsers().length > 0;
        return inUse;
    }

    @Override
    public List<Designation> findDesignations(Long companyId, String query, int maxResults) {
        // NAME is used inside a raw LOWER() expression, so it is quoted through DaoHelper for the
        // active database.
        final String nameColumn = DaoHelper.quote("NAME", ao);
        // The query is wrapped in % on both sides for a case-insensitive substring match. For
        // example, "eng" matches "Senior Engineer". A % or _ inside the query acts as a wildcard,
        // and a null query becomes the text "%null%". At most maxResults rows are returned.
        DesignationMapping[]  lst = ao.find(DesignationMapping.class, Query.select()
                .where("LOWER(" + nameColumn + ") LIKE LOWER(?) AND IS_DELETED = ?", "%" + query + "%", false).limit(maxResults).order("NAME ASC"));
        return TransformationUtils.transformDesignationCollection(Lists.newArrayList(lst));
        
    }

    private boolean isDesignationExists(Long designationId, Long companyId, String text) {
        final String nameColumn = DaoHelper.quote("NAME", ao);
        // The ID != ? clause excludes the row being updated. The result is true when any other
        // non-deleted row has the same name, ignoring case.
        DesignationMapping[] designations = ao.find(DesignationMapping.class, Query.select().where("LOWER(" + nameColumn + ") = LOWER(?) and ID != ? AND IS_DELETED = ? ", text, designationId.intValue(),false));
        return designations != null && designations.length > 0;
    }

    @Override
    public Designation findByName(String name) {
        final String nameColumn = DaoHelper.quote("NAME", ao);
        DesignationMapping[] designations = ao.find(DesignationMapping.class, Query.select().where("LOWER(" + nameColumn + ") = LOWER(?) AND IS_DELETED = ?", name, false));
        List<Designation> designationList = TransformationUtils.transformDesignationCollection(Lists.newArrayList(designations));
        // When several non-deleted names differ only in case, the first row returned wins. No
        // ORDER BY is given, so the database decides which row that is.
        return designationList != null && designationList.size() > 0 ? designationList.get(0) : null;
    }

    @Override
    public Designation findByExternalId(String externalId) {
        // Returns the first non-deleted row with this external id, or null if none matches.
        DesignationMapping[] mappings = ao.find(DesignationMapping.class, Query.select().where("EXTERNAL_ID = ? AND IS_DELETED = ?", externalId, false));
        if(mappings.length > 0){
            return TransformationUtils.transformDesignation(mappings[0]);
        }
        return null;
    }

    @Override
    public Designation findUserDesignation(String username) {
        Designation designation = null;
        // Joins designations to users on DESIGNATION_ID and keeps the row for the given username,
        // ignoring soft-deleted designations.
        Query query = Query
                .select()
                .from(DesignationMapping.class)
                .alias(DesignationMapping.class, "dm")
                .join(UserMapping.class, "dm.ID = um.DESIGNATION_ID")
                .alias(UserMapping.class, "um")
                .where("um.USERNAME = ? AND dm.IS_DELETED = ?", username , false);

        DesignationMapping[] mappings = ao.find(DesignationMapping.class, query.limit(1));
        if(mappings != null && mappings.length > 0){
           // The model is built from only the id and name, not through TransformationUtils, so
           // other row fields such as the external id are not copied.
           designation = new Designation(Long.valueOf(mappings[0].getID()),mappings[0].getName());
        }
        return designation;
    }

}
