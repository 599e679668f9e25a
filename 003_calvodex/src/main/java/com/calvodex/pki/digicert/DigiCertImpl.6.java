package com.calvodex.pki.digicert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Report helper for DigiCert orders kept in the local tables; it holds no state of its own apart
 * from the static logger.
 */
public class DigiCertImpl implements Serializable {

    /*
     * Builds the order report entries for the stored DigiCert orders that match the given filters.
     * Criteria operators: 0 = equal, 8 = in, 9 = not in, 12 = contains, 14 = between.
     */
    public HashMap getOrdersReportList(HashMap<String,String> cri,String loginName) {

        // The result always carries the "ordersList" key, even when nothing matches or the query
        // fails; the list is then empty.
        HashMap map = new HashMap();

        ArrayList ordersList = new ArrayList();
        
        // Display format for the validity and purchase dates. The validFrom, validTo and
        // purchaseDate filters are matched against this text, not against the stored dates.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm");
        
        String commonName = cri.get("commonName");
        String purchaseDate = cri.get("purchaseDate");
        String validFrom = cri.get("validFrom");
        String validTo = cri.get("validTo");
        String requestedBy = cri.get("requestedBy");
        String status = cri.get("status");
        String productName = cri.get("productName");
        String sday = cri.get("sday");
        String eday = cri.get("eday");
        String orderNumber = cri.get("orderNumber");
        String digicertUserName = cri.get("digicertUserName");
        String associatedCreds = cri.get("associatedCreds");
    
        // A flag left out of the filter map keeps that status shown; only an explicit "false"
        // hides it.
        boolean showExpired = true;
        boolean showRevoked = true;
        boolean showRejected = true;
        boolean showOther = true;
        
        if(cri.containsKey("showExpired")){
            showExpired = Boolean.parseBoolean(cri.get("showExpired"));
        }
        
        if(cri.containsKey("showRevoked")){
            showRevoked = Boolean.parseBoolean(cri.get("showRevoked"));
        }
        
        if(cri.containsKey("showRejected")){
            showRejected = Boolean.parseBoolean(cri.get("showRejected"));
        }
        
        if(cri.containsKey("showOther")){
            showOther = Boolean.parseBoolean(cri.get("showOther"));
        }
        
        // Parses the sday and eday filter values, which are expected as month/day/year before the
        // time part is added.
        SimpleDateFormat sdf0 = new SimpleDateFormat("MM/dd/yyyy kk:mm:ss");
        
        try {
            // Each database filter below either starts the criteria or is ANDed onto it, so the
            // filters can be given in any combination.
            Criteria criteria = null;

            if (commonName != null && criteria != null) {

                Criteria cname = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "COMMON_NAME"), commonName, 12);
                criteria = criteria.and(cname);
            } 
            else if (commonName != null) {
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "COMMON_NAME"), commonName, 12);
            }

            if (associatedCreds != null && criteria != null) {

                Criteria cCredName = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "CREDENTIAL_NAME"), associatedCreds, 12);
                criteria = criteria.and(cCredName);
            } else if (associatedCreds != null) {
                criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "CREDENTIAL_NAME"), associatedCreds, 12);
            }
            
            // The date range is applied only when both ends are given; one end alone is ignored.
            // The end day is stretched to 23:59:59 so orders created on that day are included.
            if (sday != null && eday != null && criteria != null) {
                
                criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "DATE_CREATED"), new java.sql.Date[]{new java.sql.Date(sdf0.parse(sday + " 00:00:00").getTime()), new java.sql.Date(sdf0.parse(eday + " 23:59:59").getTime())}, 14));
            } 
            else if (sday != null && eday != null) {
                
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "DATE_CREATED"), new java.sql.Date[]{new java.sql.Date(sdf0.parse(sday + " 00:00:00").getTime()), new java.sql.Date(sdf0.parse(eday + " 23:59:59").getTime())}, 14);
            }
            
            if (productName != null && criteria != null) {
                
                Criteria pname = new Criteria(new Column("PKI_DIGICERT_ORDERS", "PRODUCT_NAME"), productName, 12);
                criteria = criteria.and(pname);
            } 
            else if (productName != null) {
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "PRODUCT_NAME"), productName, 12);
            }

            if (orderNumber != null && criteria != null) {
               
                Criteria oid = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderNumber, 12);
                criteria = criteria.and(oid);
            } 
            else if (orderNumber != null) {
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderNumber, 12);
            }
            
            // Statuses switched off are collected into a single "not in" condition on
            // ORDER_STATUS.
            ArrayList<String> list = new ArrayList<String>();
            
            if (showExpired == false) {
                list.add("expired");
            }
            if (showRejected == false) {
                list.add("rejected");
            }
            if (showRevoked == false) {
                list.add("revoked");
            }
            if (showOther == false) {
                list.add("other");
            }
            if(list.size() > 0){
                String[] notShow =  list.toArray(new String[(list.size())]);
                
                if (criteria != null) {

                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), notShow, 9));
                } 
                else {
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), notShow, 9);
                }
            }
            
            // Only expired, rejected and revoked count as named statuses, so hiding the rest means
            // keeping ORDER_STATUS in that set. With the "not in" above, hiding both other and
            // expired leaves only rejected and revoked orders.
            if(showOther == false){
                
                String[] ordersTobeExcluded = {"expired","rejected","revoked"};
                
                Criteria other = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), ordersTobeExcluded, 8);

                if (criteria != null) {

                    criteria = criteria.and(other);
                } 
                else {
                    criteria = other;
                }
            }
            
            // The login scope is applied last so it wraps every filter built above; criteria may
            // still be null at this point.
            criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_DIGICERT_ORDERS", "LOGINID"), loginName);
            

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "CREDENTIAL_NAME"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
            // The account columns reach the orders through the mapping table, so one order can
            // bring several account rows.
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERTACCOUNTORDERSMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, 1));
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTORDERSMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, 2));
            queryImpl.setCriteria(criteria);
            
            // Filters on requester, DigiCert user, status, validity and purchase date are applied
            // in the loop below, because they compare against values that are looked up or
            // formatted per row.
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            
            // All DigiCert users are loaded once and reused for every order row.
            DataObject userObj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_USERS",(Criteria)null);
            
            // Limits the users table refresh to one per call, however many orders point at unknown
            // users.
            boolean userTableUpdated = false;
            if (!dobj.isEmpty()) {
                
                SortColumn column = new SortColumn("PKI_DIGICERT_ORDERS", "DATE_CREATED", false);
                
                // Rows are sorted by creation date with the ascending flag false, so the newest
                // orders come first in the report.
                dobj.sortRows("PKI_DIGICERT_ORDERS", new SortColumn[]{column});                     
                
                Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
                while(itr.hasNext()){
                    
                    Row row = (Row)itr.next();
                    
                    String order_container_name = "-";
                    String order_dcv_method = "-";
                    String order_is_renewed = "-";
                    String order_org_name = "-";
                    String technical_name = "-";
                    String validity_years = "-";
                    String validity_days = "-";
                    String custom_expiration_data = "-";
                    String renewed_order_id = "-";
                    String san = "-";
                    String keySize = "-";
                    String signatureHash = "-";
                    String serialNumber = "-";
                    String thumbPrint = "-";
                    String certificateId = "-";
                    JSONObject jobj = new JSONObject();
                    
                    String userName = "NA";
                    
                    // A missing or null USERNAME throws on toString and leaves "NA" in place.
                    try{
                        
                        userName = row.get("USERNAME").toString();
                    }
                    catch(Exception ex){
                        
                    }
                    
                    if(userName == null){
                        userName = "NA";
                    }
                    
                    String auto_id = row.get("AUTO_ID").toString();
                    
                    // The credential names of every account mapped to this order are joined with
                    // commas, for example "credA,credB"; "-" is used when there is none.
                    Criteria mappingCriteria = new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "AUTO_ID"), auto_id, 0);
                    Iterator mappingItr = dobj.getRows("PKI_DIGICERTACCOUNTORDERSMAPPING", mappingCriteria);
                    String credNames = "";
                    
                    while (mappingItr.hasNext()) {
                        Row mappingRow = (Row) mappingItr.next();
                        String accId = mappingRow.get("ACCOUNT_ID_KMP").toString();
                        
                        Criteria accountCriteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), accId, 0);
                        Row accRow = dobj.getRow("PKI_DIGICERT_ACCOUNT", accountCriteria);
                        String credName = accRow.get("CREDENTIAL_NAME").toString();

                        if (!credNames.equals("")) {
                            credNames = credNames + ",";
                        }
                        credNames = credNames + credName;
                    }

                    if (credNames.equals("")) {
                        credNames = "-";
                    }
                    
                    // Requester filter: case-insensitive substring match on the login name, so
                    // "adm" matches "Admin".
                    if(requestedBy != null && !requestedBy.equals("")){

                        if(!userName.toLowerCase().contains(requestedBy.toLowerCase())){
                            
                            continue;
                        }
                    }
                  
                    // The criteria variable is reused for per-row lookups; the query has already
                    // taken its own criteria above.
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID"),auto_id ,0);
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","CERTIFICATE_ISSUANCE_TYPE"),"primary",0));
                    
                    // Each order is expected to have one certificate with issuance type "primary";
                    // its fields feed the certificate columns below.
                    Row cRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
                    
                    String cert_status = cRow.get("CERT_SAVE_STATUS").toString();
                    
                    String vFrom;
                    String vTo;

                    if(cRow.get("VALID_FROM") != null && cRow.get("VALID_TO") != null && !cRow.get("VALID_FROM").toString().equals("") && !cRow.get("VALID_TO").toString().equals("")){
                        
                        java.util.Date validfrom = (java.util.Date) cRow.get("VALID_FROM");
                        java.util.Date validto = (java.util.Date) cRow.get("VALID_TO");

                        vFrom = sdf.format(validfrom);
                        vTo = sdf.format(validto);
                    }
                    else{
                        
                        vFrom = "-";
                        vTo = "-";
                    }

                    // && binds tighter than ||, so each bound is checked only when its filter is
                    // given. A row without validity dates shows "-" and is dropped by any validity
                    // filter that does not match "-".
                    if(validFrom != null && !vFrom.toLowerCase().contains(validFrom.toLowerCase()) || (validTo != null && !vTo.toLowerCase().contains(validTo.toLowerCase()))){

                        continue;
                    }

                    String digicert_user_name = null;
                    String digicert_user_id = null;
                    if(cRow.get("DIGICERT_USER_ID") != null && !cRow.get("DIGICERT_USER_ID").equals("")){

                        digicert_user_id = cRow.get("DIGICERT_USER_ID").toString();
                    }

                    if(digicert_user_id != null){

                        criteria = new Criteria(new Column("PKI_DIGICERT_USERS","USER_ID"), digicert_user_id, 0);
                        Row userRow = userObj.getRow("PKI_DIGICERT_USERS",criteria);

                        // Unknown user: refresh the users table once per report and look it up again
                        if(userRow == null && userTableUpdated == false){
                            populateUsersTable(userName);
                            userTableUpdated = true;
                            
                            userObj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_USERS",(Criteria)null);
                            userRow = userObj.getRow("PKI_DIGICERT_USERS",criteria);
                        }

                        if(userRow != null && userRow.get("FIRST_NAME") != null && !userRow.get("FIRST_NAME").equals("")){

                            digicert_user_name = userRow.get("FIRST_NAME") +" "+ userRow.get("LAST_NAME");
                        }
                    }

                    // "NA" is also what the DigiCert user filter sees, so a filter of "na" keeps
                    // rows with no known user.
                    if(digicert_user_name == null){
                        digicert_user_name = "NA";
                    }
                    
                    if(digicertUserName != null && !digicertUserName.equals("")){

                        if(!digicert_user_name.toLowerCase().contains(digicertUserName.toLowerCase())){

                            continue;
                        }
                    }
                            
                    String order_status = row.get("ORDER_STATUS").toString();

                    // An issued order whose certificate is stored locally is reported as "saved"
                    // rather than issued.
                    if(order_status.equalsIgnoreCase("issued") && cert_status.equals("saved")){
                        order_status = "saved";
                    }

                    String final_status = getStatusText(order_status);
                    
                    // The status filter matches the display text returned by getStatusText, not
                    // the stored ORDER_STATUS value.
                    if(status != null && !final_status.toLowerCase().contains(status.toLowerCase())){
                        continue;
                    }

                    java.util.Date creationtime = (java.util.Date) row.get("DATE_CREATED");
                    String cTime = sdf.format(creationtime);

                    // Purchase date filter: substring of the formatted creation time, so "jan"
                    // matches any order created in January.
                    if(purchaseDate != null && !cTime.toLowerCase().contains(purchaseDate.toLowerCase())){
                        continue;
                    }
                            
                    if(row.get("CONTAINER_ID") != null && !row.get("CONTAINER_ID").equals("")){
                        
                        String container_id = row.get("CONTAINER_ID").toString();
                        
                        criteria = new Criteria(new Column("PKI_DIGICERT_CONTAINERS","ID"),container_id,0);
                        // Container and organization names are fetched with a separate query for
                        // each row that has an id; "-" stays when the id is missing or has no
                        // match.
                        DataObject obj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_CONTAINERS",criteria);
                        
                        if(!obj.isEmpty()){
                            
                            Row containerRow = obj.getRow("PKI_DIGICERT_CONTAINERS");
                            order_container_name = containerRow.get("NAME").toString();
                        }
                    }
                    
                    if(row.get("DCV_METHOD") != null && !row.get("DCV_METHOD").equals("")){
                        
                        order_dcv_method = row.get("DCV_METHOD").toString();
                    }
                    
                    if(row.get("IS_RENEWED") != null && !row.get("IS_RENEWED").equals("")){
                        
                        // Any value other than "true", ignoring case, is shown as "No".
                        boolean isRenewed = Boolean.parseBoolean(row.get("IS_RENEWED").toString());
                        if(isRenewed){
                            order_is_renewed = "Yes";
                        }
                        else{
                            order_is_renewed = "No";
                        }
                    }
                    
                    if(row.get("ORGANIZATION_ID") != null && !row.get("ORGANIZATION_ID").equals("")){
                        String org_id = row.get("ORGANIZATION_ID").toString();
                        
                        criteria = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS","ID"),org_id,0);
                        DataObject obj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ORGANIZATIONS",criteria);
                        
                        if(!obj.isEmpty()){
                            
                            Row orgRow = obj.getRow("PKI_DIGICERT_ORGANIZATIONS");
                            order_org_name = orgRow.get("DISPLAY_NAME").toString();
                        }
                    }
                    
                    if(row.get("RENEWED_ORDER_ID") != null && !row.get("RENEWED_ORDER_ID").equals("")){
                        
                        renewed_order_id = row.get("RENEWED_ORDER_ID").toString();

                    }

                    if(row.get("TECHNICAL_FIRST_NAME") != null && !row.get("TECHNICAL_FIRST_NAME").equals("")){
                        
                        technical_name = row.get("TECHNICAL_FIRST_NAME").toString();
                        if(row.get("TECHNICAL_LAST_NAME") != null && !row.get("TECHNICAL_LAST_NAME").equals("")){
                            
                            technical_name = technical_name +" "+row.get("TECHNICAL_LAST_NAME");

                        }
                    }
                    
                    if(row.get("VALIDITY_YEARS") != null && !row.get("VALIDITY_YEARS").equals("")){
                        
                        validity_years = row.get("VALIDITY_YEARS").toString();

                    }
                    
                    if(row.get("VALIDITY_DAYS") != null && !row.get("VALIDITY_DAYS").equals("")){
                        
                        validity_days = row.get("VALIDITY_DAYS").toString();

                    }

                    if(row.get("CUSTOM_EXPIRATION_DATE") != null && !row.get("CUSTOM_EXPIRATION_DATE").equals("")){
                        
                        custom_expiration_data = row.get("CUSTOM_EXPIRATION_DATE").toString();

                    }
                            
                    if(cRow.get("KEY_SIZE") != null && !cRow.get("KEY_SIZE").equals("")){
                        
                        keySize = cRow.get("KEY_SIZE").toString();
                    }

                    if(cRow.get("SERIAL_NUMBER") != null && !cRow.get("SERIAL_NUMBER").equals("")){
                        
                        serialNumber = cRow.get("SERIAL_NUMBER").toString();
                    }

                    if(cRow.get("THUMBPRINT") != null && !cRow.get("THUMBPRINT").equals("")){
                        
                        thumbPrint = cRow.get("THUMBPRINT").toString();
                    }
                    
                    if(cRow.get("SIGNATURE_HASH") != null && !cRow.get("SIGNATURE_HASH").equals("")){
                        
                        signatureHash = cRow.get("SIGNATURE_HASH").toString();
                    }

                    if(cRow.get("DNS_NAMES") != null && !cRow.get("DNS_NAMES").equals("")){
                        
                        san = cRow.get("DNS_NAMES").toString();
                    }
                    
                    // CERTIFICATE_ID is read without a null check; a null value throws into the
                    // outer catch.
                    certificateId = cRow.get("CERTIFICATE_ID").toString();

                    // Every key is always present in the entry; absent values show as "-" or "NA",
                    // except COMMON_NAME and PRODUCT_NAME, which are copied as stored.
                    jobj.put("COMMON_NAME",cRow.get("COMMON_NAME"));

                    jobj.put("SAN",san);

                    jobj.put("PRODUCT_NAME",row.get("PRODUCT_NAME"));

                    jobj.put("ORDER_NUMBER",row.get("ORDER_ID").toString());

                    jobj.put("CONTAINER_NAME",order_container_name);

                    jobj.put("ORG_NAME",order_org_name);
                    
                    jobj.put("TECHNICAL_NAME",technical_name);
                    
                    jobj.put("VALIDITY_DAYS",validity_days);
                    
                    jobj.put("VALIDIYT_YEARS",validity_years);
                    
                    jobj.put("CUSTOM_EXPIRY",custom_expiration_data);
                    
                    jobj.put("IS_RENEWED",order_is_renewed);
                            
                    jobj.put("RENEWED_ORDER_ID",renewed_order_id);
                    
                    jobj.put("CERTIFICATE_ID", certificateId);
                    
                    jobj.put("KEY_SIZE",keySize);
                    
                    jobj.put("SIGNATURE_HASH",signatureHash);
                    
                    jobj.put("SERIAL_NUMBER",serialNumber);
                    
                    jobj.put("THUMB_PRINT",thumbPrint);

                    jobj.put("VALID_FROM",vFrom);

                    jobj.put("VALID_TO",vTo);

                    jobj.put("STATUS", final_status);

                    jobj.put("PURCHASE_DATE",cTime);
                    
                    jobj.put("USER_NAME", userName);
                    
                    jobj.put("DIGICERT_USER_NAME",digicert_user_name);
                    
                    jobj.put("ASSOCIATED_CREDS", credNames);
                    
                    ordersList.add(jobj);
                }
                
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl getOrdersReportList : {0} ", ex);
        } 

        map.put("ordersList", ordersList);

        return map;
    }
    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());

}
