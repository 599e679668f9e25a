/*
 * Builds and runs a report query over the accounts the logged-in user can reach with read-write
 * permission, filtered to expired, non-compliant or out-of-sync passwords depending on the view.
 * getQueryForExpiryViolationConflictingPasswords assembles a PostgreSQL or SQL Server string that
 * wraps an inner select in an outer one and then appends the caller's search criteria as raw text.
 * The other two methods run that query through QueryUtil and collect the PTRX_AID column: one
 * returns the count and the id array as JSON, the other returns the ids alone. Both close the
 * result set in a finally block.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.NestedGroupUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceTabHandler;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ExpiryViolatedConflictPasswordsResetUtil {
    private static Logger log = Logger.getLogger(ExpiryViolatedConflictPasswordsResetUtil.class.getName());
    public static String getQueryForExpiryViolationConflictingPasswords(HttpServletRequest request, String searchCriteria, String viewName) throws Exception
    {
            String sqlQuery = "";
	    String subQuery = "";
            // The account scope comes from the current authentication credential, not from the
            // request.
            Long userID=AuthUtil.getUserCredential().getUserId();
            ArrayList accIds = NestedGroupUtils.getAllAcountListForUserUptoAccessPermissionLevel(userID, "readwrite");
            if(PersistenceHandler.isPGSQL)
            {
                // The left joins keep accounts that lack password, authentication or OS rows, and
                // the OS type is then null. The CASE turns the stored sync status into a readable
                // message for display.
                subQuery = "select Ptrx_Resource.RESOURCENAME as PTRX_RNAME, Ptrx_Account.LOGINNAME as PTRX_LNAME, Ptrx_Account.ACCOUNTID as PTRX_AID, Ptrx_Resource.RESOURCEID as PTRX_RID, Ptrx_ResourceSystem.OPERATINGSYSTEM AS PTRX_OSTYPE, Ptrx_Account.EXPIRYSTATUS as EXPIRYSTATUS, ( CASE WHEN Ptrx_Account.PASSWRDSYNCSTATUS='InValid' THEN 'Password not in sync' ELSE 'Problem in connecting with the machine' END) as PASSWRDSYNCSTATUS, Ptrx_Account.COMPLIANTSTATUS as COMPLIANTSTATUS, Ptrx_Account.COMPLIANTREASON as REASON, Ptrx_Resource.RESOURCEDESC as PTRX_DESC, Ptrx_Resource.LOCATION as PTRX_LOTN, Ptrx_Resource.DEPARTMENT as PTRX_DEPT from Ptrx_Resource inner join Ptrx_Account on Ptrx_Resource.RESOURCEID=Ptrx_Account.RESOURCEID left join Ptrx_PassBasedAuthen on Ptrx_Account.PASSWDID=Ptrx_PassBasedAuthen.PASSWDID left join Ptrx_Password on Ptrx_Account.PASSWDID=Ptrx_Password.PASSWDID left join Ptrx_ResourceSystemMembers ON Ptrx_Resource.RESOURCEID=Ptrx_ResourceSystemMembers.RESOURCEID left join Ptrx_ResourceSystem ON Ptrx_ResourceSystemMembers.OSID=Ptrx_ResourceSystem.OSID";
            }
            else if(PersistenceHandler.isMSSQL)
            {
                subQuery = "select Ptrx_Resource.RESOURCENAME as PTRX_RNAME, Ptrx_Account.LOGINNAME as PTRX_LNAME, Ptrx_Account.ACCOUNTID as PTRX_AID, Ptrx_Resource.RESOURCEID as PTRX_RID, Ptrx_ResourceSystem.OPERATINGSYSTEM AS PTRX_OSTYPE, Ptrx_Account.EXPIRYSTATUS as EXPIRYSTATUS,( CASE WHEN Ptrx_Account.PASSWRDSYNCSTATUS='InValid' THEN 'Password not in sync' ELSE 'Problem in connecting with the machine' END) as PASSWRDSYNCSTATUS, Ptrx_Account.COMPLIANTSTATUS as COMPLIANTSTATUS, Ptrx_Account.COMPLIANTREASON as REASON, Ptrx_Resource.RESOURCEDESC as PTRX_DESC, Ptrx_Resource.LOCATION as PTRX_LOTN, Ptrx_Resource.DEPARTMENT as PTRX_DEPT from Ptrx_Resource inner join Ptrx_Account on Ptrx_Resource.RESOURCEID=Ptrx_Account.RESOURCEID left join Ptrx_PassBasedAuthen on Ptrx_Account.PASSWDID=Ptrx_PassBasedAuthen.PASSWDID left join Ptrx_Password on Ptrx_Account.PASSWDID=Ptrx_Password.PASSWDID left join Ptrx_ResourceSystemMembers ON Ptrx_Resource.RESOURCEID=Ptrx_ResourceSystemMembers.RESOURCEID left join Ptrx_ResourceSystem ON Ptrx_ResourceSystemMembers.OSID=Ptrx_ResourceSystem.OSID";
            }
            // The id restriction is built from the permitted list; when that list is empty, the IN
            // (-1) placeholder keeps a WHERE clause present so the view filters below can still be
            // attached with AND.
            if(accIds.size() > 0){
                subQuery = subQuery+" WHERE "+ResourceTabHandler.getCompactCriteriaString("Ptrx_Account.ACCOUNTID", accIds, true);
            } else {
                subQuery = subQuery+" WHERE ( Ptrx_Account.ACCOUNTID IN (-1) )";
            }
            // A view name other than the three cases adds no status filter and lists every
            // permitted account, while a null viewName throws NullPointerException in the switch.
            switch(viewName)
            {
                case "ExpiredPasswords":
                    subQuery = subQuery+" AND  EXPIRYSTATUS LIKE 'Expired' ";
                    break;
                case "ViolatedPasswords":
                    subQuery = subQuery+" AND  COMPLIANTSTATUS LIKE 'Non-Compliant' ";
                    break;
                case "ConflictingPasswords":
                    subQuery = subQuery+" AND  PASSWRDSYNCSTATUS LIKE 'InValid' ";
                    break;
            }
            String finalCriteria = "";
            if(PersistenceHandler.isPGSQL){
                // Only PostgreSQL groups the inner rows, which collapses identical rows produced
                // by the joins. In the outer select the aliases are double-quoted because
                // PostgreSQL folds unquoted identifiers to lowercase, and quoting keeps the result
                // column names uppercase.
                subQuery = subQuery+" group by PTRX_RNAME,PTRX_LNAME,PTRX_AID,PTRX_RID,PTRX_OSTYPE,EXPIRYSTATUS,PASSWRDSYNCSTATUS,COMPLIANTSTATUS,REASON,PTRX_DESC,PTRX_DEPT,PTRX_LOTN";
                sqlQuery = "select PTRX_RNAME AS \"PTRX_RNAME\", PTRX_LNAME as \"PTRX_LNAME\", PTRX_AID as \"PTRX_AID\", PTRX_RID AS \"PTRX_RID\", ''::text as \"PTRX_PWD\", PTRX_OSTYPE as \"PTRX_OSTYPE\", EXPIRYSTATUS as \"EXPIRYSTATUS\", PASSWRDSYNCSTATUS as \"PASSWRDSYNCSTATUS\", COMPLIANTSTATUS as \"COMPLIANTSTATUS\", REASON as \"REASON\", PTRX_DESC as \"PTRX_DESC\", PTRX_DEPT as \"PTRX_DEPT\", PTRX_LOTN as \"PTRX_LOTN\" from ("+subQuery+") as Ptrx_PassSyncResource";
            }
            else if(PersistenceHandler.isMSSQL){
                sqlQuery = "select PTRX_RNAME AS PTRX_RNAME, PTRX_LNAME as PTRX_LNAME, PTRX_AID as PTRX_AID, PTRX_RID AS PTRX_RID, '' as PTRX_PWD, PTRX_OSTYPE as PTRX_OSTYPE, EXPIRYSTATUS as EXPIRYSTATUS, PASSWRDSYNCSTATUS as PASSWRDSYNCSTATUS, COMPLIANTSTATUS as COMPLIANTSTATUS, REASON as REASON, PTRX_DESC as PTRX_DESC, PTRX_DEPT as PTRX_DEPT, PTRX_LOTN as PTRX_LOTN from ("+subQuery+") as Ptrx_PassSyncResource";
            }
            if(PersistenceHandler.isPGSQL){
                // The search criteria are appended after the outer select, so they refer to the
                // derived table's columns. On PostgreSQL, double quotes are replaced with spaces,
                // so "PTRX_RNAME" becomes PTRX_RNAME and folds to the lowercase inner alias.
                finalCriteria = searchCriteria.replaceAll("\"", " ");
                sqlQuery =  sqlQuery+" "+finalCriteria;
            } else {
                sqlQuery =  sqlQuery+" "+searchCriteria;
            }
            return sqlQuery;
    }
    public static JSONObject getCountForExpiryViolationConflictingPasswords(HttpServletRequest request, String searchCriteria, String viewName){
        // The count is incremented together with each collected id, so it always equals the number
        // of rows read.
        Integer count = 0;
        ResultSet dataSet = null;
        QueryUtil queryUtil = new QueryUtil();
        JSONObject json = new JSONObject();
        try {
        String getCountQuery = getQueryForExpiryViolationConflictingPasswords(request,searchCriteria, viewName);
        dataSet = queryUtil.executeQuery(getCountQuery);
        ArrayList<String> accountIDs = new ArrayList<>();
        while(dataSet.next())
        {
            accountIDs.add(dataSet.getString("PTRX_AID"));
            count++;
        }
        Object[] arrIds = accountIDs.toArray();
        // Copying into a String[] gives the JSON a typed string array of ids, such as
        // {"301","302"}.
        String[] accountIdArray = Arrays.copyOf(arrIds, arrIds.length, String[].class);
        json.put("count",count.toString());
        json.put("accountIDS",accountIdArray);
        } catch (Exception ex) {
            log.log(Level.FINEST, ex.getMessage(),ex);
            // On failure, count keeps the number of rows read before the error, and accountIDS
            // becomes the literal string "[]" rather than an array.
            json.put("count",count.toString());
            json.put("accountIDS","[]");
            return json;
        } finally  {
            // The finally block runs even after the early return in the catch, so the result set
            // is handed to safeClose on both paths.
            queryUtil.safeClose(dataSet);
        }
        return json;
    }
    public static String[] getAccountIDForResetAll(HttpServletRequest request, String searchCriteria, String viewName){
        ResultSet dataSet = null;
        QueryUtil queryUtil = new QueryUtil();
        // This stays null if the query fails, so the method returns null rather than an empty
        // array, and callers must check for it.
        String[] accIDs = null;
        try {
        String getCountQuery = getQueryForExpiryViolationConflictingPasswords(request,searchCriteria, viewName);
        dataSet = queryUtil.executeQuery(getCountQuery);
        ArrayList<String> accountIDs = new ArrayList<>();
        while(dataSet.next())
        {
            accountIDs.add(dataSet.getString("PTRX_AID"));
        }
        Object[] arrIds = accountIDs.toArray();
        accIDs = Arrays.copyOf(arrIds, arrIds.length, String[].class);
        } catch (Exception ex) {
            log.log(Level.FINEST, ex.getMessage(),ex);
            return accIDs;
        } finally  {
            queryUtil.safeClose(dataSet);
        }
        return accIDs;
    }
}
