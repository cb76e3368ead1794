/*
 * Holds one user of a realm as a provider fills it: profile fields, password, create and modify
 * times, account flags and audit settings, all set through setters, plus lists of group names and
 * direct role names. The two lists keep each name once and are read and written under the instance
 * lock, with copies handed out. Identity rests on the name alone: equals and hashCode ignore every
 * other field, so two instances with the same name count as one in hash-based collections.
 */
package jet.server.jrc.security;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import jet.server.intf.security.User;

/**
 * A user of a realm as its provider describes it, with the names of its groups and direct roles.
 */
public class UserImpl implements User, Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String fullName;
	private String description;
	private String email;
	private String password;
	private Date createTime;
	private Date lastModifyTime;
	private boolean buildin;
	private boolean enableNullPS;
	private boolean neverExpire;
	private boolean accountDisable;
	private int minPSLength;
	private int expireTime;
	private boolean accessEventSuc;
	private boolean accessEventFail;
	private boolean managementEventSuc;
	private boolean managementEventFail;
	private boolean noAudit;
	private int authType;
	/**
	 * Starts at -1 rather than 0, so a user for whom setLdapType was never called can be told
	 * apart from one set to 0.
	 */
	private int ldapType = -1;
	/**
	 * Both lists are changed only under the instance lock, through the add methods, so a name
	 * appears at most once.
	 */
	private final Vector groups = new Vector();
	private final Vector parentRoles = new Vector();

	public UserImpl() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The check-then-add runs under the instance lock, so concurrent adds of the same group keep
	 * one entry; a repeated call does nothing.
	 */
	public synchronized void addGroup(String groupName) {
		if (!groups.contains(groupName))
			groups.add(groupName);
	}

	public synchronized void addParentRole(String roleName) {
		if (!parentRoles.contains(roleName))
			parentRoles.add(roleName);
	}

	/**
	 * The copy is taken under the same lock as the adds; changes to it do not reach the user.
	 */
	public synchronized Vector getGroupNames() {
		return new Vector(groups);
	}

	public synchronized Vector getParentRoleNames() {
		return new Vector(parentRoles);
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date time) {
		this.createTime = time;
	}

	public Date getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(Date time) {
		this.lastModifyTime = time;
	}

	public boolean isBuildin() {
		return buildin;
	}

	public void setBuildin(boolean buildin) {
		this.buildin = buildin;
	}

	public boolean isEnableNullPS() {
		return enableNullPS;
	}

	public void setEnableNullPS(boolean enable) {
		this.enableNullPS = enable;
	}

	public boolean isNeverExpire() {
		return neverExpire;
	}

	public void setNeverExpire(boolean neverExpire) {
		this.neverExpire = neverExpire;
	}

	public boolean isAccountDisable() {
		return accountDisable;
	}

	public void setAccountDisable(boolean disable) {
		this.accountDisable = disable;
	}

	public int getMinPSLength() {
		return minPSLength;
	}

	public void setMinPSLength(int length) {
		this.minPSLength = length;
	}

	/** Days a password stays valid, unless the user never expires. */
	public int getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(int days) {
		this.expireTime = days;
	}

	public void setAccessEventSuc(boolean b) {
		accessEventSuc = b;
	}

	public void setAccessEventFail(boolean b) {
		accessEventFail = b;
	}

	public void setManagementEventSuc(boolean b) {
		managementEventSuc = b;
	}

	public void setManagementEventFail(boolean b) {
		managementEventFail = b;
	}

	public void setNoAudit(boolean b) {
		noAudit = b;
	}

	public void setAuthType(int type) {
		authType = type;
	}

	public void setLdapType(int type) {
		ldapType = type;
	}

	public int getLdapType() {
		return ldapType;
	}

	/**
	 * A user with a null name equals nothing, not even itself, because the name check fails before
	 * the comparison.
	 */
	public boolean equals(Object o) {
		return o instanceof UserImpl && name != null && name.equals(((UserImpl) o).name);
	}

	/**
	 * This matches equals: equal users share a name and so a hash, and a null name hashes to 0.
	 */
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	public String toString() {
		return "User[" + name + "]";
	}
}
