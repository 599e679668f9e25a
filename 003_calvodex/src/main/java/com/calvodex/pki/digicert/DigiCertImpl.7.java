package com.calvodex.pki.digicert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Order-listing and order-deletion helpers for DigiCert orders; there are no instance fields, and
 * the logger is static, so serializing an instance carries no state.
 */
public class DigiCertImpl implements Serializable {

  private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());


  /**
   * Adds every order-certificate column, aliased as "TABLE.COLUMN", to the given query and returns
   * that same object, so the caller's query is changed in place.
   */
  public SelectQueryImpl getSelectQueryForDigicertOrderCertificates(SelectQueryImpl selectquery) {

    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "AUTO_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.AUTO_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.CERTIFICATE_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "DIGICERT_USER_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.DIGICERT_USER_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.ORDER_AUTO_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.ORDER_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "THUMBPRINT", "PKI_DIGICERT_ORDER_CERTIFICATES.THUMBPRINT"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "SERIAL_NUMBER", "PKI_DIGICERT_ORDER_CERTIFICATES.SERIAL_NUMBER"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "COMMON_NAME", "PKI_DIGICERT_ORDER_CERTIFICATES.COMMON_NAME"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "DNS_NAMES", "PKI_DIGICERT_ORDER_CERTIFICATES.DNS_NAMES"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "SIGNATURE_HASH", "PKI_DIGICERT_ORDER_CERTIFICATES.SIGNATURE_HASH"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "SERVER_PLATFORM_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.SERVER_PLATFORM_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "COMMENTS", "PKI_DIGICERT_ORDER_CERTIFICATES.COMMENTS"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "KEY_CONTENT", "PKI_DIGICERT_ORDER_CERTIFICATES.KEY_CONTENT"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CSR_CONTENT", "PKI_DIGICERT_ORDER_CERTIFICATES.CSR_CONTENT"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "REVOKED_BY", "PKI_DIGICERT_ORDER_CERTIFICATES.REVOKED_BY"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "VALID_FROM", "PKI_DIGICERT_ORDER_CERTIFICATES.VALID_FROM"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "VALID_TO", "PKI_DIGICERT_ORDER_CERTIFICATES.VALID_TO"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_STATUS", "PKI_DIGICERT_ORDER_CERTIFICATES.CERT_STATUS"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_SAVE_STATUS", "PKI_DIGICERT_ORDER_CERTIFICATES.CERT_SAVE_STATUS"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "DATE_CREATED", "PKI_DIGICERT_ORDER_CERTIFICATES.DATE_CREATED"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "STORE_TYPE", "PKI_DIGICERT_ORDER_CERTIFICATES.STORE_TYPE"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "EMAIL", "PKI_DIGICERT_ORDER_CERTIFICATES.EMAIL"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "KEY_SIZE", "PKI_DIGICERT_ORDER_CERTIFICATES.KEY_SIZE"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "STORE_PASSWORD", "PKI_DIGICERT_ORDER_CERTIFICATES.STORE_PASSWORD"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE", "PKI_DIGICERT_ORDER_CERTIFICATES.CERTIFICATE_ISSUANCE_TYPE"));

    return selectquery;
  }

  /**
   * Builds one JSON entry per visible order for display. Any exception ends the loop early; the
   * map still holds the entries collected before it, and is never left without "ordersList".
   */
  public HashMap getOrdersList(Criteria showCriteria) {
    HashMap map = new HashMap();
    ArrayList ordersList = new ArrayList();
    // Pattern gives an abbreviated month name, an unpadded day, the year and a 24-hour time; one
    // instance is reused for every row in this call.
    SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm");
    try {
      Criteria criteria = null;
      // Limits non-administrators to their own orders; when this returns null, only the caller's
      // filter, if any, applies.
      criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_DIGICERT_ORDERS", "LOGINID"));

      SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
      queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
      queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
      queryImpl.addSelectColumn(new Column("PKI_DigiCertOrderCertificateVersionMap", "*"));

      queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1));
      queryImpl.addJoin(new Join("PKI_DIGICERT_ORDER_CERTIFICATES", "PKI_DigiCertOrderCertificateVersionMap", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, 1));
      if (showCriteria != null) {
        if (criteria != null) {
          criteria = criteria.and(showCriteria);
        } else {
          criteria = showCriteria;
        }
      }
      if (criteria != null) {
        queryImpl.setCriteria(criteria);
      }

      DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
      DataObject userObj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_USERS", (Criteria) null);
      boolean userTableUpdated = false;
      if (!dobj.isEmpty()) {
        // The false flag turns off ascending order, so orders are listed by DATE_CREATED with the
        // ascending flag off.
        SortColumn column = new SortColumn("PKI_DIGICERT_ORDERS", "DATE_CREATED", false);
        dobj.sortRows("PKI_DIGICERT_ORDERS", new SortColumn[]{column});
        Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
        while (itr.hasNext()) {
          Row row = (Row) itr.next();
          JSONObject jobj = new JSONObject();
          String userName = "NA";
          // A missing USERNAME makes toString throw; swallowing it keeps the "NA" default instead
          // of aborting the whole list.
          try {
            userName = row.get("USERNAME").toString();
          } catch (Exception e) {
          }
          if (userName == null) {
            userName = "NA";
          }

          String auto_id = row.get("AUTO_ID").toString();
          // IS_RENEWED is left out of the entry entirely when the column is null or empty.
          if (row.get("IS_RENEWED") != null && !row.get("IS_RENEWED").equals("")) {
            boolean isRenewed = Boolean.parseBoolean(row.get("IS_RENEWED").toString());
            if (isRenewed) {
              jobj.put("IS_RENEWED", "Yes");
            } else {
              jobj.put("IS_RENEWED", "No");
            }
          }
          jobj.put("ORDER_ID", row.get("ORDER_ID"));
          jobj.put("USER_NAME", IAMEncoder.encodeHTML(userName));
          jobj.put("PRODUCT_NAME", row.get("PRODUCT_NAME"));
          // Reusing criteria is harmless here because the main query has already run; from now on
          // it only filters rows already loaded.
          criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID"), auto_id, 0);
          criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", 0));
          // Only the "primary" certificate describes the order. If none matches, cRow is null and
          // the resulting exception ends the listing.
          Row cRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
          jobj.put("COMMON_NAME", IAMEncoder.encodeHTML((String) cRow.get("COMMON_NAME")));

          String cert_status = cRow.get("CERT_SAVE_STATUS").toString();
          String vFrom;
          String vTo;
          // Both dates are shown as "-" if either one is missing, so the pair never appears
          // half-filled.
          if (cRow.get("VALID_FROM") == null || cRow.get("VALID_TO") == null || cRow.get("VALID_FROM").toString().equals("") || cRow.get("VALID_TO").toString().equals("")) {
            vFrom = "-";
            vTo = "-";
          } else {
            Date validfrom = (Date) cRow.get("VALID_FROM");
            Date validto = (Date) cRow.get("VALID_TO");
            vFrom = sdf.format(validfrom);
            vTo = sdf.format(validto);
          }
          jobj.put("VALID_FROM", vFrom);
          jobj.put("VALID_TO", vTo);

          String digicert_user_name = null;
          String digicert_user_id = null;
          if (cRow.get("DIGICERT_USER_ID") != null && !cRow.get("DIGICERT_USER_ID").equals("")) {
            digicert_user_id = cRow.get("DIGICERT_USER_ID").toString();
          }
          if (digicert_user_id != null) {
            criteria = new Criteria(new Column("PKI_DIGICERT_USERS", "USER_ID"), digicert_user_id, 0);
            Row userRow = (Row) userObj.getRow("PKI_DIGICERT_USERS", criteria);

            // Refresh the users table once if the user is not known yet
            if(userRow == null && !userTableUpdated) {
              populateUsersTable(userName);
              userTableUpdated = true;
              userObj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_USERS", (Criteria) null);
              userRow = (Row) userObj.getRow("PKI_DIGICERT_USERS", criteria);
            }
            if (userRow != null && userRow.get("FIRST_NAME") != null && !userRow.get("FIRST_NAME").equals("")) {
              digicert_user_name = userRow.get("FIRST_NAME") + " " + userRow.get("LAST_NAME");
            }
          }
          if (digicert_user_name == null) {
            digicert_user_name = "NA";
          }
          jobj.put("DIGICERT_USER_NAME", IAMEncoder.encodeHTML(digicert_user_name));

          String order_status = row.get("ORDER_STATUS").toString();
          jobj.put("ORDER_STATUS", order_status);
          // STATUS reports "saved" for an issued order whose certificate is saved, while
          // ORDER_STATUS keeps the raw value.
          if (order_status.equalsIgnoreCase("issued") && cert_status.equals("saved")) {
            order_status = "saved";
          }
          jobj.put("STATUS", getStatusText(order_status));

          boolean hasPrivateKey = false;
          if (cRow.get("KEY_CONTENT") != null) {
            // The key has to be decrypted to tell a stored but blank key from a real one.
            String privkey = KMPMgmtUtil.decryptKey(cRow.get("KEY_CONTENT"));
            hasPrivateKey = privkey != null && !privkey.trim().isEmpty();
          }
          jobj.put("isPrivateKey", hasPrivateKey);

          criteria = new Criteria(new Column("PKI_DigiCertOrderCertificateVersionMap", "AUTO_ID"), cRow.getLong("AUTO_ID"), 0);
          Row versionMapRow = dobj.getRow("PKI_DigiCertOrderCertificateVersionMap", criteria);
          if (versionMapRow != null) {
            jobj.put("VersionID", versionMapRow.get("VERSION_ID"));
          }

          jobj.put("AUTHORIZATION", row.get("AUTHORIZATION_STATUS"));
          Date creationtime = (Date) row.get("DATE_CREATED");
          String cTime = sdf.format(creationtime);
          jobj.put("PURCHASE_DATE", cTime);
          jobj.put("ORDER_NUMBER", row.get("ORDER_ID"));
          jobj.put("IMPORTED", row.get("IMPORTED"));

          ordersList.add(jobj);

        }
      }
    } catch (Exception ex) {
      logger.log(Level.INFO, "Exception in DigiCertImpl getOrdersList : {0} ", ex);
    }
    map.put("ordersList", ordersList);
    return map;
  }

  /**
   * ids is a comma-separated list of ORDER_ID values with no trimming. The outcome is returned
   * under "Message" and "Status".
   */
  public HashMap deleteOrders(String ids, String userName) {
    HashMap map = new HashMap();
    HashMap auditMap = new HashMap();
    String msg = "";
    String status = "Failure";
    String reason = "";
    String key_params = null;
    String keyStoreMsg = null;
    PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DIGICERT_DELETE_ORDERS;
    try {
      msg = I18N.getMsg("godaddy.deleteorders.fail");
      reason = "godaddy.deleteorders.fail";
      keyStoreMsg = I18N.getMsg("ssl.order.delete.keystore.not.allowed");
      String[] order_ids = ids.split(",");
      int lengthOdIds = order_ids.length;
      DataObject dobj = null;
      // The array makes this match any of the listed order IDs.
      Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), order_ids, 8);
      SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
      selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
      selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
      selectQuery.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1));

      // Non-administrators may delete only their own orders
      if (!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator")) {
        // Every requested ID must resolve to an order owned by this user. Unknown, foreign or
        // duplicated IDs all make the count differ, and the whole batch is refused.
        criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "LOGINID"), UserManagementUtil.getInstance().getLoginID(userName), 0));
        selectQuery.setCriteria(criteria);
        dobj = PKILookupUtil.getPersistence().get(selectQuery);
        int numberOfRows = dobj.size("PKI_DIGICERT_ORDERS");
        if (lengthOdIds != numberOfRows) {
          // The catch block matches on this exact text; changing it breaks the refusal path.
          throw new Exception("cannot delete orders");
        }
      } else {
        selectQuery.setCriteria(criteria);
        dobj = PKILookupUtil.getPersistence().get(selectQuery);
      }
      // If nothing matched, status stays "Failure" but the audit entry is still written, with null
      // key_params.
      if (!dobj.isEmpty()) {
        Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
        while (itr.hasNext()) {
          Row row = (Row) itr.next();
          Long auto_id = (Long) row.get("AUTO_ID");
          Criteria certCriteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID"), auto_id, 0);
          certCriteria = certCriteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", 0));
          Row cert_row = (Row) dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", certCriteria);
          // One order whose primary certificate holds a non-blank private key blocks the whole
          // batch, before anything is deleted.
          if (cert_row != null && cert_row.get("KEY_CONTENT") != null && !KMPMgmtUtil.decryptKey(cert_row.get("KEY_CONTENT")).trim().isEmpty()) {
            // The catch block compares this message to keyStoreMsg, so both must be read from the
            // same I18N key.
            throw new Exception(I18N.getMsg("ssl.order.delete.keystore.not.allowed"));
          }
          // Collects the deleted order IDs as a comma-joined list for the audit record.
          if (key_params == null) {
            key_params = row.get("ORDER_ID").toString();
          } else {
            key_params = key_params + "," + row.get("ORDER_ID").toString();
          }
        }
        criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), order_ids, 8);
        // Rows are removed from the loaded object and take effect only when update persists it.
        dobj.deleteRows("PKI_DIGICERT_ORDERS", criteria);
        PKILookupUtil.getPersistence().update(dobj);
        status = "Success";
        msg = I18N.getMsg("godaddy.deleteorders.successnotify");
        reason = "godaddy.deleteorders.successaudit";
      }
    } catch (Exception ex) {
      logger.log(Level.INFO, "Exception in DigiCertImpl deleteOrders : {0} ", ex);
      // Both early returns skip the audit entry; any other exception falls through and is audited
      // as a failure.
      if (ex.toString().contains("cannot delete orders")) {
        map.put("Message", "Cannot delete the orders");
        map.put("Status", "Failure");
        return map;
      } else if (keyStoreMsg != null && keyStoreMsg.equals(ex.getMessage())) {
        map.put("Message", ex.getMessage());
        // status is still "Failure" at this point.
        map.put("Status", status);
        return map;
      }
    }
    auditMap.put("userName", userName);
    auditMap.put("operation", operation);
    auditMap.put("key_params", key_params);
    auditMap.put("reason", reason);
    AuditAPI.getInstance().populatePKIAudit(auditMap);
    map.put("Message", msg);
    map.put("Status", status);
    return map;
  }

  public HashMap getExistingOrders(ApiRequestParams params) {
    String credId = params.request.getParameter("credId");
    // parseBoolean gives false for a missing parameter, so by default nothing is excluded.
    boolean excludeExpired = Boolean.parseBoolean(params.request.getParameter("excludeExpired"));
    boolean excludeRevoked = Boolean.parseBoolean(params.request.getParameter("excludeRevoked"));

    String userName = PKIApiAuthentication.getInstance().getLoginName();

    return getExistingOrders(credId, excludeExpired, excludeRevoked, userName, null);
  }

}
