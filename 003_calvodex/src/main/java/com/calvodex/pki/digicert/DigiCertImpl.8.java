package com.calvodex.pki.digicert;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.management.KmpTaskThreadMgmt;
import com.calvodex.pki.tpca.ImportExistingOrders.ImportExistingOrders;
import com.calvodex.pki.tpca.ImportExistingOrders.ImportOrdersScheduleEndStatusUpdate;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DigiCert interface implementation class
 */
public class DigiCertImpl implements Serializable{

    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
    private static String baseUrl = "https://www.digicert.com/services/v2/";
    static boolean debug = false;

    /**
     * Get existing orders from the DigiCert to import into the product
     * @param credId Key for belonging credential
     * @param excludeExpired Should expired orders to be imported or not
     * @param excludeRevoked Should revoked orders to be imported or not
     * @param userName Login name of the user who triggers this import
     * @param endStatusUpdater used for updating end status in scheduled import 
     * @return - import orders status
     */
    public HashMap getExistingOrders(String credId, boolean excludeExpired, boolean excludeRevoked, String userName,ImportOrdersScheduleEndStatusUpdate endStatusUpdater){
    	HashMap map = new HashMap();
        HashMap auditMap = new HashMap();
    	String msg = "";
    	String status = "Failure";
        String key_params = null;
    	String reason = "sslstore.fetchexisting.fail";
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DIGICERT_IMPORT_ORDERS;
        JSONObject response = new JSONObject();
        boolean newImports = false;
        boolean existingImports = false;
        // This starts true and is only ever cleared, never set back; see the existing-order
        // branch.
        boolean anotherUserImported = true;
        // The latch exists only for a scheduled import and is handed to the background detail
        // task.
        CountDownLatch latch = (endStatusUpdater != null) ? new CountDownLatch(1) : null ;
        try{
        	String loginId = Long.toString(UserManagementUtil.getInstance().getLoginID(userName).longValue());
        	Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, 0);
        	msg = I18N.getMsg("sslstore.fetchexisting.fail");
        	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", criteria);
        	if(!dobj.isEmpty()){
	            Row row = dobj.getFirstRow("PKI_DIGICERT_ACCOUNT");
	            String key = row.get("KEY").toString();
	            String credName = row.get("CREDENTIAL_NAME").toString();
	            String url = baseUrl + "/order/certificate";
	            response = getFromDigiCert(key, url);
	            String errorMessage = null;
	            // Error messages are joined with commas, for example "a" and "b" give "a,b". The
	            // generic failure key stays unless at least one message text is non-empty. Status
	            // stays Failure either way.
	            if (response.has("errors")){
	            	JSONArray errors = response.getJSONArray("errors");
	            	for(int i = 0; i< errors.length(); i++){
	            		JSONObject error = errors.getJSONObject(i);
	            		String message = error.getString("message");
	            		if(errorMessage == null){
	            			errorMessage = message;
	            		}else{
	            			errorMessage = errorMessage + "," + message;
	            		}
	            	}
	            	logger.log(Level.INFO, "Error in DigiCertImpl getExistingOrders : {0} " ,errorMessage);
	            	if(!(errorMessage == null || errorMessage.equals(""))){
	            		key_params = errorMessage;
                        msg = errorMessage;
	            		reason = "sslstore.fetchexisting.failerror";
	            	}
	            }else if(response.has("orders")){
	            	//to parse date
	            	DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	                 sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	                 // This formats and parses in the JVM default time zone with a 12-hour clock
	                 // and an AM/PM marker, so the a pattern letter must stay paired with hh.
	                 DateFormat localFormat = new SimpleDateFormat("yyy-MM-dd hh:mm:ss a");
	            	int offset = 0;
	            	int limit = 0;
	            	int total = 0;
	            	if (response.has("page")) {
	                	JSONObject page = response.getJSONObject("page");
	                	offset = page.getInt("offset");
	                	limit = page.getInt("limit");
	                	total = page.getInt("total");
	                }
	            	
	            	// This loads every stored order with its certificates and account mappings,
	            	// not only this account's. The same DataObject collects every change, so an
	            	// order added earlier in this run is found as existing if it shows up again.
	            	SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
			        queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
			        queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
			        queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
			        queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1));
			        queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERTACCOUNTORDERSMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, 1));		        
			        dobj = PKILookupUtil.getPersistence().get(queryImpl);
			        
	            	// Paging example: with limit 100 and total 250, pages are fetched at offsets
	            	// 0, 100 and 200, and the step to 300 exceeds total and leaves the loop.
	            	while(offset <= total){
	            		if (debug) {
	                        if(response.has("page")) {
	                            JSONObject page = response.getJSONObject("page");
	                            logger.log(Level.INFO, "Debug from DigiCertImpl getExistingOrders page : {0} ", page);
	                        }
	        				logger.log(Level.INFO, "Debug from DigicertImpl getExistingOrder offset : {0} ", offset);
	            		}
	            		JSONArray orders = response.getJSONArray("orders");
	            		if (debug) {
	            			logger.log(Level.INFO, "Debug from DigicertImpl getExistingOrder total orders : {0} ", orders.length());
	            		}
	            		for(int i = 0; i< orders.length(); i++){
	                		JSONObject jobj = orders.getJSONObject(i);
	                		// A failure on one order is logged and only that order is skipped.
	                		// Orders before it may already be persisted, because a new order
	                		// triggers an immediate update.
	                		try{
	                			String order_status = jobj.getString("status");
		                		String order_id = jobj.get("id").toString();
		                		JSONObject certificate = jobj.getJSONObject("certificate");
		                		String certificate_id = certificate.get("id").toString();
		                		String common_name = "";
								if (certificate.has("common_name")) {
									common_name = certificate.get("common_name").toString();
								}
								JSONArray dns_names = new JSONArray();
								if (certificate.has("dns_names")) {
									dns_names = certificate.getJSONArray("dns_names");
								}
			            		String san = "";
								for (int k = 0; k < dns_names.length(); k++) {
									if (san.equals("")) {
										san = dns_names.get(k).toString();
									} else {
										san = san + "," + dns_names.get(k).toString();
									}
								}
								// status, certificate.id, signature_hash, is_renewed,
								// date_created, validity_years, container and product are
								// required, and a missing one throws. common_name, dns_names,
								// organization and dcv_method fall back to an empty value.
								String signature_hash = certificate.getString("signature_hash");
								String user_id = "";
								boolean is_renewed = jobj.getBoolean("is_renewed");
								String date_created = jobj.get("date_created").toString();
								Date utc_date_created = sourceFormat.parse(date_created);
								Date local_date_created = localFormat.parse(localFormat.format(utc_date_created));	//to get date in local time zone
								String organization_id = "";
								try{
									JSONObject organization = jobj.getJSONObject("organization");
									organization_id = organization.get("id").toString();
								}catch(Exception ex){
									
								}
				        		String validity_years = jobj.get("validity_years").toString();
				        		JSONObject container = jobj.getJSONObject("container");
				        		String container_id = container.get("id").toString();
				        		JSONObject product = jobj.getJSONObject("product");
				        		String name_id = product.get("name_id").toString();
				        		String name = product.get("name").toString();
				        		String type = product.get("type").toString();
								String dcv_method = "";
								if (jobj.has("dcv_method")) {
									dcv_method = jobj.getString("dcv_method");
								}
				        		criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), order_id, 0);
				        		Row orderRow = dobj.getRow("PKI_DIGICERT_ORDERS", criteria);
				        		// Existing orders are matched by ORDER_ID alone, whatever account
				        		// they came from. USERNAME is overwritten with the current user,
				        		// but LOGINID keeps the first importer.
				        		if (orderRow != null) {	// Already imported order
				        			existingImports = true;
	        						orderRow.set("ORDER_STATUS", order_status);
				        			orderRow.set("IS_RENEWED", is_renewed);
				        			orderRow.set("DATE_CREATED", new Timestamp(local_date_created.getTime()));
				        			orderRow.set("ORGANIZATION_ID", organization_id);
				        			orderRow.set("VALIDITY_YEARS", validity_years);
				        			orderRow.set("CONTAINER_ID", container_id);
				        			orderRow.set("PRODUCT_NAME", name);
				        			orderRow.set("PRODUCT_NAME_ID", name_id);
				        			orderRow.set("PRODUCT_TYPE", type);
				        			orderRow.set("USERNAME", userName);
				        			orderRow.set("DCV_METHOD", dcv_method);
				        			String oldLoginId = orderRow.get("LOGINID").toString();
				        			// This clears anotherUserImported as soon as one existing
				        			// order belongs to the current login, so the "imported by
				        			// another admin" message needs every existing order to belong
				        			// to someone else.
				        			if (oldLoginId.equalsIgnoreCase(loginId)) {	// Order already imported by the current user
				        				anotherUserImported = false;
				        			}
				        			dobj.updateRow(orderRow);
				        			criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ID"), certificate_id, 0);
				        			Row cRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
				        			boolean isNewCertRow = false;
				        			// A certificate id not stored yet, for example after a
				        			// reissue, gets a new row tied to the existing order. A known
				        			// id is updated in place.
				        			if (cRow == null) {
				        				isNewCertRow = true;
				        				cRow = new Row("PKI_DIGICERT_ORDER_CERTIFICATES");
				        				cRow.set("ORDER_ID", Long.parseLong(order_id));
				        				String orderAutoId = orderRow.get("AUTO_ID").toString();
				        				cRow.set("ORDER_AUTO_ID", Long.parseLong(orderAutoId));
				        			}
				        			cRow.set("COMMON_NAME", common_name);
				        			cRow.set("CERTIFICATE_ID", Long.parseLong(certificate_id));
				        			cRow.set("DNS_NAMES", san);
				        			cRow.set("SIGNATURE_HASH", signature_hash);
				        			cRow.set("CERT_STATUS", order_status);
				        			cRow.set("CERTIFICATE_ISSUANCE_TYPE", "primary");
				        			if (isNewCertRow) {
				        				dobj.addRow(cRow);
				        			} else {
				        				dobj.updateRow(cRow);
				        			}
			        					
				        			// This returns isExisting, isMappingRowExists and autoId. A
				        			// missing key makes the boolean cast throw, and the per-order
				        			// catch then skips the order. The mapping row links the order
				        			// to this credential only when no such link exists yet.
				        			HashMap isExistingMap = isDigicertOrderRowAlreadyExists(order_id,credId);
									boolean isExisting = (boolean)isExistingMap.get("isExisting");
									if(isExisting) {
										boolean isMappingRowExists = (boolean)isExistingMap.get("isMappingRowExists");
										String autoId = isExistingMap.get("autoId").toString();
				        				if (!isMappingRowExists) {
				        					Row mappingRow = new Row("PKI_DIGICERTACCOUNTORDERSMAPPING");
				        					mappingRow.set("AUTO_ID", autoId);
				        					mappingRow.set("ACCOUNT_ID_KMP", credId);
				        					dobj.addRow(mappingRow);
				        				}
									}
				        		} else {	// Same order not available in DigiCert order table. Hence importing that order.
				        			newImports = true;
				        			orderRow = new Row("PKI_DIGICERT_ORDERS");
			        				orderRow.set("ORDER_ID", Long.parseLong(order_id));
		        					orderRow.set("ORDER_STATUS", order_status);
				        			orderRow.set("IS_RENEWED", is_renewed);
				        			orderRow.set("DATE_CREATED", new Timestamp(local_date_created.getTime()));
				        			orderRow.set("ORGANIZATION_ID", organization_id);
				        			orderRow.set("VALIDITY_YEARS", validity_years);
				        			orderRow.set("CONTAINER_ID", container_id);
				        			orderRow.set("PRODUCT_NAME", name);
				        			orderRow.set("PRODUCT_NAME_ID", name_id);
				        			orderRow.set("PRODUCT_TYPE", type);
				        			orderRow.set("USERNAME", userName);
				        			orderRow.set("DCV_METHOD", dcv_method);
				        			orderRow.set("LOGINID", loginId);
				        			orderRow.set("IMPORTED", true);
				        			orderRow.set("KEY_ON_RENEWAL", "uploadcsr");
				        			dobj.addRow(orderRow);
				        			// The order row is written before its AUTO_ID is read, because
				        			// the mapping row and the certificate row below both take that
				        			// AUTO_ID as their key.
				        			PKILookupUtil.getPersistence().update(dobj);
				        			String auto_id = orderRow.get("AUTO_ID").toString();
				        			Row mappingRow = new Row("PKI_DIGICERTACCOUNTORDERSMAPPING");
				        			mappingRow.set("ACCOUNT_ID_KMP", credId);
				        			mappingRow.set("AUTO_ID", Long.parseLong(auto_id));
				        			dobj.addRow(mappingRow);
			        				
				        			Row cRow = new Row("PKI_DIGICERT_ORDER_CERTIFICATES");
									cRow.set("ORDER_ID", Long.parseLong(order_id));
				        			cRow.set("COMMON_NAME", common_name);
				        			cRow.set("CERTIFICATE_ID", Long.parseLong(certificate_id));
				        			cRow.set("DNS_NAMES", san);
				        			cRow.set("CERT_STATUS", order_status);
				        			cRow.set("SIGNATURE_HASH", signature_hash);
				        			cRow.set("CERTIFICATE_ISSUANCE_TYPE", "primary");
				        			cRow.set("ORDER_AUTO_ID", Long.parseLong(auto_id));
				        			dobj.addRow(cRow);
				        		}
	                		} catch (Exception ex) {
	                			logger.log(Level.INFO, MessageFormat.format("DigiCertImpl getExistingOrders failed to import order : {0} ", jobj), ex);
	                			if (debug) {
		                  			logger.log(Level.INFO, "getExistingOrders inside loop Response : {0} ", response);
	                  		  	}
	                		}
            			}
	            		offset = offset + limit;
	            		if (offset > total) {	// All the orders are imported. Go out of loop
	            			break;
	            		}
	            		if (debug) {
            				logger.log(Level.INFO, "Debug from DigicertImpl getExistingOrder after offset increment offset : {0} ", offset);
	            		}
	            		url = baseUrl + "/order/certificate?offset=" + offset;
	            		response = getFromDigiCert(key, url);
	            	}
	            	// Updates to existing orders, their certificate rows and new mapping rows are
	            	// only written here, after all pages are processed.
	            	PKILookupUtil.getPersistence().update(dobj);
	            	status = "Success";
					// Outside KMP the message tells apart three cases: only orders already
					// imported by others, nothing at all, or a real import. KMP always reports
					// success.
					if (!PKIClientUtil.isKMP) {
						if (existingImports && !newImports && anotherUserImported) {
							msg = I18N.getMsg("digicert.ordersimported.byanotheradmin");
							reason = "digicert.ordersimported.byanotheradmin";
						} else if (!existingImports && !newImports) {
							msg = I18N.getMsg("digicert.ordersimport.noorders");
							reason = "digicert.ordersimport.noorders";
						} else {
                            msg = I18N.getMsg("sslstore.existingorder.success", PKIServerUtil.productFullName);
                            reason = "pki.digi.order.import.success";
							key_params = credName;
						}
					} else {
						msg = I18N.getMsg("sslstore.existingorder.success", PKIServerUtil.productFullName);
						reason = "pki.digi.order.import.success";
						key_params = credName;
					}
					
					// fetch the complete order details in a background task
					 getOrderCompleteDetailsThread obj = new getOrderCompleteDetailsThread(key,null,null, 5, userName, excludeExpired, excludeRevoked,true,latch);
					 	// passing 1 minute as initial delay
					 	KmpTaskThreadMgmt.doKmpRunTimeGetDigiCertOrderCompleteDetailsThreadTasks(obj,1,TimeUnit.MINUTES,-1);
	            }else{
                    // A reply with neither errors nor orders counts as success with nothing to
                    // import.
                    status = "Success";
                    // No errors and no orders in the DigiCert response
	            	msg = I18N.getMsg("digicert.ordersimport.noorders");
	        		reason = "digicert.ordersimport.noorders";
	            }          	
        	}else {
        		msg= I18N.getMsg("digicert.account.notavailabe");
        		reason = "sslstore.fetchexisting.failerror";
        		key_params = msg;
        	}
        }catch(Exception ex){
        	logger.log(Level.INFO, "Exception in DigiCertImpl getExistingOrders : {0} ",ex);
        	if (debug) {
      			logger.log(Level.INFO, "getExistingOrders Response : {0} ", response);
        }
        }finally {
			if (endStatusUpdater != null) { 
				endStatusUpdater.setcaName("DIGICERT");
				endStatusUpdater.setStatus(status);
				endStatusUpdater.setMessage(msg);
				ImportExistingOrders.getInstance().updateEndStatusOnImportOrdersEnds(endStatusUpdater);
			}
		}
        // The audit is written on every path, after the end-status update.
        auditMap.put("userName",userName);
        auditMap.put("operation",operation);
        auditMap.put("key_params",key_params);
        auditMap.put("reason",reason);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        map.put("Status", status);
        map.put("Message", msg);
        return map;
    }

    /**
     * Method to refresh static tables in the database for the DigiCert
     * @param table The type of table to be refreshed
     * @return The status of the operation
     */
    public HashMap updateDigiCertTable(String table){
    	HashMap map = new HashMap();
    	String userName = PKIApiAuthentication.getInstance().getLoginName();
    	String status = "Failure";
    	String msg = "";
        try{
        	// Outside KMP the caller needs the DigiCert role. Without it the method returns at
        	// once with no audit and no table change.
        	if(!PKIClientUtil.isKMP && !AuthUtil.getUserCredential().getRoles().contains("DigiCert")){
        		map.put("Status", "Failure");
        		map.put("Message", "Cannot retrive the credentials ");
        		return map;
        	}
        	msg = I18N.getMsg("digicert.updatetable.failed");
        	// A null criteria fetches every DigiCert account, and each one is refreshed in turn.
        	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", (Criteria) null);
        	if(!dobj.isEmpty()){
        		Iterator itr = dobj.getRows("PKI_DIGICERT_ACCOUNT");
       		 	while(itr.hasNext()){
       		 		Row row = (Row) itr.next();
       		 		String key = row.get("KEY").toString();
       		 		if(table.equals("products")){
       		 			// Only products and organizations return a map. It replaces the previous
       		 			// one, so with several accounts only the last account's map survives, and
       		 			// its Status and Message are overwritten below.
       		 			map = populateProductsTable(key, userName);
       		 		}else if(table.equals("organizations")){
       		 			map = populateOrganizationsTable(key, userName);
       		 		}else if(table.equals("containers")){
       		 			populateContainersTable(key, userName);
       		 		}else if(table.equals("domains")){
       		 			populateDomainsTable(key, userName);
       		 		}
       		 	status = "Success";
    			msg = I18N.getMsg("digicert.updatetable.success");
       		 	}
        	}else {
        		msg = I18N.getMsg("digicert.updatetable.failed.error");
        	}
        	
        }catch(Exception ex){
        	logger.log(Level.INFO, "Exception in DigiCertImpl updateDigiCertTable : {0} ",ex);
        }
        map.put("Status", status);
        map.put("Message", msg);
        return map;
    }
}
