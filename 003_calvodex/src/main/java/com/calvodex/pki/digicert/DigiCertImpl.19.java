package com.calvodex.pki.digicert;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.api.impl.InventoryAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;
import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DigiCertImpl implements Serializable{
    
    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
    
    /**
     * Returns "credIds" as a list of ACCOUNT_ID_KMP values and "credNames" joined by ", ", e.g.
     * "A, B". With no mapping rows these are an empty list and "-". Any exception leaves the map
     * empty, so both keys can be absent.
     */
    public HashMap getCredAssociatedWithOrders(String autoId){
        HashMap returnMap = new HashMap();
        try {
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERTACCOUNTORDERSMAPPING"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "CREDENTIAL_NAME"));
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTORDERSMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, 2));
            Criteria accountCriteria = new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "AUTO_ID"), autoId, 0);
            queryImpl.setCriteria(accountCriteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            String credNames = "-";
            ArrayList credIds = new ArrayList();
            if(!dobj.isEmpty()){
                Iterator itr = dobj.getRows("PKI_DIGICERTACCOUNTORDERSMAPPING");
                while(itr.hasNext()){
                    Row mappingRow = (Row)itr.next();
                    String accountId = mappingRow.get("ACCOUNT_ID_KMP").toString();
                    Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID") , accountId,0);
                    // The account row comes from the joined result already in memory, so no extra
                    // query runs per mapping row.
                    Row accountRow = dobj.getRow("PKI_DIGICERT_ACCOUNT",criteria);
                    String credName = accountRow.get("CREDENTIAL_NAME").toString();
                    if (credNames.equals("-")) {
                        credNames = credName;
                    }
                    else {
                        credNames = credNames + ", " +credName;
                    }
                    credIds.add(accountId);
                }
            }
            returnMap.put("credIds", credIds);
            returnMap.put("credNames", credNames);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to get credentails associated with the domains");
        }
        return returnMap;
    }
    
    
    public HashMap deleteDigicertCredentials(String credId[],String userName) throws Exception{
        HashMap returnMap = new HashMap();
        
        // Outside KMP, only users holding the DigiCert role may delete. This early reply uses the
        // "Status" and "Message" keys, while the paths below use "isSuccess" and "message".
        if(!PKIClientUtil.isKMP && !AuthUtil.getUserCredential().getRoles().contains("DigiCert")){
            returnMap.put("Status", "Failure");
            returnMap.put("Message", "Cannot retrive the credentials ");
            return returnMap;
        }
        
        HashMap auditMap = new HashMap();
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DIGICERT_CRED_DELETE;
        auditMap.put("operation", operation);
        auditMap.put("userName", userName);
        
        try{
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ACCOUNT"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "*"));
            Criteria credIdCriteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, 8);
            queryImpl.setCriteria(credIdCriteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            // When no account matches, returnMap stays empty and the audit is still written,
            // without a reason or key_params.
            if(!dobj.isEmpty()){
                
                Iterator itr = dobj.getRows("PKI_DIGICERT_ACCOUNT");
                // Names are gathered before deleteRows because the rows leave the DataObject
                // afterwards. Names "A" and "B" give "A,B", with no space.
                String credNames = "";
                while(itr.hasNext()){
                    Row credRow = (Row)itr.next();
                    String credName = credRow.get("CREDENTIAL_NAME").toString();
                    if(!credNames.equals("")) credNames += ",";
                    credNames += credName;
                }
            
                // The same criteria that selected the rows drives the delete, so only the rows
                // just read and named are removed. The removal is stored only by the update call
                // that follows.
                dobj.deleteRows("PKI_DIGICERT_ACCOUNT", credIdCriteria);
                PKILookupUtil.getPersistence().update(dobj);
                returnMap.put("isSuccess", true);
                returnMap.put("message", I18N.getMsg("pki.digi.cred.deleted", new Object[]{credNames}));
                auditMap.put("reason", "pki.digi.cred.deleted");
                auditMap.put("key_params", credNames);
            }
        }catch(Exception ex){
            returnMap.put("isSuccess", false);
            returnMap.put("message", I18N.getMsg("pki.digi.cred.delete.failed", new Object[0]));
            auditMap.put("reason", "pki.digi.cred.delete.failed");
        }
        // Reached on success, failure and no-match paths alike, so every delete attempt is
        // audited.
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        return returnMap;
    }
    
    
    public String getDigicertOrderIdFromAutoId(String autoId){
        try{
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "AUTO_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"));
            queryImpl.setCriteria( new Criteria(new Column("PKI_DIGICERT_ORDERS", "AUTO_ID"), autoId, 0));
            DataObject  dobj = PKILookupUtil.getPersistence().get(queryImpl);
            // Returns null both when no order has this auto id and when the lookup throws.
            if(dobj.isEmpty())       return null;
            return dobj.getFirstRow("PKI_DIGICERT_ORDERS").get("ORDER_ID").toString();
        }catch(Exception ex){
            logger.log(Level.INFO, "Unable to get DigiCert order ID from auto ID: {0}", ex);
        }
        return null;
    }
    
    
    public String getDigicertCredIdFromOrders(String orderId,String userName){
        try{
            String userRole = UserManagementUtil.getInstance().getUserRoleForUser(userName);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "AUTO_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERTACCOUNTORDERSMAPPING", new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},2));
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId, 0);
            // Non-administrators only match orders whose LOGINID is their own, so another user's
            // order yields null.
            if (!userRole.equals("Administrator")) {
                criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "LOGINID"), UserManagementUtil.getInstance().getLoginID(userName), 0));
            }
            queryImpl.setCriteria( criteria);
            DataObject  dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if(dobj.isEmpty())       return null;
            // Ids are joined with "," and no space, e.g. "3,7".
            Iterator itr = dobj.getRows("PKI_DIGICERTACCOUNTORDERSMAPPING");
            String credIds = "";
            while(itr.hasNext()){
                Row mappingRow = (Row)itr.next();
                String credId = mappingRow.get("ACCOUNT_ID_KMP").toString();
                if(!credIds.equals(""))  credIds = credIds + ",";
                credIds = credIds + credId;
            }
            return credIds;
        }catch(Exception ex){
            logger.log(Level.INFO, "Unable to get digicert credential Id from order Id");
        }
        return null;
    }
    
    
    /**
     * Returns true when a credential with this exact name already exists, meaning true signals the
     * name is unavailable.
     */
    public boolean digiCredAvailability(String credName){
        try{
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ACCOUNT"));
            queryImpl.addSelectColumn(new Column ("PKI_DIGICERT_ACCOUNT", "*"));
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "CREDENTIAL_NAME"), credName, 0);
            queryImpl.setCriteria(criteria);
            DataObject  dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if(!dobj.isEmpty())     return true;
            else                    return false;
        }catch(Exception ex){
            logger.log(Level.INFO, "Unable to check whether the digicert credential name is already taken");
        }
        // A failed lookup reports the name as taken, so a new credential is never created under a
        // name whose uniqueness could not be checked.
        return true;
    }
    
    public void exportDigiCertOrderPrivateKey(ApiRequestParams params) throws Exception{
        // This parse is outside the try. A missing or non-numeric ORDER_ID throws to the caller,
        // and no audit is written.
        Long orderId = Long.valueOf(params.request.getParameter("ORDER_ID"));
        HashMap auditMap = new HashMap();
        // The audit user comes from the API login rather than from a parameter.
        auditMap.put("userName", PKIApiAuthentication.getInstance().getLoginName());
        try{
            auditMap.put("operation", PKIOperations.AuditTypes.DIGICERT_EXPORT_PRIVATEKEY);
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId, 0);
            criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_DIGICERT_ORDERS", "LOGINID"));
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDERS","AUTO_ID"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDERS","LOGINID"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","AUTO_ID"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","ORDER_AUTO_ID"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","COMMON_NAME"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","KEY_CONTENT"));
            selectQuery.addJoin(new Join("PKI_DIGICERT_ORDERS","PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"},new String[]{"ORDER_AUTO_ID"},1));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = PKILookupUtil.getPersistence().get(selectQuery);
            // Only the first certificate row's key is exported.
            Row row =  dataObject.getFirstRow("PKI_DIGICERT_ORDER_CERTIFICATES");
            String keyContent = KMPMgmtUtil.decryptKey(row.get("KEY_CONTENT"));
            String commonName = row.get("COMMON_NAME").toString();
            SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_H_mm_ss");
            Date date = new Date();
            String time=sdf.format(date);
            String fileName = commonName+"_"+time+".key";
            File file = PKIServerUtil.createTextFile(fileName, keyContent);
            PKIServerUtil.textFileDownload(params, fileName, file);
            auditMap.put("key_params",commonName);
            auditMap.put("reason", "ca.exportprivatekey.success");
            // The success audit is written only after the download call returns. Any exception in
            // the block is logged and nothing is audited.
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        catch(Exception e){
            logger.log(Level.INFO,"Exception in DigiCertImpl exportPrivateKey:",e);
        }
        
    }
    
        public void exportDigiCertOrderCertVersion(ApiRequestParams params){
        Long versionId = Long.valueOf(params.request.getParameter("versionId"));
        if(versionId==null){
            return;
        }
        // The criteria are built outside the try, so exceptions raised while building them reach
        // the caller.
        Criteria criteria = new Criteria(new Column("PKI_DigiCertOrderCertificateVersionMap","VERSION_ID"), versionId, 0);
        criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_DIGICERT_ORDERS","LOGINID"),PKIApiAuthentication.getInstance().getLoginName());
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PKI_DIGICERT_ORDERS"));
            sq.addSelectColumn(Column.getColumn("PKI_DIGICERT_ORDERS", "AUTO_ID", "PKI_DIGICERT_ORDERS.AUTO_ID"));
            sq.addSelectColumn(Column.getColumn("PKI_DIGICERT_ORDERS","LOGINID"));
            sq.addSelectColumn(Column.getColumn("PKI_DIGICERT_ORDER_CERTIFICATES", "AUTO_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.AUTO_ID"));
            sq.addSelectColumn(Column.getColumn("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID"));
            sq.addSelectColumn(Column.getColumn("PKI_DigiCertOrderCertificateVersionMap", "*"));
            sq.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[] {"AUTO_ID"}, new String[] {"ORDER_AUTO_ID"}, 2));
            sq.addJoin(new Join("PKI_DIGICERT_ORDER_CERTIFICATES", "PKI_DigiCertOrderCertificateVersionMap", new String[] {"AUTO_ID"}, new String[] {"AUTO_ID"}, 2));
            sq.setCriteria(criteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(sq);
            // Nothing is exported when the version is not visible to the logged-in user
            if(dobj.isEmpty())
                return;
        }
        catch(Exception e){
            logger.log(Level.INFO,"Exception in exportDigiCertOrderCertVersion in dataobject retrieval:",e);
            return;
        }
            // Runs only once the version query returned rows for this user. It sits outside the
            // try, so export failures reach the caller.
            InventoryAPI.getInstance().exportCertificateVersion(params, versionId, PKIOperations.AuditTypes.DIGICERT_EXPORT_CERTIFICATE, "ca.exportcertificate.success", ".cer", "DigiCert");
    }
}
