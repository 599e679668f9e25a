package com.calvodex.pki.digicert;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.framework.management.KmpTaskThreadMgmt;
import com.calvodex.pki.godaddy.GoDaddyUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DigiCertImpl implements Serializable{
	
	private static Logger logger=Logger.getLogger(DigiCertImpl.class.getName());
	/**
	 * Endpoint URLs are built by appending paths to this prefix, so it must keep its trailing
	 * slash.
	 */
	private static String baseUrl="https://www.digicert.com/services/v2/";
    /**
     * When true, per-order progress and raw API responses are logged.
     */
    static boolean debug = false;    
    
  
    /**
     * Upserts the version for autoId: it inserts a row when none exists, otherwise it overwrites
     * VERSION_ID on the first match. Errors are logged, never thrown.
     */
    public void createOrUpdateOrderVersionMapping(Long autoId, Long versionId) {
        Persistence persistence = PKILookupUtil.getPersistence();
        try {
	            DataObject dataObject = persistence.get("PKI_DigiCertOrderCertificateVersionMap", new Criteria(new Column("PKI_DigiCertOrderCertificateVersionMap", "AUTO_ID"), autoId, 0));
	            Row mapRow;
	            if (dataObject == null || dataObject.isEmpty()) {
	                mapRow = new Row("PKI_DigiCertOrderCertificateVersionMap");
	                mapRow.set("AUTO_ID", autoId);
	                mapRow.set("VERSION_ID", versionId); 
	                dataObject = new WritableDataObject(); 
	                dataObject.addRow(mapRow);
	                persistence.add(dataObject);
	            } else {
	                mapRow = dataObject.getFirstRow("PKI_DigiCertOrderCertificateVersionMap");
	                mapRow.set("VERSION_ID", versionId); 
	                dataObject.updateRow(mapRow);
	                persistence.update(dataObject);
	            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to create/update order-version mapping in Digicert. " +
            		"autoId=" + autoId + ", versionId=" + versionId, e);
        }
    }
    
    /**
     * Returns null when the order has no primary certificate row. If a lookup fails after the row
     * is found, the exception is logged and an empty map is returned. Only the first matching row
     * is used.
     */
    public HashMap getParentOrderSSLId(String orderId,String userName){
    	HashMap map = null;
    	try{
    		Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_ID"), orderId, 0);
    		 criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", 0));
    		DataObject dobj=PKILookupUtil.getPersistence().get("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
    		Row row =  dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES");
    		if(row != null){
    			map = new HashMap<String, Object>();
    			String prevVersionSerialNumber = (String)row.get("SERIAL_NUMBER");
                String commonName = row.get("COMMON_NAME").toString();
                Long savedSSLId = PKIClientUtil.getInstance().getSSLCertId(commonName, null, prevVersionSerialNumber);
                Long resId = PKIClientUtil.getInstance().getResourceIdForCert(commonName, null, prevVersionSerialNumber);
                
    			logger.log(Level.INFO,MessageFormat.format("Digicert::: Previous version's SSLResourceId:: {0} with reqId: {1} ", savedSSLId, orderId));
    			map.put("UpdateExisting", true);
    			map.put("SSLResourceIdToUpdate", savedSSLId);
    			map.put("ResourceIdToUpdate", resId);
    			map.put("UserNameToUpdate", userName);
    			map.put("OlderSerialNumber", prevVersionSerialNumber);
    		}
    	}catch(Exception ex){
    		logger.log(Level.INFO,"Exception in DigicertImpl getParentOrderSSLId:",ex);
    	}
    	return map;
    }
    
    /**
     * Line breaks are stripped first so each certificate can be cut from the end of the previous
     * footer to the end of the next one, then rewrapped by formatCert. Returns an empty array when
     * no footer is found. Returns null when a footer appears without a header or any block fails
     * to parse.
     */
    public X509Certificate[] convertCertificateToPemFormat(String certContent) {
    	X509Certificate[] certChain = null;
    	try{
    		String cert="";
    		List<X509Certificate> certArray=new LinkedList<X509Certificate>();
    	    certContent=certContent.replace("\n", "").replace("\r", "");
    	    int start=certContent.indexOf(PKIClientUtil.certificate_Header);
    	    int end=certContent.indexOf(PKIClientUtil.certificate_footer);
    	    while(end!=-1){
    	        end=end+PKIClientUtil.certificate_footer.length();
    	        cert=certContent.substring(start,end);
    	       
    	        String pemCert=formatCert(cert);
    	        X509Certificate x509Cert = GoDaddyUtil.getInstance().getCertificateObject(pemCert);
    	        certArray.add(x509Cert);
    	        // The next block starts right after this footer, so formatCert expects it to begin
    	        // with the header text.
    	        start=end;
    	        end=certContent.indexOf(PKIClientUtil.certificate_footer,start);
    	    }
    	    certChain=new X509Certificate[certArray.size()];
    	    for(int i=0;i < certArray.size();i++){
    	    	certChain[i]=certArray.get(i);
    	        
    	    }
    	}catch(Exception ex){
     		logger.log(Level.INFO,"Exception in DigicertImpl convertCertificateToPemFormat:",ex);
     	}
    	
    	return certChain;
    }
    /**
     * Same wrapping as formatCert, but for PKCS7 blocks. cert must begin with the PKCS7 header and
     * contain its footer, otherwise substring throws.
     */
    public String formatP7BCert(String cert){
        String formattedCert="";
        String header="-----BEGIN PKCS7-----";
        String footer="-----END PKCS7-----";
    	int start=header.length();
    	int end=cert.indexOf(footer);
    	String cert_content=cert.substring(start,end);
    	formattedCert+=header+"\n";
        int startIndex=0;
        int endIndex=77; // lines of 77 chars
        while(endIndex<=cert_content.length()) {
            String line=cert_content.substring(startIndex,endIndex);
            formattedCert+=line+"\n";
            startIndex+=77;
            endIndex+=77;
        }
        if(startIndex<cert_content.length()){
            String line=cert_content.substring(startIndex);
            formattedCert+=line+"\n";
        }
        formattedCert+=footer+"\n";
        return formattedCert;
    }
    
    /**
     * Assumes cert begins with the header and contains the footer. The body between them is
     * rewrapped into 77-character lines: 200 characters give lines of 77, 77 and 46, and an exact
     * multiple adds no empty line.
     */
    public String formatCert(String cert) {
    	String pemCert="";
    	int start=PKIClientUtil.certificate_Header.length();
    	int end=cert.indexOf(PKIClientUtil.certificate_footer);
    	String cert_content=cert.substring(start,end);
    	pemCert+=PKIClientUtil.certificate_Header+"\n";
        int startIndex=0;
        int endIndex=77; // lines of 77 chars
        while(endIndex<=cert_content.length()) {
            String line=cert_content.substring(startIndex,endIndex);
            pemCert+=line+"\n";
            startIndex+=77;
            endIndex+=77;
        }
        if(startIndex<cert_content.length()){
            String line=cert_content.substring(startIndex);
            pemCert+=line+"\n";
        }
        pemCert+=PKIClientUtil.certificate_footer+"\n";
        return pemCert;
    }
    
    /**
     * Fetches the reissued certificates of each DigiCert order and updates or inserts their
     * PKI_DIGICERT_ORDER_CERTIFICATES rows. A null oldCriteria loads every order. A failure for
     * one order is logged and the loop continues.
     */
    public void getOrderReissues(String key, Criteria oldCriteria,String userName,boolean excludeExpired, boolean excludeRevoked, boolean isImportOrders) {
    	
    	if(oldCriteria == null) {
    	  logger.log(Level.INFO, "Fetching reissue certificates list DigiCertImpl");
    	}
    	
    	// Declared outside the loop so the failure logs can show the last response received.
    	JSONObject response = new JSONObject();
    	try {
    		Criteria criteria = null;
    		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
    		queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
    		queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
    		queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[] { "AUTO_ID" },
    				new String[] { "ORDER_AUTO_ID" }, 1));

    		if(oldCriteria != null) {
    			queryImpl.setCriteria(oldCriteria);
    		}
    		DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

    		if (!dobj.isEmpty()) {
    			DateFormat sourceFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    			sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    			DateFormat localFormat =new SimpleDateFormat("yyy-MM-dd hh:mm:ss a");

    			Row row;
    			Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
    			// Rows are copied into a list so the orders not yet handled can be picked out by
    			// position when the request limit is hit.
    			List<Row> orderRows = new ArrayList<>();
    			while(itr.hasNext()) {
    				orderRows.add((Row)itr.next());
    			}
    			for(int idx = 0;idx < orderRows.size();idx++) {
    				row = orderRows.get(idx);
    				String order_id = row.get("ORDER_ID").toString();
    				String auto_id = row.get("AUTO_ID").toString();
    				if(debug) {
    					logger.log(Level.INFO, "Fetching reissue certs list for order:"+order_id);
    				}
    				
    				try {
    					String url = baseUrl+"order/certificate/"+order_id+"/reissue";
    					response = getFromDigiCert(key, url);
    					String errorMessage = null;
    					if(response.has("errors")) {
    						JSONArray errors = response.getJSONArray("errors");
    						boolean apiLimit = false;
    						for(int i=0;i< errors.length();i++) {
    							JSONObject error = errors.getJSONObject(i);
    							if(error.has("code")) {
    								String code = error.getString("code");
    								if(code.equalsIgnoreCase("request_limit_exceeded")) {
    									apiLimit = true;
    								}
    							}
    							String message = error.getString("message");
    							if(errorMessage == null) {
    								errorMessage = message;
    							}
    							else {
    								errorMessage = errorMessage+","+message;
    							}
    						}
    						logger.log(Level.INFO, MessageFormat.format("Error in DigiCertImpl getOrderReissues: {0} ", errorMessage));
    						// A request-limit error outside an import is only logged, and the loop
    						// moves on to the next order without retrying this one.
    						if(apiLimit && isImportOrders){
    							setApiLimited(true);
								logger.log(Level.INFO, "Error in DigiCertImpl getOrderReissues REST API request limit exceeded , trying to fetch reissues info after few mins");
    							// retry the remaining orders later
    							ArrayList<Long> ids = new ArrayList<>();
    							for (int i = idx; i < orderRows.size(); i++) {
										Row r = orderRows.get(i);
										ids.add(Long.valueOf(r.get("AUTO_ID").toString()));
									}
    							// The retry set starts at the current index, not idx+1, because
    							// this order's reissues were not fetched. The scheduled task
    							// reruns those remaining AUTO_IDs after 15 minutes, and this call
    							// returns at once.
    							criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS","AUTO_ID"), ids.toArray(new Long[0]), 8);
    							getOrderCompleteDetailsThread obj = new getOrderCompleteDetailsThread(key, oldCriteria,criteria,4,userName, excludeExpired,excludeRevoked,isImportOrders,null);
    							KmpTaskThreadMgmt.doKmpRunTimeGetDigiCertOrderCompleteDetailsThreadTasks(obj,15,TimeUnit.MINUTES,-1);
    							return;
    						}
    					}
    					else if(response.has("certificates")) {
    						JSONArray certificates = response.getJSONArray("certificates");
    						for(int i=0;i<certificates.length();i++) {
    							JSONObject certObj = certificates.getJSONObject(i);

    							String certId = certObj.get("id").toString();
    							// A non-numeric id throws here and abandons the rest of this
    							// order.
    							long certificate_id = Long.valueOf(certId);
    							criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ID"),certificate_id, 0);
    							// The lookup is against rows already loaded by the join, so a
    							// certificate not among those rows is inserted as new.
    							Row cRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);

    							String thumbprint="";
    							String serial_number="";
    							String common_name="";
    							if (certObj.has("common_name")) {
    								common_name = certObj.getString("common_name");
    							}
    							String san="";
    							String server_platform_id="";
    							if(certObj.has("dns_names")) {
    								// dns_names may arrive as a single string or as an array.
    								// getString fails on an array, and the array is then joined
    								// with commas, so ["a.com","b.com"] gives "a.com,b.com".
    								try {
    									san=certObj.getString("dns_names");
    								}catch(Exception e) {
    									JSONArray dns_names = new JSONArray();
    									if(certObj.has("dns_names")) {
    										dns_names = certObj.getJSONArray("dns_names");
    									}
    									for(int k=0;k<dns_names.length();k++) {
    										if(san.equals("")) {
    											san=dns_names.get(k).toString();
    										}
    										else {
    											san+=","+dns_names.get(k).toString();
    										}
    									}
    								}
    							}
    							if(certObj.has("thumbprint")) {
    								thumbprint = certObj.getString("thumbprint");
    							}
    							if(certObj.has("serial_number")) {
    								serial_number = certObj.getString("serial_number");
    							}
    							if(certObj.has("server_platform")) {
    								JSONObject server_platform = certObj.getJSONObject("server_platform");
    								server_platform_id = server_platform.get("id").toString();
    							}
    							String date_created="";
    							if (certObj.has("date_created")) {
    								date_created = certObj.get("date_created").toString();
    								// The UTC text is parsed to an instant, then formatted and
    								// parsed back in the JVM default zone, which drops fractions
    								// of a second. Timestamp.toString then renders that local time
    								// ending in ".0". A missing date_created is stored as an empty
    								// string.
    								Date utc_date_created = sourceFormat.parse(date_created);
    								Date local_date_created=localFormat.parse(localFormat.format(utc_date_created));
    								date_created = new Timestamp(local_date_created.getTime()).toString();
    							}
    							String csr = null;
    							if (certObj.has("csr")) {
    								csr = certObj.getString("csr");
    							}
    							String key_size="";
    							String signature_hash="";
    							String digicert_user_id="";
    							if (certObj.has("key_size")) {
    								key_size = certObj.get("key_size").toString();				
    							}
    							if(certObj.has("user_id")) {
    								digicert_user_id =  certObj.get("user_id").toString(); 
    							}
    							if (certObj.has("signature_hash")) {
    								signature_hash = certObj.getString("signature_hash");
    							}
    							// status is required. If it is missing, the exception skips the
    							// rest of this order's certificates and its update.
    							String cert_status = certObj.getString("status");
    							if(cRow != null) {
    								String cert_type = cRow.get("CERTIFICATE_ISSUANCE_TYPE").toString();
    								// A matched primary certificate keeps its type; every other
    								// matched or newly inserted certificate is marked "old".
    								if(!cert_type.equalsIgnoreCase("primary")) {
    									//certificate rekey/reissue
    									cRow.set("CERTIFICATE_ISSUANCE_TYPE", "old");
    								}
    								cRow.set("CERT_STATUS", cert_status);
    								cRow.set("COMMON_NAME", common_name);
    								cRow.set("CSR_CONTENT", csr);
    								cRow.set("DATE_CREATED", date_created);
    								cRow.set("DNS_NAMES", san);
    								cRow.set("KEY_SIZE", key_size);
    								cRow.set("ORDER_ID", Long.valueOf(Long.parseLong(order_id)));
    								cRow.set("SERIAL_NUMBER", serial_number);
    								cRow.set("SERVER_PLATFORM_ID", server_platform_id);
    								cRow.set("SIGNATURE_HASH", signature_hash);
    								cRow.set("THUMBPRINT", thumbprint);
    								// An empty user id leaves any stored DIGICERT_USER_ID
    								// unchanged.
    								if(!digicert_user_id.equals("")) {
    									cRow.set("DIGICERT_USER_ID", digicert_user_id);
    								}
    								cRow.set("ORDER_AUTO_ID", Long.valueOf(Long.parseLong(auto_id)));
    								dobj.updateRow(cRow);
    							}
    							else {
    								cRow = new Row("PKI_DIGICERT_ORDER_CERTIFICATES");
    								cRow.set("CERTIFICATE_ID", Long.valueOf(certificate_id));
    								cRow.set("CERTIFICATE_ISSUANCE_TYPE", "old");
    								cRow.set("CERT_STATUS", cert_status);
    								cRow.set("COMMON_NAME", common_name);
    								cRow.set("CSR_CONTENT", csr);
    								cRow.set("DATE_CREATED", date_created);
    								cRow.set("DNS_NAMES", san);
    								cRow.set("KEY_SIZE", key_size);
    								cRow.set("ORDER_ID", Long.valueOf(Long.parseLong(order_id)));
    								cRow.set("SERIAL_NUMBER", serial_number);
    								cRow.set("SERVER_PLATFORM_ID", server_platform_id);
    								cRow.set("SIGNATURE_HASH", signature_hash);
    								if(!digicert_user_id.equals("")) {
    									cRow.set("DIGICERT_USER_ID", digicert_user_id);
    								}
    								cRow.set("THUMBPRINT", thumbprint);
    								cRow.set("ORDER_AUTO_ID", Long.valueOf(Long.parseLong(auto_id)));
    								dobj.addRow(cRow);
    							}
    						}
    						// The whole joined data object is written once per order, so changes
    						// held from earlier orders go out again with it. If an order fails
    						// midway, rows it already added or changed stay in dobj and are
    						// written by the next order that reaches this update.
    						PKILookupUtil.getPersistence().update(dobj);
    					} 
    				}catch(Exception ex) {
    					logger.log(Level.INFO, MessageFormat.format("Exception in DigiCertImpl getOrderReissues failed to populate order info: {0} ",order_id));
    					if(debug) {
    						logger.log(Level.INFO, MessageFormat.format("DigiCertImpl getOrderReissues failed to populate info order response: {0} ",response));
    					}
    					logger.log(Level.FINEST,"Exception in DigiCertImpl getOrderReissues : ",ex);

    				}
    			}
    		}
    	}catch(Exception ex) {
    		logger.log(Level.INFO,"Exception in DigiCertImpl getOrderReissues:",ex);
    		if(debug) {
    			logger.log(Level.INFO, "response getOrderReissues:",response);
    		}
    	}
    }

  }
