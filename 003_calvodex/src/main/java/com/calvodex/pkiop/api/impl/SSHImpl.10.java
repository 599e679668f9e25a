package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.api.impl.CertRequest;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.SSHUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SSH key and credential handling: looking up SSL resources for a schedule, collecting
 * selected and listed SSH keys, resolving key identifiers from key groups and user groups,
 * and importing credentials from an uploaded file.
 */
public class SSHImpl implements RESTApiModule{

    private static Logger logger = Logger.getLogger(SSHImpl.class.getName());

	/**
	 * LISTEDDEVICES is always present and holds the SSL resources not linked to the schedule. It
	 * is an empty array when there is no certificate data. SELECTEDDEVICES appears only when the
	 * schedule names resources that still exist. A schedule_id of -1 skips the schedule lookup, so
	 * every resource is listed.
	 */
	public JSONObject getSlectdeSSLResourcesForSchedule(long schedule_id) throws Exception
    {
        JSONObject map = new JSONObject();
        Criteria criteria = null;
        Iterator itr = null;
        Row row = null;
        JSONArray allList = new JSONArray();
        JSONArray selectedList = new JSONArray();
        JSONArray unSelectedList = new JSONArray();
        //To get the SSLDevices
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", criteria);
        if(!dobj.isEmpty()){
            itr = dobj.getRows("PKI_SSLCoreCertData");
            while(itr.hasNext())
            {
                JSONObject user_map = new JSONObject();
                row = (Row)itr.next();
                user_map.put("res_id",(Object) row.get("SSL_RESOURCEID"));
                user_map.put("res_name",(Object) row.get("CERT_DOMAIN_NAME"));
                allList.put(user_map);
            }

            if(schedule_id!=-1){
                criteria = new Criteria(new Column("PKI_SSLExpiry", "INSTANCE_ID"), schedule_id, QueryConstants.EQUAL);
                dobj = PKILookupUtil.getPersistence().get("PKI_SSLExpiry", criteria);
                if(!dobj.isEmpty()){
                    if(dobj.getFirstValue("PKI_SSLExpiry", "SSL_ID")!=null && !dobj.getFirstValue("PKI_SSLExpiry", "SSL_ID").equals("")){
                        String resids =(String) dobj.getFirstValue("PKI_SSLExpiry", "SSL_ID");
                        // SSL_ID holds comma-separated SSL_RESOURCEID values, e.g. "12,15".
                        String res[]=resids.split(",");
                        criteria = new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), res, QueryConstants.IN);
                        dobj = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", criteria);
                        if(!dobj.isEmpty()){
                            Iterator itr1 = dobj.getRows("PKI_SSLCoreCertData");
                            while(itr1.hasNext())
                            {
                                JSONObject user_map = new JSONObject();
                                row = (Row)itr1.next();
                                user_map.put("res_id",(Object) row.get("SSL_RESOURCEID"));
                                user_map.put("res_name",(Object) row.get("CERT_DOMAIN_NAME"));
                                selectedList.put(user_map);
                            }
                            map.put("SELECTEDDEVICES", selectedList);
                        }
                    }
                }
            }
            String value;
            for(int i=0;i<allList.length();i++)
            {
                value = allList.get(i).toString();
                // An entry stays out of the listed set when its JSON text occurs inside the JSON
                // text of the selected list. Both are built from the same two columns, so the same
                // row yields the same text.
                if(!selectedList.toString().contains(value))
                {
                    unSelectedList.put(allList.get(i));
                }
            }
        }
        map.put("LISTEDDEVICES", unSelectedList);
        return map;

    }

    /**
     * keyId is a comma-separated list of PRIVATEKEYIDs. "Selected" holds those keys and "Listed"
     * holds the rest. With a null keyId, Selected is empty and the second lookup runs with a null
     * criteria. Key names are HTML-encoded. Returns null if any lookup fails.
     */
    public HashMap getSelectedKeysList(String keyId) {
        try {
            HashMap map = new HashMap();
            DataObject dobj = null;
            Row row = null;
            Iterator itr = null;
            ArrayList list = new ArrayList();
            Criteria criteria = null;
            //get the Selected keys for the schedule
            if(keyId!=null) {
                String[] keyIds = keyId.split(",");
                criteria = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyIds, QueryConstants.IN);
                dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", criteria);
                if (!dobj.isEmpty()) {
                    itr = dobj.getRows("PKI_SSHPrivPubKeys");
                    while (itr.hasNext()) {
                        row = (Row) itr.next();
                        HashMap sel_map = new HashMap();
                        sel_map.put("KeyId", (Long) row.get("PRIVATEKEYID"));
                        sel_map.put("KeyName", IAMEncoder.encodeHTML((String) row.get("KEYNAME")));
                        list.add(sel_map);
                    }
                }
            }
            map.put("Selected", list);
            //get all the remaining keys with respect to the selected keys
            if(keyId!=null) {
                String[] keyIds = keyId.split(",");
                criteria = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyIds, QueryConstants.NOT_IN);
            }
            dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", criteria);
            itr = dobj.getRows("PKI_SSHPrivPubKeys");

            list = new ArrayList();
            while(itr.hasNext())
            {
                row = (Row)itr.next();
                HashMap li_map = new HashMap();
                li_map.put("KeyId",(Long)row.get("PRIVATEKEYID"));
                li_map.put("KeyName",IAMEncoder.encodeHTML((String)row.get("KEYNAME")));
                list.add(li_map);
            }
            map.put("Listed", list);

            return map;
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "Exception in getSelectedKeysList : ", ex);
        }
        return null;
    }


    /*
     * To get the keyIds for the selected KeysGroups
     */
    public String getKeyGroupKeyIds(String keyGroupIds,String loginName) throws Exception {
        // Returns null when no key group criteria can be built or no keys match. Otherwise the ids
        // are joined by commas, e.g. "3,7". loginName is passed to the key lookup alongside the
        // criteria.
        Criteria criteria = SSHUtil.getInstance().getKeysGroupCriteria(keyGroupIds);
        String keyIds= null;
        if(criteria==null)
        {
            return keyIds;
        }
        DataObject dobj = SSHUtil.getInstance().getSSHKeysListDO(criteria, loginName);
        Iterator itr = dobj.getRows("PKI_SSHPrivPubKeys");

        if (!dobj.isEmpty()) {
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                String kid = row.get("PRIVATEKEYID").toString();
                if(keyIds==null) {
                    keyIds = kid;
                }
                else {
                    keyIds = keyIds + ',' + kid;
                }
            }
        }

        return keyIds;

    }
    /*
     * To get the keyIds for the selected UserGroups
     */
    public String getUserGroupKeyIds(String userGroupIds) throws Exception {
        String keyids = null;
        Criteria criteria = null;
        // Uses the login name of the current API caller, not a parameter.
        criteria = SSHUtil.getInstance().getUsersGroupCriteria(userGroupIds, PKIApiAuthentication.getInstance().getLoginName());
        keyids = getKeyIdsBasedOnUserCriteria(criteria);
        return keyids;
    }

    /**
     * Returns the distinct PRIVATEKEYIDs mapped to resource users matching the criteria, as one
     * comma-separated string in PRIVATEKEYID sort order. Returns null when criteria is null or
     * nothing matches.
     */
    public String getKeyIdsBasedOnUserCriteria(Criteria criteria) {
        String keyids = null;
        if(criteria==null)
        {
            return keyids;
        }
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "MAPPINGID"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "REUSERID"));
            sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "VERSION_ID"));
            sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"));
            sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "USERNAME"));
            sq.addSelectColumn(new Column("Resources", "RESOURCEID"));
            sq.addSelectColumn(new Column("Resources", "RESOURCENAME"));
            sq.addSelectColumn(new Column("Resources", "IPADDRESS"));

            // Inner joins drop mappings whose resource user or resource row is missing.
            sq.addJoin(new Join("PKI_SSHPrivPubMappings", "PKI_SSHResourceToUserMapping", new String[]{"REUSERID"}, new String[]{"RESUSERID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("PKI_SSHPrivPubMappings", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));

            sq.setCriteria(criteria);
            ArrayList list = new ArrayList();
            // The ascending sort on PRIVATEKEYID puts equal ids next to each other, which the
            // look-ahead de-duplication below depends on.
            SortColumn sortCol = new SortColumn("PKI_SSHPrivPubMappings","PRIVATEKEYID",true);
            list.add(sortCol);
            sq.addSortColumns(list);
            DataObject dobj = PKILookupUtil.getPersistence().get(sq);
            if (!dobj.isEmpty()) {
                Iterator itr1 = dobj.getRows("PKI_SSHPrivPubMappings");
                // A second iterator runs one row ahead. A key id is appended only when the next
                // row holds a different id or there is no next row, so repeated ids collapse: rows
                // 4, 4, 9 give "4,9".
                Iterator itr2 = dobj.getRows("PKI_SSHPrivPubMappings");
                //To take the second element to compare with the previous one
                if(itr2.hasNext()) {
                    itr2.next();
                }
                while (itr1.hasNext()) {
                    Row row = (Row) itr1.next();
                    String ckeyid = row.get("PRIVATEKEYID").toString();
                    if (itr2.hasNext()) {
                        Row nextrow = (Row) itr2.next();
                        String nkeyid = nextrow.get("PRIVATEKEYID").toString();
                        if (!ckeyid.equals(nkeyid)) {
                            if (keyids == null) {
                                keyids = ckeyid;
                            } else {
                                keyids = keyids + ',' + ckeyid;
                            }
                        }
                    } else {
                        if (keyids == null) {
                            keyids = ckeyid;
                        } else {
                            keyids = keyids + ',' + ckeyid;
                        }
                    }

                }
            }
        }
        catch(Exception ex){
            // Logged at FINEST only. The method then returns whatever ids were joined before the
            // failure, or null.
            logger.log(Level.FINEST, "Exception in getKeyIdsBasedOnUserCriteria : ", ex);
        }
        return keyids;

    }

    /**
     * Reads an uploaded CSV with one entry per line: resource (IP or name), user name, optional
     * credential, optional role. A Status/Message map is sent as the response on success and on
     * failure.
     */
    public void importCredential(ApiRequestParams params) throws Exception {
        HashMap map = new HashMap();
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        try {
            InputStream is = null;
            BufferedReader br = null;
            String line = null;
            AddNewCertifiacte cert = new AddNewCertifiacte();
            is = cert.getFileInputStream(params);

            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(is));

            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            String content = sb.toString();

            // Every line got a trailing "\n" above. Split drops trailing empty strings, so the
            // last newline adds no entry. Blank lines in the middle still count as entries.
            String[] usersList = content.split("\n");
            int length = usersList.length;
            String[] userArray = new String[length];
            String[] resourceArray = new String[length];
            String[] credentialArray = new String[length];
            String[] adminArray = new String[length];

            for (int i = 0; i < usersList.length; i++) {
                // A line with fewer than two fields throws here, and the whole import reports
                // failure before anything is stored.
                String [] user = CertRequest.getInstance().parseCSVLine(usersList[i].trim());
                resourceArray[i] = user[0];
                userArray[i] = user[1];
                if(user.length>=3) {
                    credentialArray[i] = user[2];
                }else{
                    // A missing credential becomes "", which the writer reports as an
                    // empty-credential failure for that line.
                    credentialArray[i] = "";
                }
                // The role counts only when exactly four fields are present. "admin" or "root", in
                // any case, marks the user as admin.
                if(user.length==4) {
                    if(user[3].equalsIgnoreCase("admin") || user[3].equalsIgnoreCase("root")) {
                        adminArray[i] = "admin";
                    }else {
                        adminArray[i] = "notAdmin";
                    }
                } else {
                    adminArray[i] = "notAdmin";
                }
            }

            // setCredentialFromFile catches its own exceptions, so only read and parse errors
            // reach the catch below and produce the failure audit.
            setCredentialFromFile(userArray, resourceArray, credentialArray, adminArray, loginName);
            map.put("Status", "Success");
            map.put("Message", I18N.getMsg("pki.usercredential.credentialupdatedfromFileSuccessfully", new Object[0]));

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in importing credential from file:", ex);
            map.put("Status", "Failure");
            map.put("Message", I18N.getMsg("pki.usercredential.credentialupdatefromFileFailed", new Object[0]));
            HashMap auditMap = new HashMap();
            auditMap.put("userName", loginName);
            auditMap.put("operation", PKIOperations.AuditTypes.IMPORT_CREDENTIALS);
            auditMap.put("reason", "pki.usercredential.credentialupdatefromFileFailed");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    /**
     * The arrays are parallel, indexed by file line. Each line ends in one result code that is
     * written to the audit.
     */
    private void setCredentialFromFile(String []userName,String []resourceIP, String []credential,String []isAdmin,String loginName ) {
        PKIOperations.AuditTypes operation=PKIOperations.AuditTypes.IMPORT_CREDENTIALS ;
        String result= "";
        String keyParams="";
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        auditMap.put("operation", operation);
        long resourceId ;
        try{
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("Resources"));
            queryImpl.addSelectColumn(new Column("Resources", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("Resources", "RESOURCENAME"));
            queryImpl.addSelectColumn(new Column("Resources", "IPADDRESS"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "USERNAME"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"));
            queryImpl.addSelectColumn(new Column("PKIResourceCredentials", "*"));

            queryImpl.addJoin(new Join("Resources", "PKI_SSHResourceToUserMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
            queryImpl.addJoin(new Join("Resources", "PKIResourceCredentials", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));

            // One query fetches every resource, mapping and credential row that could match any
            // line, by user name or by resource IP or name. The loop then picks rows out of this
            // DataObject in memory. Left joins keep resources that have no mapping or credential
            // yet.
            Criteria crit=new Criteria(new Column("PKI_SSHResourceToUserMapping","USERNAME"),userName,QueryConstants.IN);
            crit=crit.or(new Criteria(new Column("Resources","IPADDRESS"),resourceIP,QueryConstants.IN));
            crit=crit.or(new Criteria(new Column("Resources","RESOURCENAME"),resourceIP,QueryConstants.IN));
            crit=crit.or(new Criteria(new Column("PKIResourceCredentials","USER_NAME"),userName,QueryConstants.IN));

            queryImpl.setCriteria(crit);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            long userId ;
            int size =userName.length;

            for(int i=0;i<size;i++) {
                // A resource from the file matches either the IP address or the resource name.
                Criteria cr = new Criteria(new Column("Resources","IPADDRESS"),resourceIP[i],QueryConstants.EQUAL);
                cr=cr.or(new Criteria(new Column("Resources","RESOURCENAME"),resourceIP[i],QueryConstants.EQUAL));
                Row resRow=dobj.getRow("Resources",cr);
                if(resRow!=null) {
                    resourceId=(Long)resRow.get("RESOURCEID");
                    String resourceName=(String)resRow.get("RESOURCENAME");

                    Criteria criteria=new Criteria(new Column("PKI_SSHResourceToUserMapping", "USERNAME"),userName[i],QueryConstants.EQUAL);
                    criteria=criteria.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"),resourceId,QueryConstants.EQUAL));
                    Row row=dobj.getRow("PKI_SSHResourceToUserMapping",criteria);
                    // Audit key for this line, e.g. "deploy::web01".
                    keyParams=userName[i] + "::" + resourceName;
                    if(row!=null) {
                        userId=(Long)row.get("RESUSERID");
                        Criteria credCrit =new Criteria(new Column("PKIResourceCredentials", "RESOURCEID"),resourceId,QueryConstants.EQUAL);
                        credCrit=credCrit.and(new Criteria(new Column("PKIResourceCredentials", "RESUSERID"),userId,QueryConstants.EQUAL));

                        Row credrow=dobj.getRow("PKIResourceCredentials",credCrit);
                        // Finds another user on the same resource who is already admin. A second
                        // admin request still saves the password but leaves ISADMIN at 0 and
                        // reports the refusal, so the import gives each resource at most one
                        // admin.
                        Criteria adminCrit=new Criteria(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"),1,QueryConstants.EQUAL);
                        adminCrit=adminCrit.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"),resourceId,QueryConstants.EQUAL));
                        adminCrit=adminCrit.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"),userId,QueryConstants.NOT_EQUAL));
                        Row isadminRow=dobj.getRow("PKI_SSHResourceToUserMapping",adminCrit);

                        // Matched on resource alone, so this is the first mapping row of the
                        // resource. Its ISADMIN is what gets changed below. It is non-null here,
                        // since row already matched this resource.
                        Criteria userCrit=new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"),resourceId,QueryConstants.EQUAL);
                        Row userRow=dobj.getRow("PKI_SSHResourceToUserMapping",userCrit);
                        if(credrow==null){
                            credrow=new Row("PKIResourceCredentials");
                            credrow.set("RESOURCEID",resourceId);
                            credrow.set("RESUSERID",userId);
                            credrow.set("USER_NAME" , userName[i]);
                            // An empty credential writes nothing for this line and is reported as
                            // a failure.
                            if(!credential[i].isEmpty()) {
                                credrow.set("PASSWORD", KMPMgmtUtil.encryptPassword(credential[i]));
                                result="importcredential.add.success";
                                credrow.set("USERPROMPT","#");
                                if(isAdmin[i].equalsIgnoreCase("admin") && isadminRow==null) {
                                    userRow.set("ISADMIN",1);
                                    result="importcredential.addAdminCredential.success";
                                }else if(isAdmin[i].equalsIgnoreCase("admin") && isadminRow!=null){
                                    userRow.set("ISADMIN",0);
                                    result="importcredential.credentialadded.addingAdminCredentialFailed.asAdminCredentialIsAlreadyAvailable";
                                }else {
                                    userRow.set("ISADMIN",0);
                                }
                                dobj.updateRow(userRow);
                                dobj.addRow(credrow);
                            }else {
                                result="importcredential.failed.asCredentialIsEmpty";
                            }
                        } else{

                            if(!credential[i].isEmpty()){
                                credrow.set("PASSWORD", KMPMgmtUtil.encryptPassword(credential[i]));
                                result="importcredential.add.success";
                                if(isAdmin[i].equalsIgnoreCase("admin") && isadminRow==null) {
                                    userRow.set("ISADMIN",1);
                                    result="importcredential.addAdminCredential.success";
                                }else if(isAdmin[i].equalsIgnoreCase("admin") && isadminRow!=null){
                                    userRow.set("ISADMIN",0);
                                    result="importcredential.credentialadded.addingAdminCredentialFailed.asAdminCredentialIsAlreadyAvailable";
                                }else {
                                    userRow.set("ISADMIN",0);
                                }
                                dobj.updateRow(userRow);
                                dobj.updateRow(credrow);
                            }else{
                                result="importcredential.failed.asCredentialIsEmpty";
                            }
                        }
                    }else {
                        result="importcredential.add.failed.userIsNotAvailable";
                    }
                }else {
                    // Without a resource match, the audit key is the raw resource text from the
                    // file.
                    keyParams=resourceIP[i];
                    result="importcredential.add.failed.resourceIsNotAvailable";
                }
                // auditMap is reused. Reason and key_params are overwritten for each line, so one
                // audit entry is written per input line.
                auditMap.put("reason", result);
                auditMap.put("key_params",keyParams);
                AuditAPI.getInstance().populatePKIAudit(auditMap);
            }
            // All row changes are written in one update after the loop. An exception on any line
            // skips this, so nothing is stored, while audit entries for earlier lines are already
            // recorded.
            PKILookupUtil.getPersistence().update(dobj);
        }catch(Exception ex) {
            logger.log(Level.INFO, "Exception in updating credential for users from file:", ex);
        }

    }

}
