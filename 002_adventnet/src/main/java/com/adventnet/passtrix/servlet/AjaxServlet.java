/*
 * Answers the "searchOrganization" AJAX action with a JSON list of the organizations the signed-in
 * user manages, optionally filtered by the "term" parameter. doGet sets the shared isOrgNameInDDL
 * flag, then calls getMatchingOrganizationNames, which runs two queries: the user's favourites
 * first, then the rest. Each row becomes a JSON entry through getSearchObject. The filled array
 * goes back under the "list" key. Entries built through getSearchObject depend on the flag value
 * set by the preceding doGet.
 */
package com.adventnet.passtrix.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientResponseUtil;
import com.adventnet.passtrix.organization.OrganizationUserUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AjaxServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(AjaxServlet.class.getName());

	/**
	 * Shared by every request because it is static; doGet writes it before each search and
	 * getSearchObject reads it, so it must be set before any entry is built.
	 */
	private static boolean isOrgNameInDDL = false;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException
	{
		String action = request.getParameter("action");
		String search = request.getParameter("term");
		// The term is trimmed only when MSPUtil.isValid accepts it; otherwise it is passed on
		// unchanged, and the name filter in getMatchingOrganizationNames is then skipped.
		if(MSPUtil.isValid(search)){
			search = search.trim();
		}
		JSONArray toRetArray = null;
		try {
			// Any other action, including a missing one, throws here and is then wrapped again by
			// the catch block below.
			if (action != null && action.trim().equals("searchOrganization")) {
				// Read on every request, so a change to the setting shows up on the next search.
				isOrgNameInDDL = PMPUtils.isSettingEnabled("USE_ORG_NAME_IN_DDL");
				LOGGER.log(Level.FINE, " search Organization String for {0} ",search);
				toRetArray = new JSONArray();
				getMatchingOrganizationNames(request, search, toRetArray);
				HashMap others = new HashMap();
				others.put("list", toRetArray);
				ClientResponseUtil.sendJSONResponse(response, 200, null, others);
			} else {
				throw new ServletException("action not supported."+action);
			}
		}
		catch (Exception e) {
			// Every failure, including an unsupported action, is logged and rethrown as a
			// ServletException with the cause attached.
			LOGGER.log(Level.SEVERE, "Error trace..", e);
			throw new ServletException("Unable to proccess the request.", e);
		}
	}

	/**
	 * Appends entries to the caller's array and returns that same array.
	 */
	private JSONArray getMatchingOrganizationNames(HttpServletRequest request,String searchStr,JSONArray arrToRet) throws Exception {		
			String userName=request.getUserPrincipal().getName();
			Long userId=PersistenceHandler.getUserId(userName);
			SelectQuery selQuery1 = new SelectQueryImpl(new Table("Ptrx_OrganizationDetails"));
			// The base criteria keep only organizations this user manages; the search filter is
			// ANDed onto it, so a term can only narrow that set.
			Criteria overallCriteria = OrganizationUserUtil.getManagingOrganizationsSubQueryCriteria(userId);
			if (MSPUtil.isValid(searchStr)) {
				// An organization matches when its name or its login URL contains the term.
				Criteria orgNameCriteria = new Criteria(new Column("Ptrx_OrganizationDetails", "ORGANIZATIONNAME"), searchStr.trim(), QueryConstants.CONTAINS, false);
				orgNameCriteria = orgNameCriteria.or(new Criteria(new Column("Ptrx_OrganizationDetails", "LOGINURL"), searchStr.trim(), QueryConstants.CONTAINS, false));
				overallCriteria = overallCriteria.and(orgNameCriteria);
			}
			selQuery1.setCriteria(overallCriteria);
			selQuery1.addSelectColumn(new Column("Ptrx_OrganizationDetails","ORGANIZATIONID"));
			selQuery1.addSelectColumn(new Column("Ptrx_OrganizationDetails","ORGANIZATIONNAME"));
			selQuery1.addSelectColumn(new Column("Ptrx_OrganizationDetails","LOGINURL"));

			// The sort and criteria are set before the two clones below, so both the favourite and
			// non-favourite queries inherit them.
			SortColumn sortcol2 = new SortColumn("Ptrx_OrganizationDetails", "LOGINURL", true, false);
			ArrayList<SortColumn> sortColumnsList = new ArrayList<SortColumn>();
			sortColumnsList.add(sortcol2);
			selQuery1.addSortColumns(sortColumnsList);
			
			// The favourite IDs for this user feed an IN clause and a NOT IN clause, which split
			// the results into two disjoint sets, so no organization is listed twice.
			SelectQuery favSubQuery = new SelectQueryImpl(Table.getTable("Ptrx_FavouriteOrganizations"));
			favSubQuery.addSelectColumn(Column.getColumn("Ptrx_FavouriteOrganizations", "ORGANIZATIONID"));
			favSubQuery.setCriteria(new Criteria(Column.getColumn("Ptrx_FavouriteOrganizations", "USERID"), userId, QueryConstants.EQUAL));
			SelectQuery favOrgs = (SelectQuery) selQuery1.clone();
			favOrgs.setCriteria(favOrgs.getCriteria().and(new Criteria(Column.getColumn("Ptrx_OrganizationDetails", "ORGANIZATIONID"), new DerivedColumn("ORGANIZATIONID", favSubQuery), QueryConstants.IN)));
			SelectQuery notfavOrgs = (SelectQuery) selQuery1.clone();
			notfavOrgs.setCriteria(notfavOrgs.getCriteria().and(new Criteria(Column.getColumn("Ptrx_OrganizationDetails", "ORGANIZATIONID"), new DerivedColumn("ORGANIZATIONID", favSubQuery), QueryConstants.NOT_IN)));
			DataObject orgDobj = PersistenceHandler.persistence.get(favOrgs);
			Iterator it= orgDobj.getRows("Ptrx_OrganizationDetails");
			// The counter spans both loops, so the MSP entry and heading are added once, before
			// the first organization from either query. If both queries return no rows, the array
			// stays empty. For example, 2 favourites and 3 others give 7 entries: MSP, heading, 2
			// favourites, then 3 others.
			int count = 1;
			String orgnDispName = null;
			String orgnFullName = null;
			String orgId = null;
			String favorite = null;
			Row orgRow = null;
			while(it.hasNext()){
				orgRow=(Row) it.next();
				orgnDispName = (String)orgRow.get("LOGINURL");
				orgnFullName = (String)orgRow.get("ORGANIZATIONNAME");
				orgId=String.valueOf(orgRow.get("ORGANIZATIONID"));
				favorite = "true";
				// before the first result: the MSP organization and the client organizations heading
				if(count == 1) {
					String mspOrgId = OrganizationUtil.getMSPOrgId();
					String mspDispName = OrganizationUtil.getOrgDisplayName(mspOrgId);
					String mspOrgnFullName = OrganizationUtil.getOrganizationName(Long.valueOf(mspOrgId));
					// The MSP organization is always marked as favourite ("true").
					arrToRet.put(getSearchObject(mspDispName, mspOrgId, mspOrgnFullName, String.valueOf(true), null));
					// The heading entry has no value, full name or favourite flag, so only its
					// label and fname are set.
					arrToRet.put(getSearchObject(I18NUserUtil.getMsg("jsp.index.client.orgs"), null, null, null, null));
				}
				JSONObject usrObj = getSearchObject(orgnDispName, orgId, orgnFullName, favorite, null);
				arrToRet.put(usrObj);
				count++;
			}
			orgDobj = PersistenceHandler.persistence.get(notfavOrgs);
			it= orgDobj.getRows("Ptrx_OrganizationDetails");
			while(it.hasNext()){
				orgRow=(Row) it.next();
				orgnDispName = (String)orgRow.get("LOGINURL");
				orgnFullName = (String)orgRow.get("ORGANIZATIONNAME");
				orgId=String.valueOf(orgRow.get("ORGANIZATIONID"));
				favorite = "false";
				if(count == 1) {
					String mspOrgId = OrganizationUtil.getMSPOrgId();
					String mspDispName = OrganizationUtil.getOrgDisplayName(mspOrgId);
					String mspOrgnFullName = OrganizationUtil.getOrganizationName(Long.valueOf(mspOrgId));
					arrToRet.put(getSearchObject(mspDispName, mspOrgId, mspOrgnFullName, String.valueOf(true), null));
					arrToRet.put(getSearchObject(I18NUserUtil.getMsg("jsp.index.client.orgs"), null, null, null, null));
				}
				JSONObject usrObj = getSearchObject(orgnDispName, orgId, orgnFullName, favorite, null);
				arrToRet.put(usrObj);
				count++;
			}
		return arrToRet;
	}

    /**
     * Builds one dropdown entry. The isOrgNameInDDL flag decides which of the two names goes into
     * "label" (HTML-encoded) and which into "fname" (JavaScript-encoded).
     */
    private JSONObject getSearchObject(String label, String value, String fullName, String favorite, Map<String, Object> otherProps) throws Exception {
		// With no full name, both fields carry the label text.
		if(fullName == null)
			fullName = label;
		JSONObject toRet = otherProps != null ? new JSONObject(otherProps) : new JSONObject();
		// When the setting is on, the full organization name is shown as the label and the display
		// name goes to fname; otherwise the two are swapped.
		if(isOrgNameInDDL) {
	        toRet.put("fname", IAMEncoder.encodeJavaScript(label));
			toRet.put("label", IAMEncoder.encodeHTML(fullName));
		}
		else {
			toRet.put("label", IAMEncoder.encodeHTML(label));
			toRet.put("fname", IAMEncoder.encodeJavaScript(fullName));		}
		// org.json drops a key whose value is null, so entries with a null value or favourite flag
		// omit those keys.
		toRet.put("value", value);
		toRet.put("fav", favorite);
		return toRet;
	}
}
