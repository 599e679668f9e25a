/*
 * Narrows the query behind the two organization request list views to a single organization when
 * an ORGANIZATIONID request parameter is given. For every other view, the query goes to the
 * parent's criteria handling unchanged.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.components.table.CSRTableController;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Logger;

public class OrgRequestController extends CSRTableController implements WebConstants{
	
	Logger log = Logger.getLogger(OrgRequestController.class.getName());
	
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			String viewName = viewCtx.getModel().getViewName();
			// OrganizationRequestList filters on the organization admin table's column, and
			// UserGroupOrganizationRequestList filters on the org user group table's column.
			if(viewName !=null && ("OrganizationRequestList".equals(viewName) || "UserGroupOrganizationRequestList".equals(viewName))){
				Object orgId= viewCtx.getRequest().getParameter("ORGANIZATIONID");
				Criteria criteria = query.getCriteria();
				Column col = "OrganizationRequestList".equals(viewName) ? new Column("Ptrx_OrganizationAdmin","ORGANIZATIONID") : new Column("Ptrx_OrgUserGroup","ORGANIZATIONID");
				Criteria orgIdCrit = null;
				// With no parameter, the "not equal to null" criterion keeps rows whatever their
				// organization id.
				if(orgId == null){
					orgIdCrit = new Criteria(col, null, QueryConstants.NOT_EQUAL);
				}
				else {
					orgIdCrit = new Criteria(col, orgId.toString(), QueryConstants.EQUAL);
				}
				// The new criterion is ANDed onto any existing one, so earlier filters stay in
				// force.
				if(criteria != null) {
					criteria = criteria.and(orgIdCrit);
				}
				else {
					criteria = orgIdCrit;
				}
				query.setCriteria(criteria);
			}
			super.setCriteria(query,viewCtx);
		} catch (Exception ex) {
			log.info("Exception Occured while setCriteria");
			throw new RuntimeException(ex);
		}
	}
}
