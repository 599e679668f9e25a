package com.calvodex.pki.digicert;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper for DigiCert records kept in the KMP database. Each exists-check method looks up one base
 * row by its DigiCert key and checks whether the given account has a mapping row for it. Each
 * getCred method lists the accounts mapped to one AUTO_ID. Every method catches its own exceptions
 * and returns a HashMap, which may be empty.
 */
public class DigiCertImpl implements Serializable {

    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());

    /**
     * Returns isExisting, plus productRow, isMappingRowExists and autoId when a product with this
     * NAME_ID is found. Only nameId and accountId affect the lookup. Callers must check for keys,
     * because a failure leaves the map empty or partly filled.
     */
    public HashMap isDigicertProductRowAlreadyExists(String nameId, String groupName, String name, String type, String validationType, String allowedValidity, String accountId) {

        //checks whether the digicert product row is already present in PKI_DIGICERT_PRODUCTS table

        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_PRODUCTS", "NAME_ID"), nameId, 0);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_PRODUCTS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_PRODUCTS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_PRODUCTS","PKI_DIGICERTACCOUNTPRODUCTMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},1));
            queryImpl.setCriteria(criteria);

            // One query fetches the product row and all of its mapping rows, for every account.
            // The account check below filters this result in memory and makes no second database
            // call.
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            // An empty result means no product matched NAME_ID, so the map then holds only
            // isExisting=false.
            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);
            // Only one product row is read here. If several rows share a NAME_ID, the other rows
            // are not returned.
            Row productRow = dobj.getRow("PKI_DIGICERT_PRODUCTS");
            returnMap.put("productRow",productRow);

            // AUTO_ID is turned into a String, and that String is used both to filter the mapping
            // rows and as the returned autoId.
            String autoId = dobj.getRow("PKI_DIGICERT_PRODUCTS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "ACCOUNT_ID_KMP"), accountId,0);
            // Both conditions are needed because the fetched result holds the mapping rows of
            // every account for this AUTO_ID. Matching on AUTO_ID alone would report a mapping
            // that belongs to another account.
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "AUTO_ID"), autoId, 0));

            // Null here means the product exists but this account has no mapping row. The result
            // is then isExisting=true and isMappingRowExists=false.
            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTPRODUCTMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            // autoId is returned whether or not a mapping exists, so a caller can map this account
            // to the existing row instead of inserting a duplicate.
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            // If an exception is thrown after isExisting was set to true, the map can hold
            // isExisting=true with no autoId or isMappingRowExists.
            logger.log(Level.INFO,"Unable to check whether the product exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Works like the product check but is keyed on the organization ID, and returns no row object.
     * The keys are isExisting, isMappingRowExists and autoId.
     */
    public HashMap isDigicertOrganizationRowAlreadyExists(String digicertOrgId,String accountId) {

        //checks whether the digicert organization row is already present in PKI_DIGICERT_ORGANIZATIONS

        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS", "ID"), digicertOrgId, 0);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORGANIZATIONS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORGANIZATIONS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORGANIZATIONS","PKI_DIGICERTACCOUNTORGANIZATIONMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},1));
            queryImpl.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);

            // As in the product check, only one organization row is read, and its AUTO_ID is used
            // as a String.
            String autoId = dobj.getRow("PKI_DIGICERT_ORGANIZATIONS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "ACCOUNT_ID_KMP"), accountId,0);
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "AUTO_ID"), autoId, 0));

            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            logger.log(Level.INFO,"Unable to check whether the digicert organization exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Works like the organization check, for a domain ID and the domain mapping table.
     */
    public HashMap isDigicertDomainRowAlreadyExists(String digicertDomainId,String accountId) {

        //checks whether the digicert domain row is already present in PKI_DIGICERT_DOMAINS

        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_DOMAINS", "ID"), digicertDomainId, 0);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_DOMAINS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_DOMAINS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTDOMAINMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_DOMAINS","PKI_DIGICERTACCOUNTDOMAINMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},1));
            queryImpl.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);

            String autoId = dobj.getRow("PKI_DIGICERT_DOMAINS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTDOMAINMAPPING", "ACCOUNT_ID_KMP"), accountId,0);
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTDOMAINMAPPING", "AUTO_ID"), autoId, 0));

            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTDOMAINMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            logger.log(Level.INFO,"Unable to check whether the digicert organization exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Works like the organization check, but matches USER_ID instead of ID.
     */
    public HashMap isDigicertUserRowAlreadyExists(String userId,String accountId) {

        //checks whether the digicert user row is already present in PKI_DIGICERT_USERS

        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_USERS", "USER_ID"), userId, 0);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_USERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_USERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTUSERMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_USERS","PKI_DIGICERTACCOUNTUSERMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},1));
            queryImpl.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);

            String autoId = dobj.getRow("PKI_DIGICERT_USERS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTUSERMAPPING", "ACCOUNT_ID_KMP"), accountId,0);
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTUSERMAPPING", "AUTO_ID"), autoId, 0));

            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTUSERMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            logger.log(Level.INFO,"Unable to check whether the digicert organization exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Works like the organization check, for a container ID and the container mapping table.
     */
    public HashMap isDigicertContainerRowAlreadyExists(String containerId,String accountId) {

        //checks whether the digicert container row is already present in PKI_DIGICERT_CONTAINERS

        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_CONTAINERS", "ID"), containerId, 0);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_CONTAINERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_CONTAINERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTCONTAINERMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_CONTAINERS","PKI_DIGICERTACCOUNTCONTAINERMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},1));
            queryImpl.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);

            String autoId = dobj.getRow("PKI_DIGICERT_CONTAINERS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTCONTAINERMAPPING", "ACCOUNT_ID_KMP"), accountId,0);
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTCONTAINERMAPPING", "AUTO_ID"), autoId, 0));

            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTCONTAINERMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            logger.log(Level.INFO,"Unable to check whether the digicert organization exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Works like the organization check, but matches ORDER_ID. The mapping table here is
     * PKI_DIGICERTACCOUNTORDERSMAPPING, with a plural ORDERS.
     */
    public HashMap isDigicertOrderRowAlreadyExists(String orderId,String accountId) {

        //checks whether the order row is already present in PKI_DIGICERT_ORDERS table
        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId, 0);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS","PKI_DIGICERTACCOUNTORDERSMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},1));
            queryImpl.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);

            String autoId = dobj.getRow("PKI_DIGICERT_ORDERS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "ACCOUNT_ID_KMP"), accountId,0);
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "AUTO_ID"), autoId, 0));

            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTORDERSMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            logger.log(Level.INFO,"Unable to check whether the digicert order exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Lists every account mapped to this product AUTO_ID. It returns credIds, a list of
     * ACCOUNT_ID_KMP strings, and credNames, the matching CREDENTIAL_NAME values joined with ", ".
     * If nothing is mapped, it returns an empty list and "-".
     */
    public HashMap getCredAssociatedWithProducts(String autoId){

        HashMap returnMap = new HashMap();
        try {

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERTACCOUNTPRODUCTMAPPING"));

            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","CREDENTIAL_NAME"));
            // This join links each mapping row to its account row, so the account's credential
            // name arrives in the same query.
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, 2));

            Criteria accountCriteria = new Criteria(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING","AUTO_ID"),autoId, 0);
            queryImpl.setCriteria(accountCriteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            Iterator itr;
            Row mappingRow;
            // "-" is the value shown when no account is mapped. The first name found replaces it,
            // and later names are appended. For example, accounts 3 and 7 with names "Prod" and
            // "Test" give credIds [3, 7] and credNames "Prod, Test", in iteration order.
            String credNames = "-";
            ArrayList credIds = new ArrayList();


            if(!dobj.isEmpty()){

                itr = dobj.getRows("PKI_DIGICERTACCOUNTPRODUCTMAPPING");

                while(itr.hasNext()){
                    mappingRow = (Row) itr.next();
                    String accountId = mappingRow.get("ACCOUNT_ID_KMP").toString();

                    Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"),accountId,0);
                    // The account row is found in memory among the rows already fetched. If it is
                    // not there, the next line throws, and the map comes back without credIds or
                    // credNames.
                    Row accountRow = dobj.getRow("PKI_DIGICERT_ACCOUNT",criteria);
                    String credName = accountRow.get("CREDENTIAL_NAME").toString();
                    if(credNames.equals("-")){
                        credNames = credName;
                    }else{
                        credNames = credNames+", "+credName;
                    }
                    credIds.add(accountId);
                }
            }
            returnMap.put("credIds",credIds);
            returnMap.put("credNames",credNames);

        }catch(Exception ex){
            // On failure both keys are missing, not set to their empty defaults.
            logger.log(Level.INFO,"Unable to get credentails associated with the products");
        }
        return returnMap;
    }

    /**
     * Works like getCredAssociatedWithProducts, but for the domain mapping table.
     */
    public HashMap getCredAssociatedWithDomains(String autoId){

        HashMap returnMap = new HashMap();
        try {

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERTACCOUNTDOMAINMAPPING"));

            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTDOMAINMAPPING", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","CREDENTIAL_NAME"));
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTDOMAINMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, 2));

            Criteria accountCriteria = new Criteria(new Column("PKI_DIGICERTACCOUNTDOMAINMAPPING","AUTO_ID"),autoId, 0);
            queryImpl.setCriteria(accountCriteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            Iterator itr;
            Row mappingRow;
            // "-" stays when no account is mapped. Otherwise the names are joined with ", " in
            // iteration order.
            String credNames = "-";
            ArrayList credIds = new ArrayList();


            if(!dobj.isEmpty()){

                itr = dobj.getRows("PKI_DIGICERTACCOUNTDOMAINMAPPING");

                while(itr.hasNext()){
                    mappingRow = (Row) itr.next();
                    String accountId = mappingRow.get("ACCOUNT_ID_KMP").toString();

                    Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"),accountId,0);
                    Row accountRow = dobj.getRow("PKI_DIGICERT_ACCOUNT",criteria);
                    String credName = accountRow.get("CREDENTIAL_NAME").toString();
                    if(credNames.equals("-")){
                        credNames = credName;
                    }else{
                        credNames = credNames+", "+credName;
                    }
                    credIds.add(accountId);
                }
            }
            returnMap.put("credIds",credIds);
            returnMap.put("credNames",credNames);

        }catch(Exception ex){
            logger.log(Level.INFO,"Unable to get credentails associated with the domains");
        }
        return returnMap;
    }

    /**
     * Works like getCredAssociatedWithProducts, but for the organization mapping table.
     */
    public HashMap getCredAssociatedWithOrganizations(String autoId){

        HashMap returnMap = new HashMap();
        try {

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING"));

            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","CREDENTIAL_NAME"));
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, 2));

            Criteria accountCriteria = new Criteria(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING","AUTO_ID"),autoId, 0);
            queryImpl.setCriteria(accountCriteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            Iterator itr;
            Row mappingRow;
            // "-" stays when no account is mapped. Otherwise the names are joined with ", " in
            // iteration order.
            String credNames = "-";
            ArrayList credIds = new ArrayList();


            if(!dobj.isEmpty()){

                itr = dobj.getRows("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING");

                while(itr.hasNext()){
                    mappingRow = (Row) itr.next();
                    String accountId = mappingRow.get("ACCOUNT_ID_KMP").toString();

                    Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"),accountId,0);
                    Row accountRow = dobj.getRow("PKI_DIGICERT_ACCOUNT",criteria);
                    String credName = accountRow.get("CREDENTIAL_NAME").toString();
                    if(credNames.equals("-")){
                        credNames = credName;
                    }else{
                        credNames = credNames+", "+credName;
                    }
                    credIds.add(accountId);
                }
            }
            returnMap.put("credIds",credIds);
            returnMap.put("credNames",credNames);

        }catch(Exception ex){
            logger.log(Level.INFO,"Unable to get credentails associated with the domains");
        }
        return returnMap;
    }

}
