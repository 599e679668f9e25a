package com.calvodex.pki.digicert;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class DigiCertImpl implements Serializable{
    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());

    /**
     * Returns the stored values of one DigiCert order, keyed for a renewal request. When nothing
     * matches, it returns only Status and Message entries.
     */
    public HashMap getRenewOrderDetails(String orderId,String loginName) throws Exception{
        HashMap map=new HashMap();
        Criteria criteria= new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId,0);

        // Non-administrators only see orders whose LOGINID is their own; administrators can read
        // any order by its ID.
        if(!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator")){
            Criteria homeCheck = new Criteria(new Column("PKI_DIGICERT_ORDERS", "LOGINID"),UserManagementUtil.getInstance().getLoginID(loginName),0);
            criteria=criteria.and(homeCheck);
        }

        //Finding all those accounts which are mapped to that particular order.
        SelectQueryImpl sqry = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
        sqry.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
        sqry.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "*"));
        sqry.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
        sqry.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
        sqry.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CUSTOMFIELDS", "*"));
        Join joinOnOrderCertificates=new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1);
        sqry.addJoin(joinOnOrderCertificates);
        Join joinOnOrderAccount = new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERTACCOUNTORDERSMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, 1);
        sqry.addJoin(joinOnOrderAccount);
        Join joinOnEntityMap = new Join("PKI_DIGICERTACCOUNTORDERSMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, 2);
        sqry.addJoin(joinOnEntityMap);
        Join joinOnCustomFields = new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CUSTOMFIELDS", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1);
        sqry.addJoin(joinOnCustomFields);
        sqry.setCriteria(criteria);

        //Store values as Hasmap.
        DataObject dobj = PKILookupUtil.getPersistence().get(sqry);
        if(!dobj.isEmpty()){
            // Takes the first order row; its AUTO_ID keys the mapping lookup below.
            Row orderRow = dobj.getRow("PKI_DIGICERT_ORDERS");
            String pkId=orderRow.get("AUTO_ID").toString();
            // Mapping rows are narrowed to this order's AUTO_ID. Each ACCOUNT_ID_KMP found here
            // must have a matching account row in the same result.
            Iterator entityItr= dobj.getRows("PKI_DIGICERTACCOUNTORDERSMAPPING",new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "AUTO_ID"),pkId,  0));
            ArrayList credList = new ArrayList();
            ArrayList credIds = new ArrayList();
            while(entityItr.hasNext()){
                Row entityRow=(Row) entityItr.next();
                String credId=entityRow.get("ACCOUNT_ID_KMP").toString();
                Row acctRow=dobj.getRow("PKI_DIGICERT_ACCOUNT",new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"),credId,  0));
                String credName=acctRow.get("CREDENTIAL_NAME").toString();
                HashMap inner=new HashMap();
                inner.put("credId", credId);
                inner.put("credName", credName);
                credList.add(inner);
                credIds.add(credId);
            }
            // credIds and credList are filled in step, so index i in one matches index i in the
            // other.
            map.put("credIds",credIds);
            map.put("credList", credList);
            // Optional order fields are copied only when neither null nor an empty string, so a
            // missing key means the value is not set. ProductID and KeyAvailable below are always
            // put, even when null.
            if(orderRow.get("CUSTOM_EXPIRATION_DATE")!=null && !orderRow.get("CUSTOM_EXPIRATION_DATE").equals("")){
               map.put("CustomDate", orderRow.get("CUSTOM_EXPIRATION_DATE"));
            }
            if(orderRow.get("DCV_METHOD")!=null && !orderRow.get("DCV_METHOD").equals("")){
               map.put("DCVMethod", orderRow.get("DCV_METHOD"));
            }
            if(orderRow.get("ORGANIZATION_ID")!=null && !orderRow.get("ORGANIZATION_ID").equals("")){
               map.put("OrgID", orderRow.get("ORGANIZATION_ID"));
            }
            if(orderRow.get("ORGANIZATION_UNITS")!=null && !orderRow.get("ORGANIZATION_UNITS").equals("")){
               map.put("OrgUnits", orderRow.get("ORGANIZATION_UNITS"));
            }
            if(orderRow.get("PAYMENT_METHOD")!=null && !orderRow.get("PAYMENT_METHOD").equals("")){
               map.put("PaymentMethod", orderRow.get("PAYMENT_METHOD"));
            }
            map.put("ProductID", orderRow.get("PRODUCT_NAME_ID"));
            if(orderRow.get("VALIDITY_DAYS")!=null && !orderRow.get("VALIDITY_DAYS").equals("")){
               map.put("ValidityDays", orderRow.get("VALIDITY_DAYS"));
            }
            if(orderRow.get("VALIDITY_YEARS")!=null && !orderRow.get("VALIDITY_YEARS").equals("")){
               map.put("ValidityYears", orderRow.get("VALIDITY_YEARS"));
            }
            map.put("KeyAvailable", orderRow.get("KEY_ON_RENEWAL"));



            // Only the certificate row whose issuance type is "primary" supplies the subject
            // details. Other certificate rows of the order are ignored.
            criteria= new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary",0);
            Row ordercertRow=dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES",criteria);
            map.put("CommonName", ordercertRow.get("COMMON_NAME"));
            if(ordercertRow.get("DNS_NAMES")!=null && !ordercertRow.get("DNS_NAMES").equals("")){
               map.put("SAN", ordercertRow.get("DNS_NAMES"));
            }
            if(ordercertRow.get("COMMENTS")!=null && !ordercertRow.get("COMMENTS").equals("")){
               map.put("Comments", ordercertRow.get("COMMENTS"));
            }
            if(ordercertRow.get("KEY_SIZE")!=null && !ordercertRow.get("KEY_SIZE").equals("")){
               map.put("KeySize", ordercertRow.get("KEY_SIZE"));
            }
            if(ordercertRow.get("SERVER_PLATFORM_ID")!=null && !ordercertRow.get("SERVER_PLATFORM_ID").equals("")){
               map.put("ServerPlatFormID", ordercertRow.get("SERVER_PLATFORM_ID"));
            }
            if(ordercertRow.get("SIGNATURE_HASH")!=null && !ordercertRow.get("SIGNATURE_HASH").equals("")){
               map.put("SignatureHash", ordercertRow.get("SIGNATURE_HASH"));
            }
            if(ordercertRow.get("STORE_TYPE")!=null && !ordercertRow.get("STORE_TYPE").equals("")){
               map.put("StoreType", ordercertRow.get("STORE_TYPE"));
            }


            // Custom fields are matched on their own ORDER_ID column, not on the joined AUTO_ID. A
            // repeated METADATA_ID keeps the last value. With no rows, an empty JSON object is
            // still returned.
            criteria= new Criteria(new Column("PKI_DIGICERT_ORDER_CUSTOMFIELDS", "ORDER_ID"), orderId,0);
            Iterator customFldItr= dobj.getRows("PKI_DIGICERT_ORDER_CUSTOMFIELDS",criteria);
            JSONObject customFieldsDetails = new JSONObject();
            while(customFldItr.hasNext()){
                  Row row = (Row) customFldItr.next();
                  customFieldsDetails.put(row.get("METADATA_ID").toString(), row.get("VALUE").toString());
            }
            map.put("customFields", customFieldsDetails);
        }else{
            map.put("Status", "Failure");
            map.put("Message", "Cannot perform the operation");
        }
        return map;
    }

    /**
     * Maps organization ID to display name for active organizations only. A non-null credId
     * further limits the result to organizations mapped to that account. Without KMP mode or the
     * DigiCert role, the map holds only Status and Message.
     */
    public HashMap getOrgMap(String credId){
        HashMap orgMap = new HashMap();
        try{
            if (PKIClientUtil.isKMP ||AuthUtil.getUserCredential().getRoles().contains("DigiCert")) {
                SelectQueryImpl select = new SelectQueryImpl(new Table("PKI_DIGICERT_ORGANIZATIONS"));
                select.addSelectColumn(new Column("PKI_DIGICERT_ORGANIZATIONS", "*"));
                Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS", "STATUS"), "active", 0);
                if(credId!=null){
                    select.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "*"));
                    select.addJoin(new Join("PKI_DIGICERT_ORGANIZATIONS","PKI_DIGICERTACCOUNTORGANIZATIONMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},2));
                    Criteria credCriteria=new Criteria(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "ACCOUNT_ID_KMP"),credId,0);
                    criteria=criteria.and(credCriteria);
                }
                select.setCriteria(criteria);
                DataObject dobj = PKILookupUtil.getPersistence().get(select);
                if(!dobj.isEmpty()){
                   Iterator itr=dobj.getRows("PKI_DIGICERT_ORGANIZATIONS");
                   while(itr.hasNext()){
                        Row row=(Row) itr.next();
                        // A repeated ID keeps the last display name.
                        orgMap.put(row.get("ID").toString(),row.get("DISPLAY_NAME").toString());
                   }
                }
            } else {
                orgMap.put("Status","Failure");
                orgMap.put("Message","Cannot retrive the credentials ");
            }
        }catch(Exception ex){
            // Any exception is only logged, so the caller receives an empty or partly filled map
            // that looks like a normal result.
            logger.log(Level.INFO, "Exception in DigiCertImpl getOrgList : {0} ", ex);
        }
        return orgMap;
    }

    /**
     * Maps container ID to name. Unlike organizations, no status filter is applied, and a null
     * credId returns every container. Without KMP mode or the DigiCert role, it returns only
     * Status and Message.
     */
    public HashMap getContainersList(String credId){
        HashMap conMap = new HashMap();
        try{
            if (!PKIClientUtil.isKMP &&!AuthUtil.getUserCredential().getRoles().contains("DigiCert")) {
                conMap.put("Status","Failure");
                conMap.put("Message","Cannot retrive the credentials ");
                return conMap;
            }
            SelectQueryImpl select = new SelectQueryImpl(new Table("PKI_DIGICERT_CONTAINERS"));
            select.addSelectColumn(new Column("PKI_DIGICERT_CONTAINERS", "*"));
            if(credId!=null){
                select.addSelectColumn(new Column("PKI_DIGICERTACCOUNTCONTAINERMAPPING", "*"));
                select.addJoin(new Join("PKI_DIGICERT_CONTAINERS","PKI_DIGICERTACCOUNTCONTAINERMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},2));
                select.setCriteria(new Criteria(new Column("PKI_DIGICERTACCOUNTCONTAINERMAPPING", "ACCOUNT_ID_KMP"),credId,0));
            }
            DataObject dobj = PKILookupUtil.getPersistence().get(select);
            if(!dobj.isEmpty()){
                Iterator itr=dobj.getRows("PKI_DIGICERT_CONTAINERS");
                while(itr.hasNext()){
                    Row row=(Row) itr.next();
                    conMap.put(row.get("ID").toString(),row.get("NAME").toString());
                }
            }
        }catch(Exception ex){
            // Exceptions are only logged; the map returned may be empty or partly filled.
            logger.log(Level.INFO, "Exception in DigiCertImpl getContainersList : {0} ", ex);
        }
        return conMap;
    }

}
