/*
 * Keeps a list of user entries, set as a bean property, and answers both user lookups and password
 * checks from it. Each lookup goes through findEntry, which scans the list in order and returns
 * the first entry whose id matches, so with duplicate ids the first entry wins. findUserByLoginId
 * builds a User from the entry, and authenticate compares the stored password. getAuthenticator
 * returns this same object, so lookups and authentication share one list.
 */
package com.pelmerio.config.security;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserAuthenticator;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a simple, static user directory, whose users are listed in the bean.
 */
public class UserServiceStatic implements UserService, UserAuthenticator {

	/**
	 * One user: its id (also its dn), common name, password, roles and groups.
	 */
	public static class UserEntry {
		private String id;
		private String cn;
		private String password;
		private String[] roles;
		private String[] groups;

		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getCn() {
			return cn;
		}
		public void setCn(String cn) {
			this.cn = cn;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public String[] getRoles() {
			return roles;
		}
		public void setRoles(String[] roles) {
			this.roles = roles;
		}
		public String[] getGroups() {
			return groups;
		}
		public void setGroups(String[] groups) {
			this.groups = groups;
		}
	}

	/**
	 * getUsers returns this list itself, not a copy, so entries added through it are seen by the
	 * next lookup; setUsers replaces the whole list.
	 */
	private List<UserEntry> users = new ArrayList<UserEntry>();

	public List<UserEntry> getUsers() {
		return users;
	}

	public void setUsers(List<UserEntry> users) {
		this.users = users;
	}

	/**
	 * Returns null when no entry matches, which includes an empty list.
	 */
	private UserEntry findEntry(String id) {
		for(UserEntry e: users) {
			if(StringUtil.equals(e.getId(), id)) {
				return e;
			}
		}
		return null;
	}

	@Override
	public User findUserByLoginId(String loginId) throws UserException {
		UserEntry e = findEntry(loginId);
		// The entry's role and group arrays are passed to the user as stored.
		return e!=null ? new UserImpl(e.getId(), e.getCn(), e.getRoles(), e.getGroups()) : null;
	}

	@Override
	public UserAuthenticator getAuthenticator() throws UserException {
		return this;
	}

	/**
	 * Returns the user id when the password is the user's one.
	 */
	@Override
	public String authenticate(String userName, String password) throws UserException {
		UserEntry e = findEntry(userName);
		// An unknown user and a wrong password throw the same LOGIN_FAILED error.
		if(e==null || !StringUtil.equals(e.getPassword(), password)) {
			throw new UserException(UserException.Type.LOGIN_FAILED, StringUtil.format("Invalid user/password for {0}", userName));
		}
		// Returns the stored id, not the userName argument.
		return e.getId();
	}
}
