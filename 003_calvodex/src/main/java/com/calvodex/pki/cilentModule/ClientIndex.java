/*
 * Serves the REST calls behind the client start page, the user's dashboard grid layout and the
 * per-user theme settings. processRequest picks a handler by apiName. Each handler finds the
 * logged-in user through PKIApiAuthentication and UserManagementUtil, reads or writes
 * PKI_DashBoard, PKI_DashBoardUserMapping or PKI_PersonalizeDetails through Persistence, and
 * answers through JsonResponse. Three built-in layout maps, chosen by role and by
 * PKIConstants.isKMPCloud, fill the dashboard when a user has no saved rows and when the layout is
 * reset. getClientIndex gathers branding, role, menu, redirect and theme data for the page shell
 * in two forms: one returns JSON and the other sends a response.
 */
package com.calvodex.pki.cilentModule;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.TwoFactorAuthUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.pki.PKIConstants;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.api.impl.AdminSettings;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.api.impl.PKIRebrandUtil;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.framework.management.KmpSystemProperties;
import com.calvodex.pki.role.PKIClientConfiguration;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pkiop.audit.PKIKeysAuditImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All work arrives through processRequest. The three verb-specific hooks at the end have empty
 * bodies.
 */
public class ClientIndex implements RESTApiModule {
    private static Logger logger = Logger.getLogger(ClientIndex.class.getName());
    /**
     * Default layout for an Administrator on a non-cloud install, keyed by grid name, with all
     * nine grids shown. Each inner map gives x, y, width and height, plus a display entry. That
     * entry holds a Boolean even though the declared value type is Integer. The raw inner HashMaps
     * let it through, and readers cast it back with (boolean).
     */
    private HashMap<String, HashMap<String,Integer>>    defaultDimenstion            = new HashMap<String, HashMap<String,Integer>>(){{
        put("all-certificates",new HashMap(){{
            put("x",1);
            put("y",1);
            put("height",11);
            put("width",10);
            put("display",true);
        }});
        put("alert",new HashMap(){{
            put("x",1);
            put("y",13);
            put("height",11);
            put("width",6);
            put("display",true);
        }});
        // Alert starts at x 1 with width 6, and 1 + 6 gives the x of 7 used here on the same y of
        // 13. Then 7 + 4 gives the x of 11 used by certificates-expire, also at y 13.
        put("status",new HashMap(){{
            put("x",7);
            put("y",13);
            put("height",11);
            put("width",4);
            put("display",true);
        }});
        put("operation",new HashMap(){{
            put("x",11);
            put("y",25);
            put("height",12);
            put("width",6);
            put("display",true);
        }});
        put("do_surfacing",new HashMap(){{
            put("x",1);
            put("y",37);
            put("height",11);
            put("width",6);
            put("display",true);
        }});
        put("device",new HashMap(){{
            put("x",7);
            put("y",25);
            put("height",12);
            put("width",4);
            put("display",true);
        }});
        put("linux",new HashMap(){{
            put("x",1);
            put("y",25);
            put("height",12);
            put("width",10);
            put("display",true);
        }});
        // Operation starts at y 25 with height 12, and 25 + 12 gives the y of 37 used here at the
        // same x of 11. Device likewise ends at 25 + 12 = 37, where do_surfacing starts.
        put("jobs",new HashMap(){{
            put("x",11);
            put("y",37);
            put("height",11);
            put("width",6);
            put("display",true);
        }});
        put("certificates-expire",new HashMap(){{
            put("x",11);
            put("y",13);
            put("height",11);
            put("width",6);
            put("display",true);
        }});
    }};

    /**
     * Layout used for every role other than Administrator, on cloud or not. Only all-certificates,
     * alert, status and certificates-expire carry display true. The other five are stored hidden,
     * and several of them share x 1, y 1 with all-certificates.
     */
    private HashMap<String, HashMap<String,Integer>>    defaultDimenstionSslUser            = new HashMap<String, HashMap<String,Integer>>(){{
        put("all-certificates",new HashMap(){{
            put("x",1);
            put("y",1);
            put("height",11);
            put("width",10);
            put("display",true);
        }});
        put("alert",new HashMap(){{
            put("x",1);
            put("y",25);
            put("height",11);
            put("width",10);
            put("display",true);
        }});
        put("status",new HashMap(){{
            put("x",11);
            put("y",13);
            put("height",11);
            put("width",6);
            put("display",true);
        }});
        put("operation",new HashMap(){{
            put("x",1);
            put("y",37);
            put("height",11);
            put("width",10);
            put("display",false);
        }});
        put("do_surfacing",new HashMap(){{
            put("x",1);
            put("y",1);
            put("height",11);
            put("width",10);
            put("display",false);
        }});
        put("device",new HashMap(){{
            put("x",1);
            put("y",1);
            put("height",11);
            put("width",10);
            put("display",false);
        }});
        put("linux",new HashMap(){{
            put("x",1);
            put("y",1);
            put("height",11);
            put("width",14);
            put("display",false);
        }});
        put("jobs",new HashMap(){{
            put("x",11);
            put("y",37);
            put("height",11);
            put("width",6);
            put("display",false);
        }});
        put("certificates-expire",new HashMap(){{
            put("x",11);
            put("y",25);
            put("height",11);
            put("width",6);
            put("display",true);
        }});
    }};
    /**
     * Layout for an Administrator when PKIConstants.isKMPCloud is set. Every position and size
     * matches defaultDimenstionSslUser. The only difference is that jobs, at x 11 and y 37, is
     * shown.
     */
    private HashMap<String, HashMap<String,Integer>>    defaultDimenstionCloudAdminUser            = new HashMap<String, HashMap<String,Integer>>(){{
        put("all-certificates",new HashMap(){{
            put("x",1);
            put("y",1);
            put("height",11);
            put("width",10);
            put("display",true);
        }});
        put("alert",new HashMap(){{
            put("x",1);
            put("y",25);
            put("height",11);
            put("width",10);
            put("display",true);
        }});
        put("status",new HashMap(){{
            put("x",11);
            put("y",13);
            put("height",11);
            put("width",6);
            put("display",true);
        }});
        put("operation",new HashMap(){{
            put("x",1);
            put("y",37);
            put("height",11);
            put("width",10);
            put("display",false);
        }});
        put("do_surfacing",new HashMap(){{
            put("x",1);
            put("y",1);
            put("height",11);
            put("width",10);
            put("display",false);
        }});
        put("device",new HashMap(){{
            put("x",1);
            put("y",1);
            put("height",11);
            put("width",10);
            put("display",false);
        }});
        put("linux",new HashMap(){{
            put("x",1);
            put("y",1);
            put("height",11);
            put("width",14);
            put("display",false);
        }});
        put("jobs",new HashMap(){{
            put("x",11);
            put("y",37);
            put("height",11);
            put("width",6);
            put("display",true);
        }});
        put("certificates-expire",new HashMap(){{
            put("x",11);
            put("y",25);
            put("height",11);
            put("width",6);
            put("display",true);
        }});
    }};

    /**
     * Lazily created shared instance. The three layout maps are instance fields, so every caller
     * that goes through getInstance reads the same maps.
     */
    private static ClientIndex inst = null;
    public static ClientIndex getInstance() throws Exception {
        if (inst == null) {
            inst = new ClientIndex();
        }
        return inst;
    }

    /**
     * Dispatches on params.apiName, compared without regard to case. An apiName that matches none
     * of the six branches does nothing and sends no response. Each handler sends its own reply:
     * saveDimensions answers with a Status map, and getDashboardData and startUpClient answer with
     * their payloads.
     */
    public void processRequest (ApiRequestParams params) throws Exception{
        if("startUpClient".equalsIgnoreCase(params.apiName)){
            getClientIndex(params);
        }else if("saveDimensions".equalsIgnoreCase(params.apiName)){
            updateDashBoardDetails(params,"update");
        }else if("getDashboardData".equalsIgnoreCase(params.apiName)){
            getDashboardDetails(params);
         }else if("resetDashboard".equalsIgnoreCase(params.apiName)){
            // The reset first writes the role's default layout to the user's mapping rows; reset
            // mode sends no response. resetDashBoardDetails then sends the same defaults back and
            // audits the reset, so the reply goes out only after the rows are stored.
            updateDashBoardDetails(params,"reset");
            resetDashBoardDetails(params);
        }else if("modifyGridDashboard".equalsIgnoreCase(params.apiName)){
            modifyGridDisplay(params);
        }else if("savePersonalizeOptions".equalsIgnoreCase(params.apiName)){
            savePersonalizeOptions(params);
        }
    }
    /**
     * Returns the four theme values for loginName. Each starts from a fixed default and is
     * overwritten by any stored PKI_PersonalizeDetails row. When several rows match, the last one
     * iterated wins. A lookup failure is logged at INFO and the values not yet overwritten are
     * kept, so callers always get all four keys.
     */
    private HashMap getPersonalizeOptions(String loginName){
        HashMap resultMap = new HashMap();
        String kmpTheme  = "light";
        String kmpSkin = "pmp_turgreen";
        String kmpFont = "zohopuvi_font";
        String kmpSideTab = "white-Topbar";
        try{
            DataObject dobj = containsPersonalizeOptions(loginName);
            // An empty result leaves all four defaults in place.
            if(!dobj.isEmpty()){
                Iterator itr = dobj.getRows("PKI_PersonalizeDetails");
                while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    kmpTheme = (String) row.get("PKI_THEME");
                    kmpSkin = (String) row.get("PKI_SKIN");
                    kmpFont = (String) row.get("PKI_FONT");
                    kmpSideTab = (String) row.get("PKI_SIDETAB");
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO,"Exception in fetching data in personalize table {0} ",e.getMessage());
        }
        resultMap.put("kmpTheme",kmpTheme);
        resultMap.put("kmpSkin",kmpSkin);
        resultMap.put("kmpFont",kmpFont);
        resultMap.put("kmpSideTab",kmpSideTab);

        return resultMap;
    }
    private DataObject containsPersonalizeOptions(String userName) throws Exception{
        long user_id = UserManagementUtil.getUserId(userName);
        return containsPersonalizeOptions(user_id);
    }
    /**
     * Fetches every PKI_PersonalizeDetails row whose USER_ID equals userId. An empty DataObject
     * means the user has never saved options.
     */
    private DataObject containsPersonalizeOptions(long userId) throws Exception{
        Persistence persistence = PKILookupUtil.getPersistence();
        DataObject dob = persistence.get("PKI_PersonalizeDetails",new Criteria(new Column("PKI_PersonalizeDetails","USER_ID"),userId,QueryConstants.EQUAL));
        return  dob;
    }
    /**
     * Upserts the user's theme row from four request parameters; a missing parameter arrives as
     * null from getParameter. On success the change is audited before the Success response goes
     * out. A DataAccessException is logged and rethrown wrapped in RuntimeException. Any other
     * exception is only logged, and then no response is sent.
     */
    private void savePersonalizeOptions(ApiRequestParams params) {
        String kmpTheme = params.request.getParameter("kmpTheme");
        String kmpSkin = params.request.getParameter("kmpSkin");
        String kmpFont = params.request.getParameter("kmpFont");
        // The request names this value kmpSideBarTheme, but it is stored in PKI_SIDETAB and
        // returned by getPersonalizeOptions under the key kmpSideTab.
        String kmpSideBarTheme = params.request.getParameter("kmpSideBarTheme");
        Persistence persistence = PKILookupUtil.getPersistence();
        String userName = PKIApiAuthentication.getInstance().getLoginName();
        long user_id = UserManagementUtil.getUserId(userName);
        try{
           DataObject dobj = containsPersonalizeOptions(user_id);
           Row row  = null;
           // No row yet, so a new one is built that carries USER_ID, and the next lookup by user
           // id finds it.
           if(dobj.isEmpty())
           {
               row = new Row("PKI_PersonalizeDetails");
               row.set("PKI_THEME",kmpTheme);
               row.set("PKI_SKIN",kmpSkin);
               row.set("PKI_FONT",kmpFont);
               row.set("PKI_SIDETAB",kmpSideBarTheme);
               row.set("USER_ID",user_id);
               dobj.addRow(row);
           }
           else{
               // getRow without criteria takes the first row of the result. USER_ID is set again
               // to the value it already holds.
               row =  dobj.getRow("PKI_PersonalizeDetails");
               row.set("PKI_THEME",kmpTheme);
               row.set("PKI_SKIN",kmpSkin);
               row.set("PKI_FONT",kmpFont);
               row.set("PKI_SIDETAB",kmpSideBarTheme);
               row.set("USER_ID",user_id);
               dobj.updateRow(row);
           }
            // A single update persists either the added row or the changed row, depending on which
            // branch ran.
            persistence.update(dobj);
           HashMap resultMap = new HashMap();
           resultMap.put("status","Success");
           HashMap auditMap = new HashMap();
           auditMap.put("operation", PKIOperations.AuditTypes.PKI_PERSONALIZE);
           auditMap.put("reason","pki.personalize.settings.updated");
           auditMap.put("userName",userName);
           AuditAPI.getInstance().populatePKIAudit(auditMap);
           JsonResponse.getInstance().sendMapResponse(params, resultMap);
        }catch(DataAccessException e){
            logger.log(Level.INFO,"Exception in the personalize constansts changes {0} ",e.getMessage());
            throw new RuntimeException(e);
        }catch(Exception ex){
            logger.log(Level.INFO,"Exception in the personalize constansts changes {0} ",ex.getMessage());
        }

    }

    /**
     * Shows the grids named in the selected JSON array and hides those in unSelected for the
     * current user. Both parameters must be JSON array text. It first runs updateDashBoardDetails
     * in update mode, so the request also needs a dimensions parameter. That call sends the only
     * response this request gets, and it sends it before the display flags below are written.
     */
    private void modifyGridDisplay(ApiRequestParams params) {
        String param1 = params.request.getParameter("selected");
        String param2 = params.request.getParameter("unSelected");
        JSONArray selected = new JSONArray(param1);
        JSONArray unSelected = new JSONArray(param2);
        Persistence persistence = PKILookupUtil.getPersistence();
        String userName = PKIApiAuthentication.getInstance().getLoginName();
        long user_id = 0l;
        try {
            user_id = UserManagementUtil.getUserId(userName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Joins the grid catalogue to this user's mapping rows, so each mapping row can be looked
        // up by the catalogue's GRID_NAME.
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DashBoard"));
        queryImpl.addSelectColumn(new Column("PKI_DashBoard", "*"));
        queryImpl.addSelectColumn(new Column("PKI_DashBoardUserMapping", "*"));
        queryImpl.addJoin(new Join("PKI_DashBoard","PKI_DashBoardUserMapping", new String[]{"GRID_ID"},
                new String[] {"GRID_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("PKI_DashBoardUserMapping","USER_ID"),user_id,QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);
        try {
            updateDashBoardDetails(params,"update");
            // Read after the update call, so rows that call just added are found and updated here
            // instead of being created again. dashDO holds the whole PKI_DashBoard table and
            // resolves a grid name to its GRID_ID for grids the user has no row for yet.
            DataObject dobj = persistence.get(queryImpl);
            DataObject dashDO = persistence.get("PKI_DashBoard",(Criteria)null);
            for(int i = 0; i<selected.length(); i++){
                String gridName = selected.getString(i);
                // The lookup matches GRID_NAME on the joined catalogue rows. Null means the user
                // has no mapping for this grid, so a new row is built with the grid's id and the
                // user's id.
                Row row = dobj.getRow("PKI_DashBoardUserMapping",new Criteria(new Column("PKI_DashBoard","GRID_NAME"), gridName,QueryConstants.EQUAL));
                boolean isNewRow = row == null;
                row = isNewRow ? new Row("PKI_DashBoardUserMapping") : row;
                if (isNewRow) {
                    row.set("GRID_ID", (long) dashDO.getValue("PKI_DashBoard","GRID_ID",new Criteria(new Column("PKI_DashBoard","GRID_NAME"),gridName,QueryConstants.EQUAL)));
                    row.set("USER_ID", user_id);
                }
                // A shown grid keeps its stored position and size; only the display flag changes.
                row.set("GRID_DISPLAY",true);
                if (isNewRow) {
                    dobj.addRow(row);
                } else {
                    dobj.updateRow(row);
                }
            }
            for(int i = 0; i<unSelected.length(); i++){
                String gridName = unSelected.getString(i);
                Row row = dobj.getRow("PKI_DashBoardUserMapping",new Criteria(new Column("PKI_DashBoard","GRID_NAME"), gridName,QueryConstants.EQUAL));
                boolean isNewRow = row == null;
                row = isNewRow ? new Row("PKI_DashBoardUserMapping") : row;
                if (isNewRow) {
                    row.set("GRID_ID", (long) dashDO.getValue("PKI_DashBoard","GRID_ID",new Criteria(new Column("PKI_DashBoard","GRID_NAME"),gridName,QueryConstants.EQUAL)));
                    row.set("USER_ID", user_id);
                }
                // Hiding a grid also zeroes GRID_X and GRID_Y but keeps width and height. For
                // example, a hidden status grid stored at x 7, y 13 becomes x 0, y 0.
                row.set("GRID_DISPLAY",false);
                row.set("GRID_X",0);
                row.set("GRID_Y",0);
                if (isNewRow) {
                    dobj.addRow(row);
                } else {
                    dobj.updateRow(row);
                }
            }
            // One update writes every added and changed row from both loops. A DataAccessException
            // is logged and rethrown wrapped, after the dimensions already stored by
            // updateDashBoardDetails.
            persistence.update(dobj);
        }catch (DataAccessException e) {
            logger.log(Level.INFO,"Exception in modifyGridDisplay {0} ", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the default layout map for the caller's role as the response, keyed by grid name, and
     * records a dashboard-reset audit entry. It writes nothing to the tables itself.
     * processRequest runs updateDashBoardDetails in reset mode just before to store the same map.
     */
    private void resetDashBoardDetails(ApiRequestParams params) {
        String roleNameFromDB = PKIApiAuthentication.getInstance().getUserRole();
        // Starts with the non-admin layout and switches only for Administrator: defaultDimenstion
        // on a non-cloud install, defaultDimenstionCloudAdminUser on cloud. Any other role, such
        // as Operator, keeps defaultDimenstionSslUser.
        HashMap<String, HashMap<String, Integer>> defaultDimensionForGrid = defaultDimenstionSslUser;
        if (!PKIConstants.isKMPCloud && roleNameFromDB.equals("Administrator")) {
            defaultDimensionForGrid = defaultDimenstion;
        } else if (PKIConstants.isKMPCloud && roleNameFromDB.equals("Administrator")) {
            defaultDimensionForGrid = defaultDimenstionCloudAdminUser;
        }
        JsonResponse.getInstance().sendMapResponse(params,defaultDimensionForGrid);
        String userName = PKIApiAuthentication.getInstance().getLoginName();
        HashMap auditMap = new HashMap();
        auditMap.put("operation", PKIOperations.AuditTypes.DASHBOARD_SETTINGS);
        auditMap.put("reason","pki.dashboard.reset");
        auditMap.put("userName",userName);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
    }

    /**
     * Sends the user's layout as a list under the key dimensions. Saved mapping rows are used when
     * any exist, ordered by GRID_ID ascending. Otherwise the role's default map is expanded into
     * entries of the same shape. A DataAccessException is logged and the response still goes out
     * with the entries gathered so far, possibly none.
     */
    private void getDashboardDetails(ApiRequestParams params) {
        ArrayList           list            = new ArrayList();
        String userName = PKIApiAuthentication.getInstance().getLoginName();
        long user_id = 0l;
        try {
            user_id = UserManagementUtil.getUserId(userName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Persistence persistence    =   PKILookupUtil.getPersistence();
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DashBoard"));
        queryImpl.addSelectColumn(new Column("PKI_DashBoard","*"));
        queryImpl.addSelectColumn(new Column("PKI_DashBoardUserMapping","*"));
        queryImpl.addJoin(new Join("PKI_DashBoard","PKI_DashBoardUserMapping", new String[]{"GRID_ID"},
                                    new String[]{"GRID_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("PKI_DashBoardUserMapping","USER_ID"), user_id, QueryConstants.EQUAL);
        SortColumn sortCol = new SortColumn("PKI_DashBoard","GRID_ID",true);
        queryImpl.addSortColumn(sortCol);
        queryImpl.setCriteria(criteria);
        HashMap map     = new HashMap();
        try{
            DataObject  dobj            = persistence.get(queryImpl);
            if(!dobj.isEmpty()){
                Iterator itr = dobj.getRows("PKI_DashBoardUserMapping");
                while(itr.hasNext()){
                    Row     row      = (Row)itr.next();
                    long grid_id     = (long)row.get("GRID_ID");
                    // GRID_NAME comes from the joined PKI_DashBoard rows in the same DataObject,
                    // matched on this row's GRID_ID.
                    String gridName = (String)dobj.getValue("PKI_DashBoard","GRID_NAME",new Criteria(new Column("PKI_DashBoard","GRID_ID"),grid_id,QueryConstants.EQUAL));
                    String key  = gridName;
                    HashMap<String ,Object> gridDimensions = new HashMap<String, Object>();
                    // Shown grids report x, y, height and width. Hidden grids report only height
                    // and width, so the client gets no position for them from saved rows.
                    if((boolean)row.get("GRID_DISPLAY")) {
                        gridDimensions.put("gridName", gridName);
                        gridDimensions.put("x", (int) row.get("GRID_X"));
                        gridDimensions.put("y", (int) row.get("GRID_Y"));
                        gridDimensions.put("height", (int) row.get("GRID_HEIGHT"));
                        gridDimensions.put("width", (int) row.get("GRID_WIDTH"));
                        gridDimensions.put("display", true);
                    }else{
                        gridDimensions.put("gridName", gridName);
                        gridDimensions.put("display", false);
                        gridDimensions.put("height", (int) row.get("GRID_HEIGHT"));
                        gridDimensions.put("width", (int) row.get("GRID_WIDTH"));
                    }
                    list.add(gridDimensions);
                }
            }else{
                String roleNameFromDB = PKIApiAuthentication.getInstance().getUserRole();
                HashMap<String, HashMap<String, Integer>> defaultDimensionForGrid = defaultDimenstionSslUser;
                if (!PKIConstants.isKMPCloud && roleNameFromDB.equals("Administrator")) {
                    defaultDimensionForGrid = defaultDimenstion;
                } else if (PKIConstants.isKMPCloud && roleNameFromDB.equals("Administrator")) {
                    defaultDimensionForGrid = defaultDimenstionCloudAdminUser;
                }
                // Default entries follow HashMap key order, not a fixed grid order. Their x, y,
                // size and display values are copied as stored, including the positions of hidden
                // grids.
                for(String key: defaultDimensionForGrid.keySet()) {
                    HashMap<String ,Object> gridDimensions = new HashMap<String, Object>();
                    HashMap innerDim = defaultDimensionForGrid.get(key);
                    String gridName = key;
                    gridDimensions.put("gridName", gridName);
                    gridDimensions.put("x",(int)innerDim.get("x"));
                    gridDimensions.put("y", (int) innerDim.get("y"));
                    gridDimensions.put("height", (int) innerDim.get("height"));
                    gridDimensions.put("width", (int) innerDim.get("width"));
                    gridDimensions.put("display", (boolean) innerDim.get("display"));
                    list.add(gridDimensions);
                }
            }
        }catch(DataAccessException e){
            logger.log(Level.INFO,"Exception in getDashboardDetails {0} ",e.getMessage());
        }
        map.put("dimensions",list);
        JsonResponse.getInstance().sendMapResponse(params,map);

    }

    /**
     * Writes a layout to the user's PKI_DashBoardUserMapping rows. Reset mode takes the role's
     * default map. Update mode parses the dimensions request parameter, a JSON object keyed by
     * grid name whose values hold x, y, width, height and display. The callers in this class pass
     * only update or reset. Only update mode audits and sends a response; in reset mode
     * resetDashBoardDetails does both.
     */
    public void updateDashBoardDetails(ApiRequestParams params,String reset) {
        Persistence persistence    =   PKILookupUtil.getPersistence();
        String userName = PKIApiAuthentication.getInstance().getLoginName();
        long user_id;
        try {
            user_id = UserManagementUtil.getUserId(userName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DashBoard"));
        queryImpl.addSelectColumn(new Column("PKI_DashBoard","*"));
        queryImpl.addSelectColumn(new Column("PKI_DashBoardUserMapping","*"));
        queryImpl.addJoin(new Join("PKI_DashBoard","PKI_DashBoardUserMapping", new String[]{"GRID_ID"},
                new String[]{"GRID_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("PKI_DashBoardUserMapping","USER_ID"), user_id, QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);
        DataObject dobj = null;
        HashMap<String, String> resultMap = new HashMap<String, String>();
        try {
            dobj = persistence.get(queryImpl);
            // dashDO, the whole grid catalogue, maps each grid name to the GRID_ID needed for rows
            // that must be created.
            DataObject dashDO = persistence.get("PKI_DashBoard",(Criteria)null);
            HashMap dimensionStore = new HashMap();
            JSONObject jObject = null;
            // Uses the same role rule as resetDashBoardDetails. new JSONObject(map) converts the
            // nested default maps, so they are walked exactly like posted JSON.
            if(reset.equalsIgnoreCase("reset")){
                String roleNameFromDB = PKIApiAuthentication.getInstance().getUserRole();
                if (!PKIConstants.isKMPCloud && roleNameFromDB.equals("Administrator")) {
                    jObject = new JSONObject(defaultDimenstion);
                } else if (PKIConstants.isKMPCloud && roleNameFromDB.equals("Administrator")) {
                    jObject = new JSONObject(defaultDimenstionCloudAdminUser);
                } else {
                    jObject = new JSONObject(defaultDimenstionSslUser);
                }
            }else if(reset.equalsIgnoreCase("update")){
                String param  = params.request.getParameter("dimensions");
                jObject = new JSONObject(param);
            }
            Iterator<String> keys = jObject.keys();
            // When the user has no mapping rows at all, every grid in the input is added.
            // Otherwise only grids without a row are added and the rest are updated.
            boolean isAdd = true;
            if(!dobj.isEmpty()){
                isAdd = false;
            }
            while (keys.hasNext()) {
                String key = keys.next();
                String gridName = key;
                boolean isNewGrid = false;
                Row row = dobj.getRow("PKI_DashBoardUserMapping",new Criteria(new Column("PKI_DashBoard","GRID_NAME"),gridName,QueryConstants.EQUAL));
                long gridId =(long) dashDO.getValue("PKI_DashBoard","GRID_ID",new Criteria(new Column("PKI_DashBoard","GRID_NAME"),gridName,QueryConstants.EQUAL));
                JSONObject value = null;
                if(reset.equalsIgnoreCase("reset")){
                    value = (JSONObject)jObject.getJSONObject(key);
                }else if(reset.equalsIgnoreCase("update")){
                    value = (JSONObject)jObject.getJSONObject(key);
                }
                Iterator<String> itr = value.keys();
                HashMap subDimensionMap = new HashMap();
                // A new row starts with only GRID_ID and USER_ID. On an existing row, any key
                // missing from the grid's object leaves that column unchanged.
                if(isAdd || (row == null)) {
                    isNewGrid = true;
                    row = new Row("PKI_DashBoardUserMapping");
                    row.set("GRID_ID", gridId);
                    row.set("USER_ID", user_id);
                }
                // The display value is read as a Boolean and skips the int cast. Every other key
                // is cast to int, and keys other than x, y, width and height are then ignored. For
                // example, {"x":7,"y":13,"width":4,"height":11,"display":true} sets GRID_X 7,
                // GRID_Y 13, GRID_WIDTH 4, GRID_HEIGHT 11 and GRID_DISPLAY true.
                while (itr.hasNext()) {
                    String pos = itr.next();
                    if(pos.equalsIgnoreCase("display")){
                        boolean bool = (boolean)value.get(pos);
                        row.set("GRID_DISPLAY",bool);
                        continue;
                    }
                    int dimension = (int)value.get(pos);
                    if(pos.equalsIgnoreCase("x")) {
                        row.set("GRID_X", dimension);
                    }else if(pos.equalsIgnoreCase("y")){
                        row.set("GRID_Y", dimension);
                    }else if(pos.equalsIgnoreCase("width")){
                        row.set("GRID_WIDTH", dimension);
                    }else if(pos.equalsIgnoreCase("height")){
                        row.set("GRID_HEIGHT", dimension);
                    }
                }
                if (isAdd || isNewGrid) {
                    dobj.addRow(row);
                } else {
                    dobj.updateRow(row);
                }
            }
            // All rows go out in one update, and only after it succeeds is an update-mode change
            // audited.
            persistence.update(dobj);
            resultMap.put("Status","Success");
            if("update".equals(reset)) {
                HashMap auditMap = new HashMap();
                auditMap.put("operation", PKIOperations.AuditTypes.DASHBOARD_SETTINGS);
                auditMap.put("reason", "pki.dashboard.updated");
                auditMap.put("userName", userName);
                AuditAPI.getInstance().populatePKIAudit(auditMap);
            }
        }  catch (DataAccessException e) {
            resultMap.put("Status","Failure");
            throw new RuntimeException(e);
        }
        // Reset mode sends nothing here because resetDashBoardDetails answers right after.
        if(reset.equalsIgnoreCase("update"))
             JsonResponse.getInstance().sendMapResponse(params, resultMap);
    }
    /**
     * Builds and returns the JSON the page shell needs, without sending it. It holds branding,
     * user name and role, side menus per category, dashboard config and theme options. On
     * non-cloud installs it also holds message and redirect flags. redirect is true when the
     * request has no user principal, yet the rest of the data is still collected.
     */
    public JSONObject getClientIndex(HttpServletRequest request, HttpServletResponse response) throws Exception{
        boolean redirect=false;
        if(request.getUserPrincipal() == null){
            redirect=true;
        }
        JSONObject resultMap = new JSONObject();
        // title and productName both come from productFullName, and productKey comes from
        // productName.
        HashMap<String,String> reb = PKIRebrandUtil.getNewBrandName();
        String title = reb.get("productFullName");
        String productName = reb.get("productFullName");
        String productKey = reb.get("productName");
        String brandPlusProductName = reb.get("brandPlusProductName");
        String logoLocation = reb.get("fileName");
        String userName = PKIApiAuthentication.getInstance().getLoginName();
        String userRole = PKIApiAuthentication.getInstance().getUserRole();
        String kmpVersion = "7151";
        String cliUser = null;
        if (!PKIConstants.isKMPCloud){
            String roleNameFromDB = PKIApiAuthentication.getInstance().getUserRole();
            if(roleNameFromDB.equals("Administrator")){
                userRole =  "Administrator";
                KMPMgmtUtil.isAnyMsgToDisplay();
            }else if(roleNameFromDB.equals("Operator")){
                userRole = "Operator";
            }else{
                // Roles other than Administrator and Operator lose their first four characters, so
                // a stored role xxxxAuditor is reported as Auditor. A role name shorter than four
                // characters makes substring throw StringIndexOutOfBoundsException.
                userRole = roleNameFromDB.substring(4);
            }
            KMPMgmtUtil.doLVCheck();
            // The message check runs after doLVCheck. A pending message takes priority, and when
            // one exists the conf-path check below is skipped.
            boolean isAnyMsgToDisplay = KMPMgmtUtil.isAnyMsgToDisplay();
            String msgToDisplay = "";
            boolean redirectPage1 = false;
            boolean redirectPage2 = false;
            boolean redirectPage3 = false;
            if (isAnyMsgToDisplay) {
                msgToDisplay = KMPMgmtUtil.getMsgToDisplay();
            } else if (userRole.equals("Administrator")) {
                // flag when the configured key path still lies under the default conf folder
                File currentDir = new File(".");
                String path;
                try {
                    path = currentDir.getCanonicalPath();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                File canonicalDir = new File(path);
                String parentPath = canonicalDir.getParent();
                String curConfPath;
                try {
                    curConfPath = ClientUtil.getConfKeyPath();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                String confPath = parentPath + File.separator + "conf";
                // contains is a substring test, so any key path that includes the conf folder
                // path, such as a file inside that folder, sets the flag.
                if(curConfPath != null && curConfPath.contains(confPath)){
                    redirectPage1 = true;
                }
            }

            // Only the login names admin and guest are checked for an unchanged default password.
            if(userName.equals("admin") || userName.equals("guest")) {
                boolean isAdminPassNotChanged = UserManagementUtil.checkAdminDefaultPassword(userName);
                if (isAdminPassNotChanged) {
                    redirectPage2 = true;
                }
            }

            // A CHANGE_PWD_ON_LOGIN flag on the account also sets redirectPage2. Any failure here
            // is logged and leaves the flag as it was.
            try {
                String domainName = AuthUtil.getUserCredential().getDomainName();
                try {
                    // A null or empty domain falls back to the schema default of
                    // AaaLogin.DOMAINNAME. If the metadata lookup fails, the original value is
                    // kept.
                    domainName = (domainName == null || domainName.isEmpty()) ? (String) MetaDataUtil.getTableDefinitionByName("AaaLogin").getColumnDefinitionByName("DOMAINNAME").getDefaultValue() : domainName;
                } catch (MetaDataException e) {
                    logger.log(Level.INFO, "Exception occured while obtaining default of [AAALOGIN.DOMAINNAME]", e);
                }
                DataObject accountDO = AuthDBUtil.getAccountDO(userName, AuthUtil.getUserCredential().getServiceName(), domainName);
                boolean shouldUserChangePassword = (boolean) accountDO.getFirstValue("AaaPasswordStatus", "CHANGE_PWD_ON_LOGIN");
                if (shouldUserChangePassword) {
                    redirectPage2 = true;
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "failed to show change password page after forgotpassword password change happened {0} ", e.getMessage());
            }

            // The two-factor result is cached in the session as the string true or false, so the
            // check runs once per session. It is skipped while no user id is found.
            String isTwoFactorAuthConfigureStepNeeded = (String) request.getSession().getAttribute("ISTWOFACTORAUTHCONFIGURESTEPNEEDED");
            Long userId = PersistenceHandler.getUserId(request);
            try {
                // A login audit entry is written on each call. A failure there is logged and does
                // not stop the page data.
                PKIKeysAuditImpl.getInstance().populateUserLoginAudit(request, userId, userName);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception in populating user audit {0} " ,e.getMessage());
            }
            if (isTwoFactorAuthConfigureStepNeeded == null && userId != null) {
                try {
                    isTwoFactorAuthConfigureStepNeeded = TwoFactorAuthUtils.isTwoFactorAuthConfigureStepNeeded(userId, request.getSession()) ? "true" : "false";
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                request.getSession().setAttribute("ISTWOFACTORAUTHCONFIGURESTEPNEEDED", isTwoFactorAuthConfigureStepNeeded);
            }
            if ("true".equals(isTwoFactorAuthConfigureStepNeeded)) {
                redirectPage3 = true;
            }

            resultMap.put("isAnyMsgToDisplay", isAnyMsgToDisplay);
            resultMap.put("msgToDisplay", msgToDisplay);
            resultMap.put("redirectPage1", redirectPage1);
            resultMap.put("redirectPage2", redirectPage2);
            resultMap.put("redirectPage3", redirectPage3);
        }else{
            // Cloud installs get only the contact URL, in place of the message and redirect
            // fields.
            resultMap.put("userContactUrl",KMPMgmtUtil.getUserContactUrl());
        }
        JSONObject obj = new JSONObject();
        List roleList = PKIApiAuthentication.getInstance().getUserRoleList();
        try {
            // Each category's menus come from PKIClientConfiguration for the user's roles. Any
            // exception is swallowed, leaving obj with the categories put before the failure.
            obj.put("SSH",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "SSH"));
            obj.put("SSL",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "SSL"));
            obj.put("Dashboard",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "Dashboard"));
            obj.put("Discovery",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "Discovery"));
            obj.put("Schedule",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "Schedule"));
            obj.put("Settings",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "Settings"));
            obj.put("Reports",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "Reports"));
        }catch (Exception e){

        }
        AdminSettings adminSet = new AdminSettings();
        String lic_type ;
        try {
            lic_type  = adminSet.getDashboardConfig(userName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String I18NScript = I18N.generateI18NScript();
        String encodedUserRole = IAMEncoder.encodeJavaScript(userRole);
        String demoUser = KmpSystemProperties.getProperty("demo.server.demouser");
        String isLinux = System.getProperty("os.name");
        boolean isCloud = PKIConstants.isKMPCloud;
        // isLinux carries the os.name value, except that a name containing Mac, or any cloud
        // install, is reported as Linux.
        if (isLinux.contains("Mac")) {
            isLinux = "Linux";
        }
        if (isCloud){
            isLinux = "Linux";
        }
        String encodedUserName = IAMEncoder.encodeJavaScript(userName);
        boolean isDotNetAvailable = PKIClientUtil.isDotNetAvailable;
        // The session timeout, in seconds as the servlet API defines it.
        int maxInactiveInterval = request.getSession().getMaxInactiveInterval();
        //Personalize  starts
        HashMap personalizeContent = getPersonalizeOptions(userName);
        resultMap.put("kmpTheme",personalizeContent.get("kmpTheme"));
        resultMap.put("kmpFont",personalizeContent.get("kmpFont"));
        resultMap.put("kmpSkin",personalizeContent.get("kmpSkin"));
        resultMap.put("kmpSideTab",personalizeContent.get("kmpSideTab"));

        // Personalize ends

        resultMap.put("redirect",redirect);
        resultMap.put("title",title);
        resultMap.put("productKey",productKey);
        resultMap.put("productName",productName);
        resultMap.put("brandPlusProductName",brandPlusProductName);
        resultMap.put("logoLocation",logoLocation);
        resultMap.put("userName",userName);
        resultMap.put("userRole",userRole);
        resultMap.put("kmpVersion",kmpVersion);
        resultMap.put("cliUser",cliUser);
        resultMap.put("I18NScript",I18NScript);
        resultMap.put("pkiJson",obj);
        resultMap.put("lic_type",lic_type);
        resultMap.put("encodedUserRole",encodedUserRole);
        resultMap.put("demoUser",demoUser);
        resultMap.put("isLinux",isLinux);
        resultMap.put("isCloud",isCloud);
        resultMap.put("encodedUserName",encodedUserName);
        resultMap.put("isDotNetAvailable",isDotNetAvailable);
        resultMap.put("maxInactiveInterval",maxInactiveInterval);


        return resultMap;
    }
    /**
     * Sends a map with mostly the same fields as the JSON-returning overload, with these
     * differences. The role is passed through unchanged. Redirect targets are page names instead
     * of booleans. The account password-change flag and the login audit are not consulted.
     * isCloud, isDotNetAvailable and userContactUrl are absent.
     */
    public void getClientIndex(ApiRequestParams  params) throws Exception
    {
        boolean redirect=false;
        if(params.request.getUserPrincipal() == null){
            redirect=true;
        }
        HashMap<String,Object> resultMap = new HashMap<String,Object>();
        HashMap<String,String> reb = PKIRebrandUtil.getNewBrandName();
        String title = reb.get("productFullName");
        String productName = reb.get("productFullName");
        String productKey = reb.get("productName");
        String brandPlusProductName = reb.get("brandPlusProductName");
        String logoLocation = reb.get("fileName");
        String userName = PKIApiAuthentication.getInstance().getLoginName();
        String userRole = PKIApiAuthentication.getInstance().getUserRole();
        String kmpVersion = "7151";
        String cliUser = null;
        if(!PKIConstants.isKMPCloud) {
            KMPMgmtUtil.doLVCheck();
            boolean isAnyMsgToDisplay = KMPMgmtUtil.isAnyMsgToDisplay();
            String msgToDisplay = "";
            String redirectPage1 = "";
            String redirectPage2 = "";
            // As in the other overload, a pending message skips the conf-path check.
            if (isAnyMsgToDisplay) {
                msgToDisplay = KMPMgmtUtil.getMsgToDisplay();
            } else if (userRole.equals("Administrator")) {
                File currentDir = new File(".");
                String path;
                try {
                    path = currentDir.getCanonicalPath();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                File canonicalDir = new File(path);
                // This compares against the conf folder beside the working directory. If it
                // resolves to /opt/x/bin, the path checked is /opt/x/conf.
                String parentPath = canonicalDir.getParent();
                String curConfPath;
                try {
                    curConfPath = ClientUtil.getConfKeyPath();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                String confPath = parentPath + File.separator + "conf";
                if(curConfPath != null && curConfPath.contains(confPath)){
                    redirectPage1 = "SecurityWarning.jsp";
                }
            }

            if(userName.equals("admin") || userName.equals("guest")) {
                boolean isAdminPassNotChanged = UserManagementUtil.checkAdminDefaultPassword(userName);
                if (isAdminPassNotChanged) {
                    // Names changepassword.jsp for admin or guest still using the default
                    // password.
                    redirectPage2 = "changepassword.jsp";
                }
            }

            String isTwoFactorAuthConfigureStepNeeded = (String) params.request.getSession().getAttribute("ISTWOFACTORAUTHCONFIGURESTEPNEEDED");
            Long userId = PersistenceHandler.getUserId(params.request);
            if (isTwoFactorAuthConfigureStepNeeded == null && userId != null) {
                try {
                    isTwoFactorAuthConfigureStepNeeded = TwoFactorAuthUtils.isTwoFactorAuthConfigureStepNeeded(userId, params.request.getSession()) ? "true" : "false";
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                params.request.getSession().setAttribute("ISTWOFACTORAUTHCONFIGURESTEPNEEDED", isTwoFactorAuthConfigureStepNeeded);
            }
            if ("true".equals(isTwoFactorAuthConfigureStepNeeded)) {
                // A pending two-factor setup overwrites redirectPage2, so it wins over the
                // change-password page.
                redirectPage2 = "/pkilogin/secondlogin.jsp";
            }

            resultMap.put("isAnyMsgToDisplay", isAnyMsgToDisplay);
            resultMap.put("msgToDisplay", msgToDisplay);
            resultMap.put("redirectPage1", redirectPage1);
            resultMap.put("redirectPage2", redirectPage2);
        }

        JSONObject obj = new JSONObject();
        List roleList = PKIApiAuthentication.getInstance().getUserRoleList();

        // As in the other overload, menu failures are swallowed, keeping the categories already
        // put.
        try {
            obj.put("SSH",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "SSH"));
            obj.put("SSL",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "SSL"));
            obj.put("Dashboard",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "Dashboard"));
            obj.put("Discovery",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "Discovery"));
            obj.put("Schedule",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "Schedule"));
            obj.put("Settings",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "Settings"));
            obj.put("Reports",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList, "Reports"));
        }catch (Exception e){

        }
        AdminSettings adminSet = new AdminSettings();
        String lic_type ;
        try {
            lic_type  = adminSet.getDashboardConfig(userName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String I18NScript = I18N.generateI18NScript();
        String encodedUserRole = IAMEncoder.encodeJavaScript(userRole);
        String demoUser = KmpSystemProperties.getProperty("demo.server.demouser");
        String isLinux = System.getProperty("os.name");
        String encodedUserName = userName;
        int maxInactiveInterval = params.request.getSession().getMaxInactiveInterval();
        //Personalize  starts
        HashMap personalizeContent = getPersonalizeOptions(userName);
        resultMap.put("kmpTheme",personalizeContent.get("kmpTheme"));
        resultMap.put("kmpFont",personalizeContent.get("kmpFont"));
        resultMap.put("kmpSkin",personalizeContent.get("kmpSkin"));
        resultMap.put("kmpSideTab",personalizeContent.get("kmpSideTab"));

        // Personalize ends

        resultMap.put("redirect",redirect);
        resultMap.put("title",title);
        resultMap.put("productKey",productKey);
        resultMap.put("productName",productName);
        resultMap.put("brandPlusProductName",brandPlusProductName);
        resultMap.put("logoLocation",logoLocation);
        resultMap.put("userName",userName);
        resultMap.put("userRole",userRole);
        resultMap.put("kmpVersion",kmpVersion);
        resultMap.put("cliUser",cliUser);
        resultMap.put("I18NScript",I18NScript);
        resultMap.put("pkiJson",obj);
        resultMap.put("lic_type",lic_type);
        resultMap.put("encodedUserRole",encodedUserRole);
        resultMap.put("demoUser",demoUser);
        resultMap.put("isLinux",isLinux);
        resultMap.put("encodedUserName",encodedUserName);
        resultMap.put("maxInactiveInterval",maxInactiveInterval);


        // The response is sent here; nothing is returned.
        JsonResponse.getInstance().sendMapResponse(params,resultMap);
    }

    /**
     * processGet, processPut and processDelete have no bodies, so requests routed to them get no
     * action and no response from this class.
     */
    public void processGet(ApiRequestParams params) throws Exception {

    }

    public void processPut(ApiRequestParams params) throws Exception {

    }

    public void processDelete(ApiRequestParams params) throws Exception {

    }
}
