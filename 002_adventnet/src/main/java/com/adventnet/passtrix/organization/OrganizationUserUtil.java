/*
 * Builds query criteria and runs lookups that tie users in the MSP organization's login-id range
 * to the organizations they manage, and the reverse. A user counts as a manager of an organization
 * through any of three links: an admin row in Ptrx_OrganizationAdmin, membership in a user group
 * attached through Ptrx_OrgUserGroup, or being MANAGERID in Ptrx_OrganizationDetails. The central
 * criteria builder combines these links, and the unmanaged variants invert them. Public methods
 * wrap that criteria into user queries run through PMPUserUtil or PersistenceHandler. A caller can
 * narrow which link counts by setting the MSP manager query level in PMPThreadLocal just before a
 * call, and the builder consumes that level.
 */
package com.adventnet.passtrix.organization;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.MSPConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.PersistenceUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPRoleUtil;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static helpers; the private constructor keeps the class from being instantiated.
 */
public class OrganizationUserUtil {

	private static Logger log = Logger.getLogger(OrganizationUserUtil.class
			.getName());

	private OrganizationUserUtil() {

	}

	/**
	 * Unmanaged means the same three links negated, so it passes excludingMSPUsers as true.
	 */
	private static Criteria getUnManagedMSPUsersSubQueryCriteria(
			Long orgId,boolean isApproved) {
		return getManagedMSPUsersSubQueryCriteria(orgId, isApproved, true);
	}

	/**
	 * Public entry point that always asks for approved links only, which covers ACCESSTYPE
	 * APPROVED admins and AUTO_APPROVE groups.
	 */
	public static Criteria getManagedMSPUsersSubQueryCriteria(Long orgId) {
		return getManagedMSPUsersSubQueryCriteria(orgId, true, false);
	}

	private static Criteria getManagedMSPUsersSubQueryCriteria(
			Long orgId,boolean isApproved) {
		return getManagedMSPUsersSubQueryCriteria(orgId, isApproved, false);
	}
	
	/**
	 * Returns a criteria on AaaLogin. LOGIN_ID must fall between the MSP org's id range, and
	 * USER_ID must match the selected link or links. With excludingMSPUsers, each IN becomes
	 * NOT_IN, EQUAL becomes NOT_EQUAL, and the ALL case joins with AND instead of OR. By De Morgan
	 * this gives NOT (admin OR group OR manager) = NOT admin AND NOT group AND NOT manager.
	 * isApproved adds an approval filter to the admin and group sub-queries but not to the
	 * account-manager one.
	 */
	private static Criteria getManagedMSPUsersSubQueryCriteria(
			Long orgId,boolean isApproved,boolean excludingMSPUsers) {
		Long[] mspIdRange = MSPUtil.getIdRangeForOrg(MSPUtil.getMSPOrgId());
		Criteria idRangeCri = new Criteria(new Column("AaaLogin","LOGIN_ID"), mspIdRange, QueryConstants.BETWEEN);
		// For the MSP org itself, the managed case keeps every login in the range. The unmanaged
		// case returns a bare LOGIN_ID equal to 0 criteria in place of an exclusion.
		if(MSPUtil.getMSPOrgId().equals(orgId)) {
			PMPThreadLocal.setMspManagerQueryLevel(MSPConstants.MSPManagerQueryLevel.ALL);
			return excludingMSPUsers ? new Criteria(new Column("AaaLogin","LOGIN_ID"), 0l, Criteria.EQUAL) : idRangeCri;
		}
		SelectQuery userOrgManager = new SelectQueryImpl(
				Table.getTable("Ptrx_OrganizationAdmin"));
		userOrgManager.addSelectColumn(Column.getColumn(
				"Ptrx_OrganizationAdmin", "MANAGEDADMINID"));
		Criteria userOrgManagerCriteria = new Criteria(new Column(
				"Ptrx_OrganizationAdmin", "ORGANIZATIONID"), orgId,
				Criteria.EQUAL);
		if (isApproved) {
			userOrgManagerCriteria = userOrgManagerCriteria
					.and(new Criteria(new Column("Ptrx_OrganizationAdmin",
							"ACCESSTYPE"), "APPROVED", Criteria.EQUAL));
		}
		userOrgManager.setCriteria(userOrgManagerCriteria);
		// Each inner select is wrapped as a derived table that keeps the base table's name, and
		// its one column is selected again. The outer criteria can then compare AaaLogin.USER_ID
		// against it as a sub-query column.
		SelectQuery userOrgManagerSubQuery = new SelectQueryImpl(
				new DerivedTable("Ptrx_OrganizationAdmin", userOrgManager));
		userOrgManagerSubQuery.addSelectColumn(Column.getColumn(
				"Ptrx_OrganizationAdmin", "MANAGEDADMINID"));

		// Group link: members of user groups that are attached to the organization, found by an
		// inner join on USERGROUPID.
		SelectQuery usergroupOrgManager = new SelectQueryImpl(
				Table.getTable("Ptrx_OrgUserGroup"));
		usergroupOrgManager.addJoin(new Join("Ptrx_OrgUserGroup",
				"Ptrx_UserGroupMembers", new String[] { "USERGROUPID" },
				new String[] { "USERGROUPID" }, Join.INNER_JOIN));
		usergroupOrgManager.addSelectColumn(Column.getColumn(
				"Ptrx_UserGroupMembers", "USERID"));
		Criteria usergroupOrgManagerCriteria = new Criteria(new Column(
				"Ptrx_OrgUserGroup", "ORGANIZATIONID"), orgId, Criteria.EQUAL);
		if (isApproved) {
			usergroupOrgManagerCriteria = usergroupOrgManagerCriteria
					.and(new Criteria(
							new Column("Ptrx_OrgUserGroup", "AUTO_APPROVE"),
							true, Criteria.EQUAL));
		}
		usergroupOrgManager.setCriteria(usergroupOrgManagerCriteria);
		SelectQuery usergroupOrgManagerSubQuery = new SelectQueryImpl(
				new DerivedTable("Ptrx_UserGroupMembers", usergroupOrgManager));
		usergroupOrgManagerSubQuery.addSelectColumn(Column.getColumn(
				"Ptrx_UserGroupMembers", "USERID"));

		SelectQuery orgAccountManager = new SelectQueryImpl(
				Table.getTable("Ptrx_OrganizationDetails"));
		orgAccountManager.addSelectColumn(Column.getColumn(
				"Ptrx_OrganizationDetails", "MANAGERID"));
		orgAccountManager.setCriteria(new Criteria(Column.getColumn(
				"Ptrx_OrganizationDetails", "ORGANIZATIONID"), orgId,
				Criteria.EQUAL));

		SelectQuery orgAccountManagerSubQuery = new SelectQueryImpl(
				new DerivedTable("Ptrx_OrganizationDetails", orgAccountManager));
		orgAccountManagerSubQuery.addSelectColumn(Column.getColumn(
				"Ptrx_OrganizationDetails", "MANAGERID"));
		
		Criteria userLevel = new Criteria(Column
				.getColumn("AaaLogin", "USER_ID"), new DerivedColumn(
				"MANAGEDADMINID", userOrgManagerSubQuery), excludingMSPUsers ? Criteria.NOT_IN : Criteria.IN);
		Criteria userGroupLevel = new Criteria(Column.getColumn("AaaLogin",
				"USER_ID"), new DerivedColumn("USERID",
				usergroupOrgManagerSubQuery), excludingMSPUsers ? Criteria.NOT_IN : Criteria.IN);
		// Uses EQUAL rather than IN because the sub-query selects the MANAGERID of a single
		// organization row.
		Criteria accountManagerLevel = new Criteria(Column.getColumn("AaaLogin",
				"USER_ID"), new DerivedColumn("MANAGERID",
				orgAccountManagerSubQuery), excludingMSPUsers ? Criteria.NOT_EQUAL : Criteria.EQUAL);
		Criteria mspManagers = null;
		// A level of USER, for example, keeps only direct admin assignments and ignores group
		// membership and the account manager.
		switch (PMPThreadLocal.getMspManagerQueryLevel()) {
		case ACCOUNT_MANAGER:
			mspManagers = accountManagerLevel;
			break;
		case USER:
			mspManagers = userLevel;
			break;
		case USERGROUP:
			mspManagers = userGroupLevel;
			break;
		case ALL:
		default:
			mspManagers = excludingMSPUsers ? (userLevel.and(userGroupLevel).and(accountManagerLevel)) : (userLevel.or(userGroupLevel).or(accountManagerLevel));
			break;
		}
		// The thread-local level set by a caller is read by the switch above and then reset to ALL
		// here, so it applies to exactly one criteria build. When orgId is the MSP org, the early
		// return above resets the level without reading it.
		PMPThreadLocal.setMspManagerQueryLevel(MSPConstants.MSPManagerQueryLevel.ALL);
		return idRangeCri.and(mspManagers);
	}

	/**
	 * Starts from PMPUserUtil's user query and ANDs the managed criteria with an optional role
	 * criteria. When the role criteria references AaaImpliedRole, that table is joined on ROLE_ID
	 * and selected. Without that join, the feature-role filter would refer to a table the query
	 * lacks.
	 */
	private static SelectQuery getManagedMSPUsersQuery(Long orgId,
			Criteria roleCriteria, boolean isApproved) {
		SelectQuery queryImpl = PMPUserUtil.getUserQuery();
		Criteria criteria = getManagedMSPUsersSubQueryCriteria(orgId,
				isApproved);
		if (roleCriteria != null) {
			criteria = criteria.and(roleCriteria);
			Set<String> tableAliases = PersistenceUtil.getTableAliasesUsedInCriteria(roleCriteria);
			if (tableAliases.contains("AaaImpliedRole")) {
				queryImpl.addSelectColumn(new Column("AaaImpliedRole", "*"));
				queryImpl.addJoin(new Join("AaaRole", "AaaImpliedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
			}
		}
		queryImpl.setCriteria(criteria);
		return queryImpl;
	}

	/**
	 * Renders the approved managed-user criteria as SQL text. The organization filter is skipped
	 * while rendering, so it does not add its own conditions.
	 */
	public static String getManagedMSPUsersSubQueryCriteriaString(Long orgId) {
		SelectQuery aaaloginQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
		aaaloginQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		Criteria aaaloginSubCriteria = getManagedMSPUsersSubQueryCriteria(orgId, true,false);
		aaaloginQuery.setCriteria(aaaloginSubCriteria);
		String selectQuery = "";
		
		try {
			selectQuery = (String) OrganizationUtil.doThisWhileSkippingOrganizationFilter((str) -> {
				return RelationalAPI.getInstance().getSelectSQL(aaaloginQuery);
			});
		}
		catch(Exception exp) {
			log.log(Level.SEVERE, "Exception occurred in getManagedMSPUsersSubQueryCriteriaString {0}", exp.getMessage());
		}
		// Keeps only the text after the first WHERE; the offset of 5 is the length of that
		// keyword. For "SELECT * FROM AaaLogin WHERE X", the result is " X".
		return selectQuery.substring(selectQuery.indexOf("WHERE") + 5);
	}

	/**
	 * Runs the managed-user query with no role filter and returns whatever structure
	 * PMPUserUtil.getUsers builds from it.
	 */
	public static Map<String, Map<Long, String[]>> getManagedMSPUsers(
			Long orgId, boolean isApproved) {
		SelectQuery queryImpl = getManagedMSPUsersQuery(orgId, null,
				isApproved);
		return PMPUserUtil.getUsers(queryImpl);
	}
	
	/**
	 * A null role means no role filter, so every managed user is returned.
	 */
	public static List<Long> getManagedMSPUsers(Long orgId, String role, boolean isApproved) {
		Criteria roleCriteria = null;
		if(role != null) {
			roleCriteria = new Criteria(new Column("AaaRole", "NAME"), role, Criteria.EQUAL);
		}
		return getManagedMSPUsers(orgId, roleCriteria, isApproved);
	}

	/**
	 * Filters on implied roles, so it matches users whose role implies the feature role. The
	 * feature role name is first resolved to its AAA role id.
	 */
	public static List<Long> getManagedMSPUsersForFeatureRole(Long orgId, String featureRole, boolean isApproved) throws DataAccessException {
		Criteria roleCriteria = null;
		if(featureRole != null) {
			roleCriteria = new Criteria(new Column("AaaImpliedRole", "IMPLIEDROLE_ID"), PMPRoleUtil.getAAARoleId(featureRole), Criteria.EQUAL);
		}
		return getManagedMSPUsers(orgId, roleCriteria, isApproved);
	}
	/**
	 * Runs the query with the MSP criteria skipped and collects USER_ID from each AaaLogin row in
	 * row order. Any exception, including a failure to build the query, is logged at INFO and
	 * yields an empty immutable list, so callers cannot tell an error from no matches.
	 */
	public static List<Long> getManagedMSPUsers(Long orgId, Criteria roleCriteria, boolean isApproved){
		try {
			SelectQuery queryImpl = getManagedMSPUsersQuery(orgId, roleCriteria, isApproved);
			DataObject ownerDO = PersistenceHandler.getObjectsSkipMSPCriteria(queryImpl);
			Iterator<Row> iter = ownerDO.getRows("AaaLogin");
			ArrayList<Long> managedMSPUsers = new ArrayList<>();
			while(iter.hasNext()) {
				Row row = iter.next();
				managedMSPUsers.add((Long)row.get("USER_ID"));
			}
			return managedMSPUsers;
		} catch (Exception expx) {
			log.log(Level.INFO,"Exception in getManagedMSPUsers : {0}", expx.getMessage());
			return Collections.emptyList();
		}
	}
	
	/**
	 * Defaults to approved links, so users linked only by a pending admin row or a
	 * non-auto-approve group still count as unmanaged.
	 */
	public static Map<String, Map<Long, String[]>> getUnManagedMSPUsers(
			Long orgId) {
		return getUnManagedMSPUsers(orgId,true);
	}

	public static Map<String, Map<Long, String[]>> getUnManagedMSPUsers(
			Long orgId,boolean isApproved) {
		SelectQuery queryImpl = getUnManagedMSPUsersQuery(orgId, null,
				isApproved);
		return PMPUserUtil.getUsers(queryImpl);
	}

	/**
	 * Builds a user query sorted by FIRST_NAME ascending. It inner-joins login, account,
	 * authorized role, role, user-org mapping and organization details. Because the joins are
	 * inner, only users who have every one of these rows appear. The criteria keeps organizations
	 * of ORGTYPE MSP whose logins are in the MSP range and not linked to orgId.
	 */
	private static SelectQuery getUnManagedMSPUsersQuery(Long orgId,
			String role, boolean isApproved) {
		SelectQuery queryImpl = new SelectQueryImpl(new Table("AaaUser"));
		Column column = new Column("AaaUser", "*");
		queryImpl.addSelectColumn(column);
		SortColumn sortcol = new SortColumn("AaaUser", "FIRST_NAME", true);
		queryImpl.addSortColumn(sortcol);
		column = new Column("AaaLogin", "USER_ID");
		queryImpl.addSelectColumn(column);
		column = new Column("AaaLogin", "LOGIN_ID");
		queryImpl.addSelectColumn(column);
		column = new Column("AaaLogin", "NAME");
		queryImpl.addSelectColumn(column);
		column = new Column("AaaAccount", "ACCOUNT_ID");
		queryImpl.addSelectColumn(column);
		column = new Column("AaaAccount", "LOGIN_ID");
		queryImpl.addSelectColumn(column);
		column = new Column("AaaAuthorizedRole", "ACCOUNT_ID");
		queryImpl.addSelectColumn(column);
		column = new Column("AaaAuthorizedRole", "ROLE_ID");
		queryImpl.addSelectColumn(column);
		column = new Column("AaaRole", "ROLE_ID");
		queryImpl.addSelectColumn(column);
		column = new Column("AaaRole", "NAME");
		queryImpl.addSelectColumn(column);
		column = new Column("Ptrx_OrganizationDetails", "ORGANIZATIONID");
		queryImpl.addSelectColumn(column);
		column = new Column("Ptrx_OrganizationDetails", "ORGTYPE");
		queryImpl.addSelectColumn(column);
		column = new Column("Ptrx_UserOrgnMapping", "USERID");
		queryImpl.addSelectColumn(column);
		column = new Column("Ptrx_UserOrgnMapping", "ORGANIZATIONID");
		queryImpl.addSelectColumn(column);
		Join join = new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" },
				new String[] { "USER_ID" }, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" },
				new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("AaaAccount", "AaaAuthorizedRole",
				new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" },
				Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("AaaAuthorizedRole", "AaaRole",
				new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" },
				Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("AaaUser", "Ptrx_UserOrgnMapping",
				new String[] { "USER_ID" }, new String[] { "USERID" },
				Join.INNER_JOIN);
		queryImpl.addJoin(join);
		join = new Join("Ptrx_UserOrgnMapping",
				"Ptrx_OrganizationDetails",
				new String[] { "ORGANIZATIONID" },
				new String[] { "ORGANIZATIONID" }, Join.INNER_JOIN);
		queryImpl.addJoin(join);
		Criteria criteria = null;
		Criteria unmanagedUserSubQueryCriteria = getUnManagedMSPUsersSubQueryCriteria(
				orgId, isApproved);
		criteria = new Criteria(new Column("Ptrx_OrganizationDetails",
				"ORGTYPE"), "MSP", Criteria.EQUAL);
		criteria = criteria.and(unmanagedUserSubQueryCriteria);
		// A null or blank role adds no role filter.
		if (role != null && !role.trim().isEmpty()) {
			criteria = criteria.and(new Criteria(
					new Column("AaaRole", "NAME"), role, Criteria.EQUAL));
		}
		queryImpl.setCriteria(criteria);
		return queryImpl;
	}

	/**
	 * Passes isApproved as false, so admins whose link to the organization is not yet approved are
	 * included as well.
	 */
	public static List<Long> getOrganizationApproveAdmins(Long orgId) throws DataAccessException {
		return getManagedMSPUsersForFeatureRole(orgId, Roles.FeatureRole.get("MSPOrg_Approve").roleName, false);
	}

	/**
	 * Sets the level to USER so only direct admin assignments count. The criteria builder resets
	 * the level once it has built the criteria.
	 */
	public static Map<String, Map<Long, String[]>> getManagedMSPUsersLevelUser(
			Long orgId, boolean isApproved) {
		PMPThreadLocal.setMspManagerQueryLevel(MSPConstants.MSPManagerQueryLevel.USER);
		return getManagedMSPUsers(orgId, isApproved);
	}

	/**
	 * Same USER narrowing, applied to the unmanaged lookup, where it excludes only directly
	 * assigned admins.
	 */
	public static Map<String, Map<Long, String[]>> getUnManagedMSPUsersLevelUser(
			Long orgId,boolean isApproved) {
		PMPThreadLocal.setMspManagerQueryLevel(MSPConstants.MSPManagerQueryLevel.USER);
		return getUnManagedMSPUsers(orgId,isApproved);
	}

	public static Map<String, Map<Long, String[]>> getUnManagedMSPUsersLevelUser(
			Long orgId) {
		return getUnManagedMSPUsersLevelUser(orgId,true);
	}

	/**
	 * Selects user groups whose USERGROUPID is in, or with excludeGroup not in, the groups
	 * attached to orgId, with auto-approve groups only when isApproved is set. It returns a new
	 * HashMap of id to name when the result has Ptrx_UserGroup rows. If there are none, or a
	 * DataAccessException is caught and logged at INFO, it returns the immutable empty map.
	 */
	private static Map<Long, String> getManagedMSPUserGroups(Long orgId,
			boolean isApproved, boolean excludeGroup) {
		Map<Long, String> userGroups = Collections.emptyMap();
		SelectQuery orgUserGroupQuery = new SelectQueryImpl(
				Table.getTable("Ptrx_OrgUserGroup"));
		orgUserGroupQuery.addSelectColumn(Column.getColumn("Ptrx_OrgUserGroup", "USERGROUPID"));
		
		Criteria orgCriteria = new Criteria(Column.getColumn(
				"Ptrx_OrgUserGroup", "ORGANIZATIONID"), orgId, Criteria.EQUAL);
		Criteria approverCriteria = new Criteria(Column.getColumn(
				"Ptrx_OrgUserGroup", "AUTO_APPROVE"), true, Criteria.EQUAL);
		
		orgUserGroupQuery.setCriteria(isApproved ? (orgCriteria.and(approverCriteria))
				: orgCriteria);
		
		SelectQuery orgUserGroupSubQuery = new SelectQueryImpl(
				new DerivedTable("Ptrx_OrgUserGroup", orgUserGroupQuery));
		orgUserGroupSubQuery.addSelectColumn(Column.getColumn(
				"Ptrx_OrgUserGroup", "USERGROUPID"));
		
		SelectQuery userGroupListQuery = new SelectQueryImpl(
				Table.getTable("Ptrx_UserGroup"));
		userGroupListQuery.addSelectColumn(Column.getColumn("Ptrx_UserGroup", "USERGROUPID"));
		userGroupListQuery.addSelectColumn(Column.getColumn("Ptrx_UserGroup", "GROUPNAME"));
		userGroupListQuery.setCriteria(new Criteria(Column.getColumn(
				"Ptrx_UserGroup", "USERGROUPID"), new DerivedColumn(
				"USERGROUPID", orgUserGroupSubQuery), excludeGroup ? Criteria.NOT_IN : Criteria.IN));
		try {
			DataObject userGroupList = PersistenceHandler.persistence
					.get(userGroupListQuery);
			// The result may lack the table entirely when nothing matches, so this check is what
			// keeps the empty-map default.
			if (userGroupList.containsTable("Ptrx_UserGroup")) {
				userGroups = new HashMap<Long, String>();
				Iterator<Row> itr = userGroupList.getRows("Ptrx_UserGroup");
				Row userGroup = null;
				while (itr.hasNext()) {
					userGroup = itr.next();
					userGroups.put(userGroup.getLong("USERGROUPID"),
							(String) userGroup.get("GROUPNAME"));
				}
			}
		} catch (DataAccessException exp) {
			log.log(Level.INFO, "Exception occurred in getManagedMSPUserGroups : {0}", exp.getMessage());
		}
		return userGroups;
	}

	/**
	 * Groups attached to the organization; isApproved limits them to auto-approve groups.
	 */
	public static Map<Long, String> getManagedMSPUserGroups(Long orgId,
			boolean isApproved) {
		return getManagedMSPUserGroups(orgId, isApproved, false);
	}

	/**
	 * Groups not attached to the organization. With isApproved, groups attached without
	 * auto-approve are also returned.
	 */
	public static Map<Long, String> getUnManagedMSPUserGroups(Long orgId,
			boolean isApproved) {
		return getManagedMSPUserGroups(orgId, isApproved, true);
	}

	public static Map<Long, String> getUnManagedMSPUserGroups(Long orgId) {
		return getUnManagedMSPUserGroups(orgId, true);
	}
	
	/**
	 * Inverse of the managed-user criteria: it matches organizations that userId manages through
	 * an approved admin row, an auto-approve group membership, or being MANAGERID. The links are
	 * joined with OR. The result filters Ptrx_OrganizationDetails.ORGANIZATIONID, so the query it
	 * is added to must include that table. Unlike the user-side builder, it reads no thread-local
	 * level and always requires approval.
	 */
	public static Criteria getManagingOrganizationsSubQueryCriteria(
			Long userId) {
		
		SelectQuery userOrgManager = new SelectQueryImpl(
				Table.getTable("Ptrx_OrganizationAdmin"));
		userOrgManager.addSelectColumn(Column.getColumn(
				"Ptrx_OrganizationAdmin", "ORGANIZATIONID"));
		Criteria userOrgManagerCriteria = new Criteria(new Column(
				"Ptrx_OrganizationAdmin", "MANAGEDADMINID"), userId,
				Criteria.EQUAL);
		userOrgManagerCriteria = userOrgManagerCriteria
				.and(new Criteria(new Column("Ptrx_OrganizationAdmin",
						"ACCESSTYPE"), "APPROVED", Criteria.EQUAL));
		
		userOrgManager.setCriteria(userOrgManagerCriteria);
		
		SelectQuery userOrgManagerSubQuery = new SelectQueryImpl(
				new DerivedTable("Ptrx_OrganizationAdmin", userOrgManager));
		userOrgManagerSubQuery.addSelectColumn(Column.getColumn(
				"Ptrx_OrganizationAdmin", "ORGANIZATIONID"));

		SelectQuery usergroupOrgManager = new SelectQueryImpl(
				Table.getTable("Ptrx_OrgUserGroup"));
		usergroupOrgManager.addJoin(new Join("Ptrx_OrgUserGroup",
				"Ptrx_UserGroupMembers", new String[] { "USERGROUPID" },
				new String[] { "USERGROUPID" }, Join.INNER_JOIN));
		usergroupOrgManager.addSelectColumn(Column.getColumn(
				"Ptrx_OrgUserGroup", "ORGANIZATIONID"));
		
		Criteria usergroupOrgManagerCriteria = new Criteria(new Column(
				"Ptrx_UserGroupMembers", "USERID"), userId, Criteria.EQUAL);
		usergroupOrgManagerCriteria = usergroupOrgManagerCriteria
				.and(new Criteria(new Column("Ptrx_OrgUserGroup",
						"AUTO_APPROVE"), true, Criteria.EQUAL));
		usergroupOrgManager.setCriteria(usergroupOrgManagerCriteria);
		
		SelectQuery usergroupOrgManagerSubQuery = new SelectQueryImpl(
				new DerivedTable("Ptrx_OrgUserGroup", usergroupOrgManager));
		
		usergroupOrgManagerSubQuery.addSelectColumn(Column.getColumn(
				"Ptrx_OrgUserGroup", "ORGANIZATIONID"));

		SelectQuery orgAccountManager = new SelectQueryImpl(
				Table.getTable("Ptrx_OrganizationDetails"));
		orgAccountManager.addSelectColumn(Column.getColumn(
				"Ptrx_OrganizationDetails", "ORGANIZATIONID"));
		orgAccountManager.setCriteria(new Criteria(Column.getColumn(
				"Ptrx_OrganizationDetails", "MANAGERID"), userId,
				Criteria.EQUAL));

		SelectQuery orgAccountManagerSubQuery = new SelectQueryImpl(
				new DerivedTable("Ptrx_OrganizationDetails", orgAccountManager));
		orgAccountManagerSubQuery.addSelectColumn(Column.getColumn(
				"Ptrx_OrganizationDetails", "ORGANIZATIONID"));

		// One column object is reused for all three IN comparisons, so each link is tested against
		// the same organization id.
		Column organizationId = Column.getColumn("Ptrx_OrganizationDetails",
				"ORGANIZATIONID");
		
		return new Criteria(organizationId, new DerivedColumn(
				"ORGANIZATIONID", userOrgManagerSubQuery), Criteria.IN)
				.or(new Criteria(organizationId,
						new DerivedColumn("ORGANIZATIONID",
								usergroupOrgManagerSubQuery), Criteria.IN))
				.or(new Criteria(organizationId, new DerivedColumn(
						"ORGANIZATIONID", orgAccountManagerSubQuery),
						Criteria.IN));
	}	
	
}
