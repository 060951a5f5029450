/*
 * Active Objects entity for the PERM_OPTS table, keyed by a caller-supplied String ID. Each option
 * belongs to exactly one permission module and carries a nullable ordering sequence.
 */
package com.lantetia.upraise.models.permission.activeobjects;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("PERM_OPTS")
public interface PermissionOptionMapping extends RawEntity<String>{

    @NotNull
    @PrimaryKey("ID")
    String getId();

    /**
     * Required link, stored as a foreign key to PERM_MODULES.
     */
    @NotNull
    PermissionModulesMapping getPermModule();
    void setPermModule(PermissionModulesMapping permModule);

    @NotNull
    String getOptionName();
    void setOptionName(String optionName);

    Integer getSequense();
    void setSequense(Integer sequense);
}
