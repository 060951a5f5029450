/*
 * Node of a hierarchy tree holding its id, parent id, team id and owner. The child list starts
 * empty and grows only through addChild, which appends the node as given.
 */
package com.lantetia.upraise.vos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HierarchyViewNode  implements Serializable {

	private static final long serialVersionUID = 4714787615863568505L;
	private Integer id;
	private Integer parentId;
	private Long teamId;
	private String owner;
	private List<HierarchyViewNode> children;
	public HierarchyViewNode(Integer id, Integer parentId, Long teamId, String owner) {
		super();
		this.id = id;
		this.parentId = parentId;
		this.teamId = teamId;
		this.owner = owner;
		this.children = new ArrayList<>();
		
	}
	public Integer getId() {
		return id;
	}
	public Integer getParentId() {
		return parentId;
	}
	public Long getTeamId() {
		return teamId;
	}
	public String getOwner() {
		return owner;
	}
	public List<HierarchyViewNode> getChildren() {
		return children;
	}
	public void addChild(HierarchyViewNode c) {
		this.children.add(c);
	}
	@Override
	public String toString() {
		// Prints children through their own toString, so the output covers the whole subtree below
		// this node.
		return "HierarchyViewNode [id=" + id + ", parentId=" + parentId + ", teamId=" + teamId + ", owner=" + owner + ", children="
				+ children + "]";
	}

}
