/*
 * Active Objects entity for the PERM_MODULES table, keyed by a String ID that the caller supplies
 * and holding the stored fields of a permission module. @Preload makes Active Objects load all
 * columns eagerly.
 */
package com.lantetia.upraise.models.permission.activeobjects;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("PERM_MODULES")
public interface PermissionModulesMapping extends RawEntity<String> {

  /**
   * There is no setter, because the String key of a RawEntity is fixed when the row is created.
   */
  @NotNull
  @PrimaryKey("ID")
  String getId();

  @NotNull
  String getModuleName();
  void setModuleName(String moduleName);

  @NotNull
  String getSubModuleName();
  void setSubModuleName(String subModuleName);

  @NotNull
  String getPermName();
  void setPermName(String permName);

  /**
   * The only nullable column here.
   */
  Integer getSequense();
  void setSequense(Integer sequense);

  /**
   * The column defaults to false when it is not given.
   */
  @NotNull
  @Default("false")
  Boolean getHidePermission();
  void setHidePermission(Boolean hidePermission);


}
