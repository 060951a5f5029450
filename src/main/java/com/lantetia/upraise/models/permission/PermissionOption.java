/*
 * Describes one selectable option of a permission module, identified by a string id. Id, module
 * and name are fixed by the constructor, while the ordering value sequense is set afterwards.
 */
package com.lantetia.upraise.models.permission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One option of a permission module (PERM_OPTS row), e.g. "for creator" or "for any"; sequense
 * orders the options of a module.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PermissionOption implements Serializable {

    /**
     * Must stay unchanged so that instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 2093485722134596301L;

    private String id;

    private PermissionModules permModule;

    private String optionName;

    /**
     * Not set by the constructor, so it is null until setSequense runs and sorting by it must
     * allow for null.
     */
    private Integer sequense;

    public PermissionOption(String id, PermissionModules permModule, String optionName) {
        this.id = id;
        this.permModule = permModule;
        this.optionName = optionName;
    }

    public String getId() {
        return id;
    }

    public PermissionModules getPermModule() {
        return permModule;
    }

    public String getOptionName() {
        return optionName;
    }

    public Integer getSequense() {
        return sequense;
    }

    public void setSequense(Integer sequense) {
        this.sequense = sequense;
    }
}
