/*
 * Revokes and deletes MSCA and MSCA_SSL certificates, records each outcome in status and report
 * tables, and reads those records back as a report. A request enters through revokeMSCACertificate
 * or deleteCertFromMSCA. These load the certificate rows with getMSCADO and flatten them with
 * getMSCADetails into a map keyed by resource id. That map then goes to mscaRevoke or mscaDelete,
 * either on the calling thread or inside a Runnable task handed to the task manager. MSCA
 * certificates are handled by running CertUtil here or through a remote command builder, while
 * MSCA_SSL certificates become command strings queued as agent jobs. Outcomes are written by
 * populateRevokeStatusTable or populateDeleteStatusTable and to the audit log, and
 * getMscaRevokeReport turns the report table into grid rows or plain maps.
 */
package com.calvodex.pki.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.client.PassTrixFilter;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.pki.PKIConstants;
import com.calvodex.pki.ProcessUtil;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JQGridRequestParams;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.RESTApiQueryUtil;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.api.impl.InventoryAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.discovery.remote.PKIRemoteCommandExecutor;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.framework.management.KmpTaskThreadMgmt;
import com.calvodex.pki.framework.server.KMPCloudThreadLocal;
import com.calvodex.pki.ssl.impl.ExistingSSL;
import com.calvodex.pki.table.PKITableUtil;
import com.calvodex.pki.util.AgentUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The task classes below are non-static inner classes, so each one holds a reference to an
 * instance of this class; serializing a task therefore serializes this object as well.
 */
public class PKIMSCARevokeUtil implements Serializable {
    /**
     * Marked transient because java.util.logging.Logger is not Serializable, so it is left out
     * when an instance is serialized.
     */
    private transient Logger logger = Logger.getLogger(PKIMSCARevokeUtil.class.getName());
    /**
     * The shared instance handed out by getInstance. The class keeps no per-request fields, so
     * every method works only on its arguments, its locals and the database.
     */
    private static PKIMSCARevokeUtil inst = null;

    // Allowed characters for host and CA names that end up in CertUtil command lines
    private static final String UNIVERSALCHARACTERVALIDATOR = "^(?!.*\\.\\.)([0-9a-zA-Z_\\-\\.@\\?\\,\\:\\/\\[\\{\\]\\}\\\\~\\%\\^\\*\\(\\)\\+\\=\\P{InBasicLatin}\\s]+)$";
    // Serial numbers must be plain hex
    private static final String serialNumberValidator = "^[A-Fa-f0-9]+$";

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PKIMSCARevokeUtil getInstance() {
        if (inst == null) {
            inst = new PKIMSCARevokeUtil();
        }
        return inst;
    }

    // Agent commands are joined with '?' and quoted config values must not end in an escape
    private static boolean isAgentCommandValue(String value) {
        // A null value passes so that callers can check optional names without a separate null
        // test. For example "CA1" passes, "CA?1" fails because of the '?', and "CA1\" fails
        // because it ends in a backslash.
        return value == null || (value.indexOf('?') < 0 && !value.endsWith("\\"));
    }

    /**
     * The label that parseMSCACertStringToGETRequestID looks for, followed by a colon, in the
     * output of a CertUtil -view command.
     */
    public static String requestID = "Request ID";
    
    /**
     * Runs the same query as the two-argument form, passing a null login name to the criteria
     * builder in PKIServerUtil.
     */
    public DataObject getMSCADO(String[] cert_ids) throws Exception {
        return getMSCADO(cert_ids,null);        
    }

    /**
     * Returns one DataObject that holds, for each requested id, the core row, the details row, the
     * version mappings, the version rows and any MSCA status row. getMSCADetails reads it to build
     * its map, and mscaDelete reads CURRENT_STATUS from it. The criteria start as "resource id IN
     * cert_ids" and are then passed through getCertificateCriteriaForKMP_PMP together with the
     * login name. An id that fails either part of the criteria simply does not appear in the
     * result.
     */
    public DataObject getMSCADO(String[] cert_ids, String loginName) throws Exception {

        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_SSLCoreCertData"));

        queryImpl.addSelectColumn(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCoreCertData", "CERT_DOMAIN_NAME"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCoreCertData", "CERT_TYPE"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCoreCertData", "RESOURCENAME"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCoreCertData", "CA"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCoreCertData", "MSCA_NAME"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCoreCertData", "CERTIFICATE_TEMPLATE"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCoreCertData", "TEMPLATE_NAME"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails", "SERIALNUMBER"));
        queryImpl.addSelectColumn(new Column("PKI_SSLMSCACertificateStatus", "*"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCertVersion", "VERSION_ID"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCertVersion", "SERIALNUMBER"));
        queryImpl.addSelectColumn(new Column("PKI_ResourceToVersionMapping", "*"));

        // The details, version mapping and version joins are inner joins, so a certificate lacking
        // any of those rows is dropped. The status table is left-joined, so a certificate with no
        // status row yet is still returned, with no status values. Version rows are joined on
        // serial number, so they match the certificate's current serial.
        queryImpl.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLCertificateDetails", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.INNER_JOIN));
        queryImpl.addJoin(new Join("PKI_SSLCertificateDetails", "PKI_ResourceToVersionMapping", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.INNER_JOIN));
        queryImpl.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLMSCACertificateStatus", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.LEFT_JOIN));
        queryImpl.addJoin(new Join("PKI_SSLCertificateDetails", "PKI_SSLCertVersion", new String[]{"SERIALNUMBER"}, new String[]{"SERIALNUMBER"}, Join.INNER_JOIN));

        // The IN criteria compares the id column with the request's strings; an empty array gives
        // an empty IN list.
        Criteria cri = new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), cert_ids, QueryConstants.IN);
        cri = PKIServerUtil.getInstance().getCertificateCriteriaForKMP_PMP(cri,loginName);

        queryImpl.setCriteria(cri);
        Persistence persistence = PKILookupUtil.getPersistence();

        // The query runs once here; every later lookup in this class works on the returned
        // in-memory DataObject.
        DataObject dobj = persistence.get(queryImpl);

        return dobj;
    }

    /**
     * Flattens the query result into a map from resource id to a map of certificate fields. For
     * each core row it takes the serial number from the details row and gathers every VERSION_ID
     * mapped to the certificate. It then picks the version row that has that serial and one of
     * those ids, which yields the current version. Example: certificate 101 maps to versions 5 and
     * 7, and only version 7 has serial "1A2B", so versionId is 7. An empty DataObject gives an
     * empty map, which callers treat as "nothing to do".
     */
    public HashMap getMSCADetails(DataObject dobj) throws Exception {

        HashMap<Long, HashMap> retMap = new HashMap();

        if (!dobj.isEmpty()) {

            Iterator iter = dobj.getRows("PKI_SSLCoreCertData");
            // A new set is created for each certificate below, so version ids gathered for one
            // certificate never reach the IN criteria of the next.
            HashSet<Long> versionIdsSet = new HashSet();
            while (iter.hasNext()) {
                versionIdsSet = new HashSet();
                Row row = (Row) iter.next();

                String commonName = (String) row.get("CERT_DOMAIN_NAME");
                long certId = (long) row.get("SSL_RESOURCEID");
                String certType = (String) row.get("CERT_TYPE");
                String caServer = (String) row.get("RESOURCENAME"); 
                String caName = (String) row.get("MSCA_NAME");
                String templateName = (String) row.get("TEMPLATE_NAME");

                // Looks the row up in the loaded DataObject rather than in the database; getRow
                // returns the first row that matches.
                Row row1 = dobj.getRow("PKI_SSLCertificateDetails", new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), certId, QueryConstants.EQUAL));

                String serialNumber = (String) row1.get("SERIALNUMBER");

                // Gathers every version id mapped to this certificate, across all of its versions.
                Iterator resVersionMappingItr = dobj.getRows("PKI_ResourceToVersionMapping", new Criteria(new Column("PKI_ResourceToVersionMapping", "SSL_RESOURCEID"), certId, QueryConstants.EQUAL));

                while (resVersionMappingItr.hasNext()) {
                    Row verMapRow = (Row) resVersionMappingItr.next();
                    versionIdsSet.add((Long) verMapRow.get("VERSION_ID"));
                }

                // Both conditions are needed: the serial alone could match a version row of
                // another certificate, and the version ids alone would include this certificate's
                // older versions.
                Criteria versionCri = new Criteria(new Column("PKI_SSLCertVersion", "SERIALNUMBER"), serialNumber, QueryConstants.EQUAL).and(new Criteria(new Column("PKI_SSLCertVersion", "VERSION_ID"), versionIdsSet.toArray(), QueryConstants.IN));

                Row verRow = dobj.getRow("PKI_SSLCertVersion", versionCri);
                long versionId = (long) verRow.get("VERSION_ID");

                // Keys read later: "serialNumber" and "versionId" feed the CertUtil commands and
                // the status rows, and "certType" chooses the revoke or delete path.
                HashMap<String, Object> innerMap = new HashMap();
                innerMap.put("CertId", certId);
                innerMap.put("commonName", commonName);
                innerMap.put("certType", certType);
                innerMap.put("serialNumber", serialNumber);
                innerMap.put("versionId", versionId);
                // CA server, CA name and template are added only for the two MSCA types, so for
                // any other type they read back as null.
                if(certType.equals("MSCA") || certType.equals("MSCA_SSL"))
                {
                    innerMap.put("caServerName", caServer);
                    innerMap.put("caName", caName);
                    innerMap.put("templateName", templateName);
                }

                // Because the key is the resource id, an id that appears twice in the request
                // still yields a single entry.
                retMap.put(certId, innerMap);

            }

        }
        return retMap;
    }

    /**
     * Entry point for revocation. The ids, reason and isServer flag come from the HTTP request
     * when apiMap is null, and from apiMap otherwise. With apiMap only one id is handled, and
     * revoke_reason and isServer must be boxed Integer and Boolean values or the casts throw. The
     * result is a map with "Status" and "Message" entries that starts as a failure and is replaced
     * by the outcome of mscaRevoke or by a "started" message.
     */
    public HashMap revokeMSCACertificate(ApiRequestParams params, HashMap apiMap) throws Exception {

        String[] ssl_res_ids = null;
        int revokeReason = 0;
        boolean isServer = false;
        
        if (apiMap == null) {
            ssl_res_ids = AuthorizationUtil.getParameterValues(params.request, "sslids");

            // A missing or non-numeric revokeReason makes parseInt throw, which ends the request
            // before any lookup is done.
            revokeReason = Integer.parseInt(params.request.getParameter("revokeReason"));

            // parseBoolean gives false for a missing parameter and for any text other than "true"
            // in any letter case.
            isServer = Boolean.parseBoolean(params.request.getParameter("isServer"));
        } else {
            // The map's certid value is turned into text so that it can go into the same string
            // array that the request path fills.
            ssl_res_ids = new String[]{apiMap.get("certid").toString()};
            revokeReason = (int) apiMap.get("revoke_reason");
            isServer = (boolean) apiMap.get("isServer");
        }

        // Stays the response unless a branch below replaces it; the empty-result branch keeps it
        // and only adds an audit entry.
        HashMap sendMap = new HashMap();
        sendMap.put("Status", "Failure");
        sendMap.put("Message", I18N.getMsg("pki.msca.revoke.failed"));

        // Taken from the current thread's authentication, so this method must run on the request
        // thread; the login name is then passed on to the background task.
        String revokedByLogin = PKIApiAuthentication.getInstance().getLoginName();

        // No login name is passed, so the criteria builder receives null.
        DataObject dobj = getMSCADO(ssl_res_ids);

        HashMap map = getMSCADetails(dobj);

        // An empty map means that no requested id survived the query joins and criteria; the
        // request is audited as failed and the default failure response is returned.
        if (map.size() == 0) {
            HashMap auditMap = new HashMap();
            auditMap.put("userName", revokedByLogin);
            auditMap.put("reason", "pki.msca.revoke.failed");
            auditMap.put("operation", PKIOperations.AuditTypes.MSCA_REVOKE);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        else if (PKIConstants.isKMPCloud) {
                if (map.size() > 25) {
                    sendMap.put("Status", "Failure");
                    sendMap.put("Message", I18N.getMsg("pki.msca.revoke.failed.limit"));

                    return sendMap;
                } else {
                    sendMap = mscaRevoke(revokedByLogin, ssl_res_ids, revokeReason, map, isServer);
                }
        }
        else if (map.size() == 1) {
            sendMap = mscaRevoke(revokedByLogin, ssl_res_ids, revokeReason, map, isServer);
        }
        else if (map.size() > 1) {
            sendMap.put("Status", "Success");
            sendMap.put("Message", I18N.getMsg("pki.msca.revokeStarted"));
            forMultipleCertificatesMSCARevoke(revokedByLogin, ssl_res_ids, revokeReason, map, isServer);
        }
        return sendMap;

    }

    /**
     * Revokes every certificate in the map and returns the response for the whole batch. For MSCA
     * certificates it runs CertUtil -revoke on the spot, either here or remotely, and sorts each
     * name into a success, failure or unreachable list. For MSCA_SSL certificates it builds
     * command strings that are joined into one agent job after the loop. Only the non-agent
     * certificates get status rows here, and afterwards one audit entry is written for each
     * non-empty list. A name or serial that fails validation throws, which ends the call before
     * any status row or audit entry is written.
     */
    public HashMap mscaRevoke(String revokedByLogin, String[] ssl_res_ids, int revokeReason, HashMap map, boolean isServer) throws Exception {
        String machineName = "";
        String caName = "";
        String templateName = "";
        String serialNumber = "";
        String agentSideMSCASslid = "";
        String certificatesThatTriedToRevokeWhenTheAgentIsDown = "";
        String certificateThatTriedToRevokeWhenServerIsDown = "";
        boolean isJobSupportedForTheAgent = true;
        boolean isAgentAlive = true;
        HashMap sendMap = new HashMap();
        sendMap.put("Status", "Failure");
        HashMap resultMap = new HashMap();
        HashMap auditMap = new HashMap();
        // Looked up once before the loop; every status row of this batch records the same
        // REVOKED_BY id.
        long revokedById = UserManagementUtil.getInstance().getLoginID(revokedByLogin);
        auditMap.put("userName", revokedByLogin);
        auditMap.put("reason", "pki.msca.revoke.failed");
        auditMap.put("operation", PKIOperations.AuditTypes.MSCA_REVOKE);
        String revokeSuccessCerts = "";
        String revokeFailedCerts = "";
        String revokeFailedNotMSCACerts = "";
        // The defaults below describe the unspecified reason, and the switch keeps them for any
        // code it lists no case for.
        String revokeReasonStr = "CRL_REASON_UNSPECIFIED";
        String revokeReasonI18N = "unspecified";
        String revokeReasonCamelCase = "Unspecified";

        // The number is mapped to three forms: the CertUtil reason name, a lower-case text for
        // audits and a title-case text for the report. For example 4 gives CRL_REASON_SUPERSEDED,
        // "superseded" and "Superseded". There is no case for 7 or for numbers above 8, so those
        // keep the unspecified values.
        switch (revokeReason) {
            case 0:
                revokeReasonStr = "CRL_REASON_UNSPECIFIED";
                revokeReasonCamelCase = "Unspecified";
                revokeReasonI18N = "unspecified";
                break;
            case 1:
                revokeReasonStr = "CRL_REASON_KEY_COMPROMISE";
                revokeReasonI18N = "key compromise";
                revokeReasonCamelCase = "Key Compromise";
                break;
            case 2:
                revokeReasonStr = "CRL_REASON_CA_COMPROMISE";
                revokeReasonI18N = "Certificate Authority compromise";
                revokeReasonCamelCase = "Certificate Authority Compromise";
                break;
            case 3:
                revokeReasonStr = "CRL_REASON_AFFILIATION_CHANGED";
                revokeReasonI18N = "affiliation changed";
                revokeReasonCamelCase = "Affiliation Changed";
                break;
            case 4:
                revokeReasonStr = "CRL_REASON_SUPERSEDED";
                revokeReasonI18N = "superseded";
                revokeReasonCamelCase = "Superseded";
                break;
            case 5:
                revokeReasonStr = "CRL_REASON_CESSATION_OF_OPERATION";
                revokeReasonI18N = "cessation of operation";
                revokeReasonCamelCase = "Cessation of Operation";
                break;
            case 6:
                revokeReasonStr = "CRL_REASON_CERTIFICATE_HOLD";
                revokeReasonI18N = "certificate hold";
                revokeReasonCamelCase = "Certificate Hold";
                break;
            case 8:
                revokeReasonStr = "CRL_REASON_REMOVE_FROM_CRL";
                revokeReasonI18N = "remove From CRL";
                revokeReasonCamelCase = "Remove From CRL";
                break;
        }

        // Iteration follows HashMap order, which is not the request order. Messages set inside the
        // loop overwrite each other, so the returned message describes whichever certificate was
        // handled last.
        Iterator iter = map.entrySet().iterator();
        // Collects one status map per non-agent certificate for populateRevokeStatusTable.
        ArrayList list = new ArrayList();
        // Agent commands for all MSCA_SSL certificates in this batch, joined with '?'.
        String multipleCommand = "";
        // mscaAgentCertDetail holds the agent data of the certificate being handled, while
        // queuedAgentCertDetail keeps that of the last certificate whose command was actually
        // queued.
        DataObject mscaAgentCertDetail = null;
        DataObject queuedAgentCertDetail = null;
        while (iter.hasNext()) {
            // A new map per certificate that starts as "Failure", so a certificate that is not
            // revoked is recorded as a failed attempt.
            HashMap revokeStatusPopulateMap = new HashMap();
            Map.Entry entry = (Map.Entry) iter.next();
            long certId = (long) entry.getKey();
            HashMap mscaMap = (HashMap) entry.getValue();
            String commonName = (String) mscaMap.get("commonName");
            serialNumber = (String) mscaMap.get("serialNumber");

            revokeStatusPopulateMap.put("SSL_RESOURCEID", certId);
            revokeStatusPopulateMap.put("COMMON_NAME", commonName);
            revokeStatusPopulateMap.put("SERIAL_NUMBER", serialNumber);
            revokeStatusPopulateMap.put("VERSION_ID", (long) mscaMap.get("versionId"));
            revokeStatusPopulateMap.put("REVOKE_REASON", revokeReasonCamelCase);
            revokeStatusPopulateMap.put("REVOKE_STATUS", "Failure");
            revokeStatusPopulateMap.put("REVOKED_BY", revokedById);
            revokeStatusPopulateMap.put("REVOKED_LOGINNAME", revokedByLogin);

            // These are null for types other than MSCA and MSCA_SSL, and the checks below skip
            // null or empty values.
            machineName = (String) mscaMap.get("caServerName");
            caName = (String) mscaMap.get("caName");
        
            // Each of the three checks throws on a mismatch. That throw leaves the method, so no
            // status rows or audits are written for any certificate in the batch.
            if (machineName != null && !machineName.isEmpty() && !Pattern.matches(UNIVERSALCHARACTERVALIDATOR, machineName)) {
                    logger.log(Level.INFO, MessageFormat.format("RCE_INVALID_STRING_FOUND: {0}",machineName));
                    throw new Exception("RCE_INVALID_STRING_FOUND");
            }
         
            if (caName != null && !caName.isEmpty() && !Pattern.matches(UNIVERSALCHARACTERVALIDATOR, caName)) {
                    logger.log(Level.INFO, MessageFormat.format("RCE_INVALID_STRING_FOUND: {0}",caName));
                    throw new Exception("RCE_INVALID_STRING_FOUND");
            }
            
            // The serial must contain hex digits only: "1a2B" passes, while "1A-2B" or "1A 2B"
            // throws.
            if (serialNumber != null && !serialNumber.isEmpty() && !Pattern.matches(serialNumberValidator, serialNumber)) {
                    logger.log(Level.INFO, MessageFormat.format("RCE_INVALID_STRING_FOUND: {0}",serialNumber));
                    throw new Exception("RCE_INVALID_STRING_FOUND");
            }

            templateName = (String) mscaMap.get("templateName");
            // Builds the -config value as the server and CA joined by a backslash and wrapped in
            // double quotes, for example host1 and CA1 give "host1\CA1" with its quotes.
            String ca = "\"" + machineName + "\\" + caName + "\"";

             if ("MSCA".equals(mscaMap.get("certType"))) {
                revokeStatusPopulateMap.put("caName", caName);
                revokeStatusPopulateMap.put("templateName", templateName);
                ProcessBuilder builder=null;
               // The argument order follows CertUtil's syntax: -config with its value, then
               // -revoke with the serial and the reason name.
               String [] arr =new String [5];
                arr[0]= "-config";
                arr[1]= ca;
                arr[2]= "-revoke";
                arr[3]= serialNumber;
                arr[4]= revokeReasonStr;
                
                // With isServer true, CertUtil runs on this machine and names the CA through
                // -config. Otherwise the command is built for machineName by
                // generateRemoteExecutionCommand and carries no -config argument.
                if(isServer){

                    builder = new ProcessBuilder("CertUtil", arr[0], arr[1], arr[2], arr[3], arr[4]);
                }else{
                    List<String> cmd = new ArrayList<String>();
                    cmd.add("CertUtil");
                    cmd.add("-revoke");
                    cmd.add(serialNumber);
                    cmd.add(revokeReasonStr);
                    builder = PKIRemoteCommandExecutor.generateRemoteExecutionCommand(machineName, null, null, cmd);
                }
                // When no builder comes back, nothing runs and the certificate joins no list; its
                // status row still records "Failure".
                if(builder != null){
                resultMap = ProcessUtil.execProcess(builder, null);
                String result = (String) resultMap.get("result");
                // Success is judged by a substring of the command output, with either letter case
                // for the first letter.
                if (result != null && (result.contains("Success")|| result.contains("success"))) {

                    sendMap.put("Status", "Success");
                    sendMap.put("Message", I18N.getMsg("pki.msca.cert.revoke.successResponse", new Object[]{commonName}));
                   revokeSuccessCerts = revokeSuccessCerts.isEmpty() ? commonName : revokeSuccessCerts + "," + commonName;
                   // This is the only value that makes populateRevokeStatusTable change
                   // CURRENT_STATUS.
                   revokeStatusPopulateMap.put("REVOKE_STATUS", "Revoked");
                
                }
                else if(result == null)
                {
                    logger.log(Level.INFO,"MSCA server is not reachable");
                    certificateThatTriedToRevokeWhenServerIsDown = certificateThatTriedToRevokeWhenServerIsDown.isEmpty() ? commonName : certificateThatTriedToRevokeWhenServerIsDown + "," + commonName;
                    sendMap.put("Message", I18N.getMsg("pki.msca.cert.revoke.server.not.reachable.message"));

                }
                else{

                    // Any other output counts as a failure; the full result map is logged for
                    // diagnosis.
                    logger.log(Level.INFO, MessageFormat.format("Revoke error response={0}", Arrays.asList(resultMap)));
                    sendMap.put("Message", I18N.getMsg("pki.msca.cert.revoke.failedResponse", new Object[]{commonName}));
                    revokeFailedCerts = revokeFailedCerts.isEmpty() ? commonName : revokeFailedCerts + "," + commonName;
                 }
             }
            } else if ("MSCA_SSL".equals(mscaMap.get("certType"))) {
                    // For agent-managed certificates the host and CA names come from ExistingSSL,
                    // not from the query map, so they are validated again here.
                    ExistingSSL ssl = new ExistingSSL(Long.valueOf(certId));
                      mscaAgentCertDetail = AgentSSLDiscoveryUtil.getInstance().getAssociatedAgentDO(ssl.getSSLResourceId(), ssl.certType, null);
                      if (ssl.getDnsName() != null && !ssl.getDnsName().isEmpty() && !Pattern.matches(UNIVERSALCHARACTERVALIDATOR, ssl.getDnsName())) {
                        logger.log(Level.INFO, MessageFormat.format("RCE_INVALID_STRING_FOUND: {0}",ssl.getDnsName()));
                        throw new Exception("RCE_INVALID_STRING_FOUND");
                     }
                if (ssl.caName != null && !ssl.caName.isEmpty() && !Pattern.matches(UNIVERSALCHARACTERVALIDATOR, ssl.caName)) {
                    logger.log(Level.INFO, MessageFormat.format("RCE_INVALID_STRING_FOUND: {0}",ssl.caName));
                    throw new Exception("RCE_INVALID_STRING_FOUND");
                }
                // The host and CA names are also checked against the agent separator rule, because
                // this command goes into a '?'-joined job text.
                if (!isAgentCommandValue(ssl.getDnsName()) || !isAgentCommandValue(ssl.caName)) {
                    logger.log(Level.INFO, MessageFormat.format("RCE_INVALID_STRING_FOUND: {0}", ssl.getDnsName() + "\\" + ssl.caName));
                    throw new Exception("RCE_INVALID_STRING_FOUND");
                }
                // Only the serial, already validated as hex, and the fixed reason name join the
                // two names. Example: host1, CA1, serial 1A and reason 0 give CertUtil -config
                // "host1\CA1" -revoke 1A CRL_REASON_UNSPECIFIED.
                String command = "CertUtil -config \"" + ssl.getDnsName() + "\\" + ssl.caName + "\" -revoke " + serialNumber + " " + revokeReasonStr;
                // With no agent linked, break leaves the whole loop: certificates later in
                // iteration order are not handled, and commands already queued are still submitted
                // below.
                if (mscaAgentCertDetail.isEmpty() || mscaAgentCertDetail.getFirstValue("PKI_AgentMSCATemplateInfo", "AGENT_ID") == null) {
                    logger.log(Level.INFO, MessageFormat.format("AgentId is null for ssl:{0}", ssl.toString()));
                    sendMap.put("Message", I18N.getMsg("pki.agentrediscovery.notfound"));
                    break;
                }
                // agent commands are joined with '?', ids and names with ','
                if(!multipleCommand.equals(""))
                {
                    multipleCommand = multipleCommand + "?";
                    agentSideMSCASslid = agentSideMSCASslid + ",";
                    certificatesThatTriedToRevokeWhenTheAgentIsDown = certificatesThatTriedToRevokeWhenTheAgentIsDown + ","; 
                }
                    // Example for certificates 11 and 12: the ids become "11,12" and the commands
                    // become the first command, '?', then the second command.
                    agentSideMSCASslid = agentSideMSCASslid + certId;
                    multipleCommand = multipleCommand + command;
                    certificatesThatTriedToRevokeWhenTheAgentIsDown = certificatesThatTriedToRevokeWhenTheAgentIsDown + commonName;
                    // Remembered so that the job after the loop can read an agent id from it.
                    queuedAgentCertDetail = mscaAgentCertDetail;

            } else {

             // Certificates of any other type are reported as not MSCA and audited as such.
             sendMap.put("Message", I18N.getMsg("pki.msca.cert.revokeFailed.NotMSCACert", new Object[]{commonName}));
             revokeFailedNotMSCACerts = revokeFailedNotMSCACerts.isEmpty() ? commonName : revokeFailedNotMSCACerts + "," + commonName;

            }
            // MSCA_SSL certificates get no status row here; their ids travel in the agent job
            // payload instead.
            if(!("MSCA_SSL".equals(mscaMap.get("certType")))){
                    list.add(revokeStatusPopulateMap);
            }

        }

          // The agent id comes from the agent data of the last MSCA_SSL certificate queued in the
          // loop, and every batched command goes to that one agent.
          if(!multipleCommand.equals("")){
            // Reached only when at least one command was queued, in which case
            // queuedAgentCertDetail is set and has passed the AGENT_ID null check.
            String agentId= queuedAgentCertDetail.getFirstValue("PKI_AgentMSCATemplateInfo", "AGENT_ID").toString();
            // Both checks must pass before the job is added: the agent must be alive and its
            // version must be at least the initial C# agent version.
            isAgentAlive = AgentUtil.getInstance().checkIfAgentAlive(Long.parseLong(agentId));
            isJobSupportedForTheAgent = AgentUtil.getInstance().checkWithAgentVersion(Long.parseLong(agentId), PKIServerUtil.getCSharpAgentInitialVersion());
             if (isAgentAlive && isJobSupportedForTheAgent) {
                // The audit entry is created first so that its id can go into the job payload.
                long auditId = AuditAPI.getInstance().addPKIAudit(revokedByLogin, PKIOperations.AuditTypes.MSCA_REVOKE, "pki.agentDiscovery.JobAdded", "");
                // The payload fields are joined with "::". Example:
                // "42::AGENT_MSCA_CERT_REVOKE::admin::CRL_REASON_SUPERSEDED::11,12::Superseded"
                // carries the audit id, job type, login, reason name, certificate ids and report
                // reason.
                AgentUtil.getInstance().addAgentJob("AGENT_MSCA_CERT_REVOKE", agentId.toString(), revokedByLogin, multipleCommand,auditId +"::"+"AGENT_MSCA_CERT_REVOKE"+"::"+revokedByLogin+"::"+revokeReasonStr+"::"+agentSideMSCASslid+"::"+revokeReasonCamelCase, null);
                sendMap.put("Status", "Success");
                sendMap.put("Message",I18N.getMsg("pki.agentDiscovery.JobAdded"));
                
                }
                else if (isAgentAlive && !isJobSupportedForTheAgent) {      
                  // An older agent gets an audit entry at once. A down agent is audited further
                  // below through the isAgentAlive flag.
                  AuditAPI.getInstance().addPKIAudit(revokedByLogin, PKIOperations.AuditTypes.MSCA_REVOKE, "pki.agent.oldagent", "");
                  sendMap.put("Status", "Failure");
                  sendMap.put("Message", I18N.getMsg("pki.agent.oldagent"));
          
                }else {
                        sendMap.put("Status", "Failure");
                        sendMap.put("Message",I18N.getMsg("pki.agent.down"));
                }
          }

        // Receives only the non-agent status maps but every requested id; the ids limit which
        // existing rows are loaded.
        populateRevokeStatusTable(list, ssl_res_ids);

        // One auditMap is reused for every entry below. Each block overwrites key_params and
        // reason before writing, while userName and operation stay the same.
        if (!revokeSuccessCerts.isEmpty()) {
            // The success entry adds the reason text after "::", for example "web1,web2::key
            // compromise".
            auditMap.put("key_params", revokeSuccessCerts + "::" + revokeReasonI18N);
            auditMap.put("reason", "pki.revokeMSCACert.Success.audit");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        if (!revokeFailedCerts.isEmpty()) {
            auditMap.put("key_params", revokeFailedCerts);
            auditMap.put("reason", "pki.revokeMSCACert.failed.audit");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
         if (!revokeFailedNotMSCACerts.isEmpty()) {
            auditMap.put("key_params", revokeFailedNotMSCACerts);
            auditMap.put("reason", "pki.revokeMSCACert.failed.NotMSCACert.audit");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        if (!certificateThatTriedToRevokeWhenServerIsDown.isEmpty()) {
            auditMap.put("key_params",certificateThatTriedToRevokeWhenServerIsDown);
            auditMap.put("reason", "pki.msca.cert.revoke.server.not.reachable");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        // isAgentAlive starts true and turns false only when the agent check above ran and failed,
        // so this entry is written only for an agent job that could not be sent.
        if (!isAgentAlive) {
            auditMap.put("key_params",certificatesThatTriedToRevokeWhenTheAgentIsDown);
            auditMap.put("reason", "pki.msca.agent.revoke.down");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }

        return sendMap;
    }

    /**
     * Writes revoke outcomes to two tables: one status row per certificate version, and one report
     * row per certificate serial. Existing rows are loaded in one query for the requested ids,
     * then each entry either updates its row or adds a new one, and everything is saved with a
     * single update. Any exception is logged and swallowed, so the caller's response does not show
     * whether this write worked.
     */
    public void populateRevokeStatusTable(ArrayList list, String[] ssl_res_ids) {

        Iterator iter = list.iterator();
        // One timestamp is shared by every row written in this call.
        Timestamp timestamp = new Timestamp(new Date().getTime());
        try {
           
                Persistence persistence = PKILookupUtil.getPersistenceNT();
                // Only rows for the ids in this request are loaded; the inner join loads status
                // rows that have a report row for the same resource id.
                Criteria cri = new Criteria(new Column("PKI_SSLMSCACertificateStatus", "SSL_RESOURCEID"), ssl_res_ids, QueryConstants.IN);
                SelectQuery sq = new SelectQueryImpl(new Table("PKI_SSLMSCACertificateStatus"));
                sq.addSelectColumn(new Column("PKI_SSLMSCACertificateStatus", "*"));
                sq.addSelectColumn(new Column("PKI_SSLMSCACertificateStatusReport", "*"));
                sq.addJoin(new Join("PKI_SSLMSCACertificateStatus", "PKI_SSLMSCACertificateStatusReport", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.INNER_JOIN));
                sq.setCriteria(cri);
                DataObject msCaDO = persistence.get(sq);
                while (iter.hasNext()) {
                    HashMap entry = (HashMap) iter.next();
                    long sslid = (long) entry.get("SSL_RESOURCEID");
                    String serialNumber = (String) entry.get("SERIAL_NUMBER");
                    long versionId = (long) entry.get("VERSION_ID");
                    boolean newRow = false;
                    // A status row is keyed by resource id and version id, so each version of a
                    // certificate keeps its own current status.
                    Criteria rowCri = new Criteria(new Column("PKI_SSLMSCACertificateStatus", "SSL_RESOURCEID"), sslid, QueryConstants.EQUAL);
                    rowCri = rowCri.and(new Criteria(new Column("PKI_SSLMSCACertificateStatus", "VERSION_ID"), versionId, QueryConstants.EQUAL));
                    // Searched in the loaded DataObject, so a row added earlier in this loop is
                    // found if the same id and version come up again.
                    Row row = msCaDO.getRow("PKI_SSLMSCACertificateStatus", rowCri);
                    if (row == null) {
                        row = new Row("PKI_SSLMSCACertificateStatus");
                        newRow = true;
                    }
                    row.set("SSL_RESOURCEID", entry.get("SSL_RESOURCEID"));
                    row.set("VERSION_ID", (long) versionId);
                    row.set("MODIFIED_TIME", timestamp);
                    // CURRENT_STATUS changes only on a successful revoke; a failed attempt leaves
                    // the earlier value, such as "Deleted", in place.
                    if (entry.get("REVOKE_STATUS").equals("Revoked")) {
                        row.set("CURRENT_STATUS", entry.get("REVOKE_STATUS"));
                    }
                    if (newRow) {
                        msCaDO.addRow(row);
                    } else {
                        msCaDO.updateRow(row);
                    }

                    newRow = false;
                    // A report row is keyed by resource id and serial number, so a later attempt
                    // on the same serial updates the row rather than adding one.
                    Criteria repCri = new Criteria(new Column("PKI_SSLMSCACertificateStatusReport", "SSL_RESOURCEID"), sslid, QueryConstants.EQUAL);
                    repCri = repCri.and(new Criteria(new Column("PKI_SSLMSCACertificateStatusReport", "SERIALNUMBER"), serialNumber, QueryConstants.EQUAL));
                    row = msCaDO.getRow("PKI_SSLMSCACertificateStatusReport", repCri);
                    if (row == null) {
                        row = new Row("PKI_SSLMSCACertificateStatusReport");
                        newRow = true;
                    }
                    row.set("SSL_RESOURCEID", entry.get("SSL_RESOURCEID"));
                    row.set("COMMON_NAME", entry.get("COMMON_NAME"));
                    row.set("SERIALNUMBER", entry.get("SERIAL_NUMBER"));
                    row.set("REVOKE_REASON", entry.get("REVOKE_REASON"));
                    row.set("REVOKE_TIME", timestamp);
                    row.set("REVOKE_STATUS", entry.get("REVOKE_STATUS"));
                    row.set("REVOKED_BY", entry.get("REVOKED_BY"));
                    row.set("REVOKED_LOGINNAME", entry.get("REVOKED_LOGINNAME"));
                    // The CA and template names are in the entry only for MSCA certificates; for
                    // other types these calls store null.
                    row.set("CANAME", entry.get("caName"));
                    row.set("TEMPLATENAME", entry.get("templateName"));
                    if (entry.get("REVOKE_STATUS").equals("Revoked")) {
                        row.set("CURRENT_STATUS", entry.get("REVOKE_STATUS"));
                    }
                    if (newRow) {
                        msCaDO.addRow(row);
                    } else {
                        msCaDO.updateRow(row);
                    }
            }

            // All adds and updates are saved here in one call; an exception earlier in the loop
            // skips this save.
            persistence.update(msCaDO);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in populateRevokeStatusTable : ", ex);
        }
    }

    /**
     * Works like populateRevokeStatusTable but with the delete fields, and sets CURRENT_STATUS
     * only when an entry is "Deleted". The revoke columns of an existing report row are not
     * touched, so they keep their earlier values. Exceptions are likewise logged and swallowed.
     */
    public void populateDeleteStatusTable(ArrayList list, String[] ssl_res_ids) {

        Iterator iter = list.iterator();
        Timestamp timestamp = new Timestamp(new Date().getTime());
        try {         
                Persistence persistence = PKILookupUtil.getPersistenceNT();
                Criteria cri = new Criteria(new Column("PKI_SSLMSCACertificateStatus", "SSL_RESOURCEID"), ssl_res_ids, QueryConstants.IN);
                SelectQuery sq = new SelectQueryImpl(new Table("PKI_SSLMSCACertificateStatus"));
                sq.addSelectColumn(new Column("PKI_SSLMSCACertificateStatus", "*"));
                sq.addSelectColumn(new Column("PKI_SSLMSCACertificateStatusReport", "*"));
                sq.addJoin(new Join("PKI_SSLMSCACertificateStatus", "PKI_SSLMSCACertificateStatusReport", new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, Join.INNER_JOIN));
                sq.setCriteria(cri);
                DataObject msCaDO = persistence.get(sq);
                while (iter.hasNext()) {
                    HashMap entry = (HashMap) iter.next();
                    long sslid = (long) entry.get("SSL_RESOURCEID");
                    boolean newRow = false;
                    String serialNumber = (String) entry.get("SERIAL_NUMBER");
                    long versionId = (long) entry.get("VERSION_ID");
                    Criteria rowCri = new Criteria(new Column("PKI_SSLMSCACertificateStatus", "SSL_RESOURCEID"), sslid, QueryConstants.EQUAL);
                    rowCri = rowCri.and(new Criteria(new Column("PKI_SSLMSCACertificateStatus", "VERSION_ID"), versionId, QueryConstants.EQUAL));
                    Row row = msCaDO.getRow("PKI_SSLMSCACertificateStatus", rowCri);
                    if (row == null) {
                        row = new Row("PKI_SSLMSCACertificateStatus");
                        newRow = true;
                    }
                    row.set("SSL_RESOURCEID", entry.get("SSL_RESOURCEID"));
                    row.set("VERSION_ID", (long) versionId);
                    row.set("MODIFIED_TIME", timestamp);
                    // Entries built by mscaDelete always carry DELETE_STATUS, either "Failure" or
                    // "Deleted", so this equals call has a value to compare.
                    if (entry.get("DELETE_STATUS").equals("Deleted")) {
                        row.set("CURRENT_STATUS", entry.get("DELETE_STATUS"));
                    }
                    if (newRow) {
                        msCaDO.addRow(row);
                    } else {
                        msCaDO.updateRow(row);
                    }

                    newRow = false;
                    Criteria repCri = new Criteria(new Column("PKI_SSLMSCACertificateStatusReport", "SSL_RESOURCEID"), sslid, QueryConstants.EQUAL);
                    repCri = repCri.and(new Criteria(new Column("PKI_SSLMSCACertificateStatusReport", "SERIALNUMBER"), serialNumber, QueryConstants.EQUAL));
                    row = msCaDO.getRow("PKI_SSLMSCACertificateStatusReport", repCri);
                    if (row == null) {
                        row = new Row("PKI_SSLMSCACertificateStatusReport");
                        newRow = true;
                    }
                    row.set("SSL_RESOURCEID", entry.get("SSL_RESOURCEID"));
                    row.set("COMMON_NAME", entry.get("COMMON_NAME"));
                    row.set("SERIALNUMBER", entry.get("SERIAL_NUMBER"));
                    row.set("DELETE_TIME", timestamp);
                    row.set("DELETE_STATUS", entry.get("DELETE_STATUS"));
                    row.set("DELETED_BY", entry.get("DELETED_BY"));
                    row.set("DELETED_LOGINNAME", entry.get("DELETED_LOGINNAME"));
                    row.set("CANAME", entry.get("caName"));
                    row.set("TEMPLATENAME", entry.get("templateName"));
                    if (entry.get("DELETE_STATUS").equals("Deleted")) {
                        row.set("CURRENT_STATUS", entry.get("DELETE_STATUS"));
                    }
                    if (newRow) {
                        msCaDO.addRow(row);
                    } else {
                        msCaDO.updateRow(row);
                    }
                }
                // A single save for all rows built in the loop.
                persistence.update(msCaDO);
            

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in populateRevokeStatusTable : ", ex);
        }
    }

    /**
     * Reads the ids, the isServer flag and the reject-list, rejection reason and CMDB options from
     * the request. It always asks for the certificates to be removed from the inventory once they
     * are deleted on the CA.
     */
    public HashMap deleteCertFromMSCA(ApiRequestParams params) throws Exception {
        String[] ssl_res_ids = AuthorizationUtil.getParameterValues(params.request, "RESOURCEIDS");
        boolean isServer = Boolean.parseBoolean(params.request.getParameter("isServer"));
        String addToRejectList = params.request.getParameter("addToRejectList");
        String reasonForRejection = params.request.getParameter("reasonForRejection");
        String cmdb = params.request.getParameter("CMDB");

        return deleteCertFromMSCA(ssl_res_ids, true, isServer, addToRejectList, reasonForRejection, cmdb);
    }

    /**
     * Works like revokeMSCACertificate: nothing found is audited as a failure, cloud mode allows
     * up to 25 certificates on the calling thread, a single certificate runs on the calling
     * thread, and more than one is queued as a background task. The DataObject is passed on
     * because mscaDelete reads the existing CURRENT_STATUS from it.
     */
    public HashMap deleteCertFromMSCA(String[] ssl_res_ids, boolean isDeleteCertFromDB, boolean isServer, String addToRejectList, String reasonForRejection, String cmdb) throws Exception {
        String userName = PKIApiAuthentication.getInstance().getLoginName();
        HashMap sendMap = new HashMap();
        sendMap.put("Status", "Failure");
        sendMap.put("Message", I18N.getMsg("pki.msca.delete.failed"));

        DataObject dobj = getMSCADO(ssl_res_ids);

        HashMap map = getMSCADetails(dobj);

        if (map.size() == 0) {
            HashMap auditMap = new HashMap();
            auditMap.put("userName", userName);
            auditMap.put("reason", "pki.msca.delete.failed");
            auditMap.put("operation", PKIOperations.AuditTypes.MSCA_DELETE);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        else if (PKIConstants.isKMPCloud) {
                if (map.size() > 25) {
                    sendMap.put("Status", "Failure");
                    sendMap.put("Message", I18N.getMsg("pki.msca.delete.failed.limit"));

                    return sendMap;
                } else {
                    sendMap = mscaDelete(ssl_res_ids, isDeleteCertFromDB, userName, map, dobj, isServer, addToRejectList, reasonForRejection, cmdb);
                }
        } 
        else if (map.size() == 1) {
            sendMap = mscaDelete(ssl_res_ids, isDeleteCertFromDB, userName, map, dobj, isServer, addToRejectList, reasonForRejection, cmdb);
        } 
        else if (ssl_res_ids.length > 1) {
            sendMap.put("Status", "Success");
            sendMap.put("Message", I18N.getMsg("pki.msca.deleteStarted"));
            forMultipleCertificatesMSCADelete(ssl_res_ids, isDeleteCertFromDB, userName, map, dobj, isServer, addToRejectList, reasonForRejection, cmdb);
        } 
        return sendMap;
    }

    /**
     * Deletes every certificate in the map from its CA, then optionally from the inventory, and
     * returns the response for the batch. For an MSCA certificate it first looks up the CA request
     * id by serial number with CertUtil -view, then removes that row with -deleteRow; a
     * certificate whose status is already "Deleted" skips both steps. Each MSCA_SSL certificate
     * becomes its own agent job right away. The whole body sits in one try, so a validation throw
     * skips the status table and the inventory deletion, but the audits after the catch still run.
     */
    public HashMap mscaDelete(String[] ssl_res_ids, boolean isDeleteCertFromDB, String userName, HashMap map, DataObject dobj,boolean isServer, String addToRejectList, String reasonForRejection, String cmdb ) throws Exception {

        
        // The name lists below feed separate audit entries after the main try block.
        String deleteSuccessCerts = "";
        String deleteSuccessCertsAlreadyDeleted = "";
        String db_deleteSuccessCerts = "";
        String certIdForAgentDeleteMsca = "";
        String certificatesThatTriedToDeleteWhenTheAgentIsDown = "";
        String multipleDeleteCommandsToAgent= "";
        String certificateThatTriedToDeleteWhenServerIsDown = "";
        String loginName ="";
        boolean isJobSupportedForTheAgent = true;
        boolean isAgentAlive = true;
        String deleteFailedCerts = "";
        String deleteFailedNotMSCACerts = "";
        
        HashMap sendMap = new HashMap();
        try {
            long loginId = UserManagementUtil.getInstance().getLoginID(userName);
            sendMap.put("Status", "Failure");
            sendMap.put("Message", I18N.getMsg("pki.msca.delete.failed"));
            
            Iterator iter = map.entrySet().iterator();
            String machineName = "";
            String caName = "";
            String templateName = "";
            String serialNumber = "";
            String combinedCommandForDelete= "";
            HashMap resultMap = new HashMap();
            // Maps resource id to common name for each certificate to remove from the inventory;
            // it is filled only when isDeleteCertFromDB is true.
            HashMap db_delete_CertIdVsName = new HashMap();
            ArrayList list = new ArrayList();
            DataObject mscaAgentCertDetail = null;
            while (iter.hasNext()) {
                HashMap statusPopulateMap = new HashMap();
                Map.Entry entry = (Map.Entry) iter.next();
                long certId = (long) entry.getKey();
                HashMap mscaMap = (HashMap) entry.getValue();
                String commonName = (String) mscaMap.get("commonName");
                serialNumber = (String) mscaMap.get("serialNumber");
                statusPopulateMap.put("SSL_RESOURCEID", certId);
                statusPopulateMap.put("COMMON_NAME", commonName);
                statusPopulateMap.put("VERSION_ID", (long) mscaMap.get("versionId"));
                statusPopulateMap.put("SERIAL_NUMBER", serialNumber);
                statusPopulateMap.put("DELETE_STATUS", "Failure");
                statusPopulateMap.put("DELETED_BY", loginId);
                statusPopulateMap.put("DELETED_LOGINNAME", userName);

                machineName = (String) mscaMap.get("caServerName");
                caName = (String) mscaMap.get("caName");
       
                 // The same validation as in mscaRevoke. Here the throw is caught by the outer
                 // catch, so the loop stops but the audits at the end are still written.
                 if (machineName != null && !machineName.isEmpty() && !Pattern.matches(UNIVERSALCHARACTERVALIDATOR, machineName)) {
                        logger.log(Level.INFO, MessageFormat.format("RCE_INVALID_STRING_FOUND: {0}",machineName));
                        throw new Exception("RCE_INVALID_STRING_FOUND");
                     }
                if (caName != null && !caName.isEmpty() && !Pattern.matches(UNIVERSALCHARACTERVALIDATOR, caName)) {
                     logger.log(Level.INFO, MessageFormat.format("RCE_INVALID_STRING_FOUND: {0}",caName));
                     throw new Exception("RCE_INVALID_STRING_FOUND");
                }
                if (serialNumber != null && !serialNumber.isEmpty() && !Pattern.matches(serialNumberValidator, serialNumber)) {
                     logger.log(Level.INFO, MessageFormat.format("RCE_INVALID_STRING_FOUND: {0}",serialNumber));
                     throw new Exception("RCE_INVALID_STRING_FOUND");
                }

                // The quoted -config value, for example "host1\CA1" with its quotes; the agent
                // command strings below use the same value.
                String ca = "\"" + machineName + "\\" + caName + "\"";

                if ("MSCA".equals(mscaMap.get("certType"))) {
                    templateName = (String) mscaMap.get("templateName");
                    statusPopulateMap.put("caName", caName);
                    statusPopulateMap.put("templateName", templateName);
                    try{
                    // CURRENT_STATUS comes from the left-joined status row of getMSCADO and is
                    // null when the certificate has no status row.
                    String deleteStatus= (String) dobj.getValue("PKI_SSLMSCACertificateStatus","CURRENT_STATUS" ,new Criteria(new Column("PKI_SSLMSCACertificateStatus", "SSL_RESOURCEID"), Long.valueOf(certId), QueryConstants.EQUAL)); 
                        if (deleteStatus != null && "Deleted".equalsIgnoreCase(deleteStatus)) {
                            if ("Deleted".equalsIgnoreCase(deleteStatus)) {

                                // An earlier delete counts as success. The name goes to its own
                                // audit list, and the certificate can still be removed from the
                                // inventory.
                                statusPopulateMap.put("DELETE_STATUS",deleteStatus);
                                deleteSuccessCertsAlreadyDeleted = deleteSuccessCertsAlreadyDeleted.isEmpty() ? commonName : deleteSuccessCertsAlreadyDeleted + "," + commonName;
                                sendMap.put("Status", "Success");
                                sendMap.put("Message", I18N.getMsg("pki.msca.cert.delete.successResponse.alreadyDeletedFromMSCA", new Object[]{commonName}));
                                if (isDeleteCertFromDB) {
                                    db_delete_CertIdVsName.put(certId, commonName);
                                }
                            }
                        }
                        else {

                                ProcessBuilder builder=null;
                                // The -view lookup filters the CA database by serial number and
                                // outputs only the RequestID column. Unlike the revoke path, the
                                // remote form also carries -config.
                                if (isServer) {
                                    String [] arr =new String [7];
                                    arr[0]= "-config";
                                    arr[1]= ca;    
                                    arr[2]= "-view";
                                    arr[3]= "-restrict";
                                    arr[4]= "SerialNumber=" + serialNumber;
                                    arr[5]= "-out";
                                    arr[6]= "RequestID";
                                    builder = new ProcessBuilder("CertUtil", arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6]);

                                } else {
                                    List<String> cmd = new ArrayList<String>();
                                    cmd.add("CertUtil");
                                    cmd.add("-config");
                                    cmd.add(ca);    
                                    cmd.add("-view");
                                    cmd.add("-restrict");
                                    cmd.add("SerialNumber="+serialNumber);
                                    cmd.add("-out");
                                    cmd.add("RequestID");
                                    builder = PKIRemoteCommandExecutor.generateRemoteExecutionCommand(machineName, null, null, cmd);
                                }
                                
                                resultMap = ProcessUtil.execProcess(builder, null);

                                String result = (String) resultMap.get("result");

                                // When the output has no "Request ID:" line the parser returns
                                // "-1". A value that is not a number makes Long.valueOf throw, and
                                // the inner catch then lists this certificate as failed.
                                long requestId= Long.valueOf(parseMSCACertStringToGETRequestID(result));
                                String [] arr =new String [4];
                                arr[0]= "-config";
                                arr[1]= ca;    
                                arr[2]= "-deleteRow";
                                arr[3]= String.valueOf(requestId);
                            
                                // A real request id leads to -deleteRow. Example: output with a
                                // line that yields 42 gives the arguments -config "host1\CA1"
                                // -deleteRow 42 on the local path.
                                if (requestId != -1) {
                                    
                                    if(isServer){
                                     builder = new ProcessBuilder("CertUtil", arr[0], arr[1],arr[2],arr[3]);
                                    }else{
                                       List<String> cmd = new ArrayList<String>();
                                       cmd.add("CertUtil");
                                       cmd.add("-deleteRow");
                                       cmd.add(String.valueOf(requestId));
                                       builder = PKIRemoteCommandExecutor.generateRemoteExecutionCommand(machineName, null, null, cmd);
                                    }
                                   
                                    
                                    resultMap = ProcessUtil.execProcess(builder, null);
                                    result = (String) resultMap.get("result");

                                    // Success is judged by the same substring test as in
                                    // revocation, and only a success adds the certificate to the
                                    // inventory deletion map.
                                    if (result != null && (result.contains("Success")|| result.contains("success"))) {

                                        sendMap.put("Status", "Success");
                                        sendMap.put("Message", I18N.getMsg("pki.msca.cert.delete.successResponse", new Object[]{commonName}));
                                        deleteSuccessCerts = deleteSuccessCerts.isEmpty() ? commonName : deleteSuccessCerts + "," + commonName;
                                        statusPopulateMap.put("DELETE_STATUS", "Deleted");
                                        if (isDeleteCertFromDB) {
                                            db_delete_CertIdVsName.put(certId, commonName);

                                        }

                                    } else {

                                        logger.log(Level.INFO, MessageFormat.format("Delete error response={0}", Arrays.asList(resultMap)));
                                        sendMap.put("Message", I18N.getMsg("pki.msca.cert.delete.failedResponse", new Object[]{commonName}));
                                        deleteFailedCerts = deleteFailedCerts.isEmpty() ? commonName : deleteFailedCerts + "," + commonName;

                                    }
                                }
                                else if (result == null)
                                   {
                                      logger.log(Level.INFO, MessageFormat.format("Delete error response={0}", Arrays.asList(resultMap)));
                                      certificateThatTriedToDeleteWhenServerIsDown = certificateThatTriedToDeleteWhenServerIsDown.isEmpty() ? commonName : certificateThatTriedToDeleteWhenServerIsDown + "," + commonName;
                                      sendMap.put("Message", I18N.getMsg("pki.msca.cert.delete.server.not.reachable.message"));

                                   } 
                                else {
                                    logger.log(Level.INFO, MessageFormat.format("Delete error response failed to fetch requestId={0}", Arrays.asList(resultMap)));
                                    sendMap.put("Message", I18N.getMsg("pki.msca.cert.delete.failedResponse", new Object[]{commonName}));
                                    deleteFailedCerts = deleteFailedCerts.isEmpty() ? commonName : deleteFailedCerts + "," + commonName;

                                }
                                                                                        
                        }
                    } catch (Exception e) {
                        deleteFailedCerts = deleteFailedCerts.isEmpty() ? commonName : deleteFailedCerts + "," + commonName;
                        logger.log(Level.INFO, "Exception in PKIMSCARevokeUtil:", e);
                    }
                   
                } else if ("MSCA_SSL".equals(mscaMap.get("certType"))) {
                     // Set only when an MSCA_SSL certificate is seen; the agent audit entries
                     // below use it.
                     loginName = userName;
                     ExistingSSL ssl = new ExistingSSL(Long.valueOf(certId));
                     mscaAgentCertDetail = AgentSSLDiscoveryUtil.getInstance().getAssociatedAgentDO(ssl.getSSLResourceId(), ssl.certType, null);
                     // The delete command ends with a space and has no request id; the agent
                     // receives both commands in one job.
                     String commandToGetTheRequestId ="CertUtil -config "+ca+" -view -restrict SerialNumber="+serialNumber+" -out RequestID";
                     String commandToDeleteTheCertFromMSCA="CertUtil -config "+ca+" -deleteRow ";
                     // Here the separator rule is applied to the names from the query map, which
                     // are the ones placed inside the -config value.
                     if (!isAgentCommandValue(machineName) || !isAgentCommandValue(caName)) {
                         logger.log(Level.INFO, MessageFormat.format("RCE_INVALID_STRING_FOUND: {0}", ca));
                         throw new Exception("RCE_INVALID_STRING_FOUND");
                     }

                     // As in revocation, break ends the loop when no agent is linked. Jobs already
                     // added for earlier certificates stay in place.
                     if (mscaAgentCertDetail.isEmpty() || mscaAgentCertDetail.getFirstValue("PKI_AgentMSCATemplateInfo", "AGENT_ID") == null) {
                         logger.log(Level.INFO, MessageFormat.format("AgentId is null for ssl:{0}", ssl.toString()));
                         sendMap.put("Message", I18N.getMsg("pki.agentrediscovery.notfound"));
                        break;
                     }
                     // The '?'-joined list and the id list are built for every MSCA_SSL
                     // certificate, but the jobs below each carry only one certificate's commands;
                     // the list is used after the loop only to tell whether any agent work
                     // happened.
                     if(!multipleDeleteCommandsToAgent.equalsIgnoreCase(""))
                     {
                        certIdForAgentDeleteMsca=certIdForAgentDeleteMsca+",";
                        multipleDeleteCommandsToAgent =(multipleDeleteCommandsToAgent + "?");
                        certificatesThatTriedToDeleteWhenTheAgentIsDown = certificatesThatTriedToDeleteWhenTheAgentIsDown + ","; 
                    }
                     
                    certificatesThatTriedToDeleteWhenTheAgentIsDown = certificatesThatTriedToDeleteWhenTheAgentIsDown + commonName;
                    // the agent runs the request id lookup first, then deletes the row
                    combinedCommandForDelete = commandToGetTheRequestId+"?"+commandToDeleteTheCertFromMSCA;
                    multipleDeleteCommandsToAgent = multipleDeleteCommandsToAgent + combinedCommandForDelete;            
                    certIdForAgentDeleteMsca=certIdForAgentDeleteMsca+certId;

                    // The agent is looked up and checked for each certificate, so certificates
                    // linked to different agents each reach their own agent.
                    String agentId= mscaAgentCertDetail.getFirstValue("PKI_AgentMSCATemplateInfo", "AGENT_ID").toString();
                    isAgentAlive = AgentUtil.getInstance().checkIfAgentAlive(Long.parseLong(agentId));
                    isJobSupportedForTheAgent = AgentUtil.getInstance().checkWithAgentVersion(Long.parseLong(agentId), PKIServerUtil.getCSharpAgentInitialVersion());
                    if (isAgentAlive && isJobSupportedForTheAgent) {
                        long auditId = AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.MSCA_DELETE, "pki.agentDiscovery.JobAdded", commonName + "::" + machineName);
                        // The payload is "auditId::certId::loginId", for example "42::11::3"; the
                        // command text holds just this certificate's lookup and delete commands.
                        AgentUtil.getInstance().addAgentJob("AGENT_MSCA_CERT_DELETE", agentId.toString(), loginName, combinedCommandForDelete, Long.toString(auditId) + "::" + certId + "::" + loginId, null);
                    }
                    else if (isAgentAlive && !isJobSupportedForTheAgent) {
                        sendMap.put("Status", "Failure");
                        sendMap.put("Message", I18N.getMsg("pki.agent.oldagent"));
                    }
                    else {
                        sendMap.put("Status", "Failure");
                        sendMap.put("Message", I18N.getMsg("pki.agent.down"));
                        // A down agent is audited with this certificate's name right away.
                        AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.MSCA_DELETE, "pki.msca.agent.delete.down", commonName);
                    }

                } else {
                     sendMap.put("Message", I18N.getMsg("pki.msca.cert.deleteFailed.NotMSCACert", new Object[]{commonName}));
                     deleteFailedNotMSCACerts = deleteFailedNotMSCACerts.isEmpty() ? commonName : deleteFailedNotMSCACerts + "," + commonName;
                }
                // MSCA_SSL certificates get no status row here, as in revocation.
                if(!("MSCA_SSL".equals(mscaMap.get("certType")))){
                    list.add(statusPopulateMap);
                }

            }    
            // Delete outcomes are written to the status tables before any inventory rows are
            // removed.
            populateDeleteStatusTable(list, ssl_res_ids);
            Iterator iterDB = db_delete_CertIdVsName.entrySet().iterator();

            if (iterDB.hasNext()) {
                
                    // The serial numbers are taken before any deletion below and later feed the
                    // CMDB sync and the reject list.
                    ArrayList seriallist = InventoryAPI.getInstance().getSerialNumberVsName(db_delete_CertIdVsName.keySet().toArray());
                    ArrayList cNames = new ArrayList();
                    ArrayList cert_ids = new ArrayList();
                    while (iterDB.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterDB.next();
                        // Each certificate is deleted separately; a failure is logged and that
                        // certificate is left out of the success names and ids.
                        try {
                            Criteria criteria = new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), entry.getKey(), QueryConstants.EQUAL);
                            InventoryAPI.getInstance().deleteCertsForCriteria(criteria);
                            
                            db_deleteSuccessCerts = db_deleteSuccessCerts.isEmpty() ? entry.getValue().toString() : db_deleteSuccessCerts + "," + entry.getValue().toString();
                            cert_ids.add((long) entry.getKey());
                            
                            cNames.add(entry.getValue().toString());
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception in PKIMSCARevokeUtil:", ex);
                        }
                    }
                    // The CMDB sync runs only when the CMDB parameter equals "yes", ignoring
                    // letter case; it receives the deleted names and ids with the serial list.
                    if ("yes".equalsIgnoreCase(cmdb)) {
                        HashMap certDetails = new HashMap();
                        certDetails.put("cNames", cNames);
                        certDetails.put("cert_ids", cert_ids);
                        certDetails.put("serailNumbers", seriallist);
                        
                        SSLSyncWithSDPCMDB.getInstance().deleteCerts(certDetails, userName);
                    }
                    // Adds the serials to the reject list with the given reason when
                    // addToRejectList equals "yes", ignoring letter case.
                    if ("yes".equalsIgnoreCase(addToRejectList)) {
                        InventoryAPI.getInstance().addCertsToRejectList(seriallist, reasonForRejection, userName);
                    }
            }

            // The overall response for agent work follows the checks for the last MSCA_SSL
            // certificate handled, even if earlier certificates went to other agents.
            if (!multipleDeleteCommandsToAgent.equals("")){
                if (isAgentAlive && isJobSupportedForTheAgent) {
                    sendMap.put("Status", "Success");
                    sendMap.put("Message", I18N.getMsg("pki.agentDiscovery.JobAdded"));
                }
                else if (isAgentAlive && !isJobSupportedForTheAgent) {
                    sendMap.put("Status", "Failure");
                    sendMap.put("Message", I18N.getMsg("pki.agent.oldagent"));
                    // The old-agent audit is written here once for the batch, with the login name
                    // stored when an MSCA_SSL certificate was seen.
                    AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.MSCA_DELETE, "pki.agent.oldagent", "");
                } 
                 else{ 
                    sendMap.put("Status", "Failure");
                    sendMap.put("Message",I18N.getMsg("pki.agent.down"));
                }
            }
       
    } catch (Exception ex) {
        logger.log(Level.INFO, "Exception in deletemsca cert", ex);
    }
        // One auditMap is reused below, with key_params and reason overwritten before each write.
        HashMap auditMap = new HashMap();
        auditMap.put("userName", userName);
        auditMap.put("reason", "pki.msca.delete.failed");
        auditMap.put("operation",  PKIOperations.AuditTypes.MSCA_DELETE);
        if (!deleteSuccessCerts.isEmpty()) {
            auditMap.put("key_params", deleteSuccessCerts);
            auditMap.put("reason", "pki.msca.cert.delete.successResponse");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        if (!deleteSuccessCertsAlreadyDeleted.isEmpty()) {
            auditMap.put("key_params", deleteSuccessCertsAlreadyDeleted);
            auditMap.put("reason", "pki.msca.cert.delete.successResponse.alreadyDeletedFromMSCA");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
         if (!deleteFailedNotMSCACerts.isEmpty()) {
            auditMap.put("key_params", deleteFailedNotMSCACerts);
            auditMap.put("reason", "pki.msca.cert.deleteFailed.NotMSCACert");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
       
        // The unreachable-server entry and the failed-delete entry are alternatives: when both
        // lists have names, only the unreachable-server entry is written.
        if (!certificateThatTriedToDeleteWhenServerIsDown.isEmpty()) {
            auditMap.put("key_params",certificateThatTriedToDeleteWhenServerIsDown);
            auditMap.put("reason", "pki.msca.cert.delete.server.not.reachable");
            AuditAPI.getInstance().populatePKIAudit(auditMap);

        }
        else if (!deleteFailedCerts.isEmpty()) {
            auditMap.put("key_params", deleteFailedCerts); 
            auditMap.put("reason", "pki.msca.cert.delete.failedResponse");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
           // Inventory removals get a separate entry with a fresh map and the DELETE_CERTIFICATE
           // operation; this happens only when at least one removal succeeded.
           if (isDeleteCertFromDB && !(db_deleteSuccessCerts.isEmpty())) {
            PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DELETE_CERTIFICATE;
            auditMap = new HashMap();
            auditMap.put("userName", userName);
            auditMap.put("operation", operation);
            auditMap.put("key_params", db_deleteSuccessCerts);
            auditMap.put("reason", "delete.certificate.success");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
    
        return sendMap;

    }

    /**
     * Pulls the request id out of CertUtil -view output. Each line containing "Request ID:" is
     * passed to getDataInsideParanthesis, and a later matching line overwrites an earlier one.
     * Example: a line "Request ID: 0x2a (42)" gives "42". Null input, or output without a matching
     * line, gives "-1"; a parsing exception is logged and keeps the value found so far. The result
     * is trimmed, so stray spaces or a carriage return inside the parentheses are dropped before
     * Long.valueOf.
     */
    public String parseMSCACertStringToGETRequestID(String certsStr) throws Exception {
        String certReqID = "-1";
        if (certsStr != null) {
            String[] certStr = certsStr.split("\n");
            logger.log(Level.INFO,MessageFormat.format("Total Number of lines discovered :{0}", certStr.length));
            for (int i = 0; i < certStr.length; i++) {
                if (certStr[i].trim() != "" && !certStr[i].equals("\n")) {
                    if (certStr[i].contains(requestID + ":")) {
                        try {
                            certReqID  =PKIClientUtil.getInstance().getDataInsideParanthesis(certStr[i]);
                        } catch (Exception ex) {
                            logger.log(Level.INFO,MessageFormat.format("Exception in Parsing template name : {0}", ex.getMessage()));
                        }
                    }
                }

            }
        }
        return certReqID.trim();
    }

    /**
     * Wraps the batch in a task and hands it to the task manager, returning without waiting for
     * the revocation to finish.
     */
    public void forMultipleCertificatesMSCARevoke(String revokedByLogin, String[] ssl_res_ids, int revokeReason, HashMap map,  boolean isServer) throws Exception {

        PKIMSCARevokeTask mscaTask = new PKIMSCARevokeTask(revokedByLogin, ssl_res_ids, revokeReason, map, isServer);
        KmpTaskThreadMgmt.doKmpRunTimeMSCARevokeDeleteTasks(mscaTask);

    }

    /**
     * Carries a revoke batch to a worker thread. The constructor, run on the request thread,
     * copies the thread-local tenant, MSP and session values, and run sets them again on the
     * worker thread before calling mscaRevoke. Exceptions are logged and never reach the caller,
     * which has already answered.
     */
    public class PKIMSCARevokeTask implements Runnable, Serializable {

        /**
         * Captured only when the product is not KMP and MSP is enabled; run sets it back as the
         * organization filter.
         */
        private String organizationId;

        private String isMSPUser;

        private String isMSPAdmin;

        /**
         * The SSO session id from the request's cookie thread-local, captured only when the
         * product is not KMP.
         */
        private String sessionSSO;
        String revokedByLogin = "";
        String[] ssl_res_ids;
        int revokeReason = 0;
        boolean isServer = false;
        /**
         * The certificate map from getMSCADetails, kept so the worker does not query again.
         */
        HashMap map = new HashMap();
        /**
         * The cloud tenant id, captured only in KMP cloud mode and set again on the worker thread.
         */
        private String zaaid;

        /**
         * Must be called on the request thread, because every captured value is read from that
         * thread's thread-locals.
         */
        public PKIMSCARevokeTask(String revokedByLogin, String[] ssl_res_ids, int revokeReason, HashMap map, boolean isServer) {

            if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                this.organizationId = MSPUtil.getOrgIdFromThreadLocal();
                this.isMSPUser = PMPThreadLocal.getIsMSPUser();
                this.isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();
            }

            if (!PKIClientUtil.isKMP) {
                this.sessionSSO = (String) PassTrixFilter.sessionIDSSOFromCookie.get();
            }
            if (PKIConstants.isKMPCloud) {
                this.zaaid = KMPMgmtUtil.getZaaid();
            }
            this.revokedByLogin = revokedByLogin;
            this.ssl_res_ids = ssl_res_ids;
            this.revokeReason = revokeReason;
            this.map = map;
            this.isServer = isServer;

        }

        @Override
        public void run() {
            try {
                if(PKIConstants.isKMPCloud) {
                     KMPCloudThreadLocal.setZaaid(zaaid);
                }

                if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                    PMPThreadLocal.setIsClientCall("true");
                    PMPThreadLocal.setSkipOrganizationFilter("false");
                    PMPThreadLocal.setOrganization(this.organizationId);
                    PMPThreadLocal.setIsMSPUser(this.isMSPUser);
                    PMPThreadLocal.setIsMSPAdmin(this.isMSPAdmin);
                }

                if (!PKIClientUtil.isKMP) {
                    PassTrixFilter.sessionIDSSOFromCookie.set(this.sessionSSO);
                }

               mscaRevoke(this.revokedByLogin, this.ssl_res_ids, this.revokeReason, this.map, this.isServer);

            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in PKIMSCARevokeTask", ex);
            } finally {
                if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                    PMPThreadLocal.clearClientThreadSettings();
                }
            }
        }

    }

    /**
     * Wraps the delete batch, together with the already loaded DataObject, in a task and queues
     * it, returning at once.
     */
    public void forMultipleCertificatesMSCADelete(String[] ssl_res_ids, boolean isDeleteCertFromDB, String userName, HashMap map, DataObject dobj, boolean isServer, String addToRejectList, String reasonForRejection, String cmdb) throws Exception {

        PKIMSCADeleteTask mscaTask = new PKIMSCADeleteTask(ssl_res_ids, isDeleteCertFromDB, userName, map, dobj, isServer, addToRejectList, reasonForRejection, cmdb);
        KmpTaskThreadMgmt.doKmpRunTimeMSCARevokeDeleteTasks(mscaTask);

    }

    /**
     * The delete counterpart of PKIMSCARevokeTask: it captures the same thread-local context at
     * construction and sets it again before calling mscaDelete.
     */
    public class PKIMSCADeleteTask implements Runnable, Serializable {

        private String organizationId;

        private String isMSPUser;

        private String isMSPAdmin;

        private String sessionSSO;
       String userName = "";
       String[] ssl_res_ids;
       HashMap map = new HashMap();
       boolean isDeleteCertFromDB = true;
       boolean isServer = false;
       /**
        * The getMSCADO result, kept so that mscaDelete can read each certificate's existing
        * CURRENT_STATUS.
        */
       DataObject dobj = null;
       String addToRejectList = null;
       String reasonForRejection = null;
       String cmdb = null;
        private String zaaid;

   
        /**
         * Like the revoke task constructor, it must run on the request thread so that the
         * thread-local values it reads belong to the requesting user.
         */
        public PKIMSCADeleteTask(String[] ssl_res_ids, boolean isDeleteCertFromDB, String userName, HashMap map, DataObject dobj,boolean isServer,String addToRejectList, String reasonForRejection, String cmdb) {

            if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                this.organizationId = MSPUtil.getOrgIdFromThreadLocal();
                this.isMSPUser = PMPThreadLocal.getIsMSPUser();
                this.isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();
            }

            if (!PKIClientUtil.isKMP) {
                this.sessionSSO = (String) PassTrixFilter.sessionIDSSOFromCookie.get();
            }

            if (PKIConstants.isKMPCloud) {
                this.zaaid = KMPMgmtUtil.getZaaid();
            }
            this.userName = userName;
            this.ssl_res_ids = ssl_res_ids;
            this.isDeleteCertFromDB = isDeleteCertFromDB;
            this.map = map;
            this.dobj = dobj;
            this.isServer = isServer;
            this.addToRejectList = addToRejectList;
            this.reasonForRejection = reasonForRejection;
            this.cmdb = cmdb;

        }

        @Override
        public void run() {
            try {

                if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                    PMPThreadLocal.setIsClientCall("true");
                    PMPThreadLocal.setSkipOrganizationFilter("false");
                    PMPThreadLocal.setOrganization(this.organizationId);
                    PMPThreadLocal.setIsMSPUser(this.isMSPUser);
                    PMPThreadLocal.setIsMSPAdmin(this.isMSPAdmin);
                }

                if (!PKIClientUtil.isKMP) {
                    PassTrixFilter.sessionIDSSOFromCookie.set(this.sessionSSO);
                }

                if (PKIConstants.isKMPCloud) {
                    KMPCloudThreadLocal.setZaaid(zaaid);
                }

                mscaDelete(ssl_res_ids,isDeleteCertFromDB, userName, this.map, dobj, isServer, addToRejectList, reasonForRejection, cmdb);

            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in PKIMSCADeleteTask", ex);
            } finally {
                if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                    PMPThreadLocal.clearClientThreadSettings();
                }
            }
        }

    }

    /**
     * Reads report rows matching the given criteria and formats them for a grid or a PDF. With
     * grid parameters it adds paging and returns "page" plus "rows", each row being an id and a
     * "cell" list. With null parameters it returns "MscaRevokeReport" as a list of maps keyed by
     * column name. Only the columns the user chose are included, and empty values show the "not
     * available" message. Exceptions inside the try are logged and the partly filled map is
     * returned.
     */
    public HashMap getMscaRevokeReport(Criteria criteria, ApiRequestParams params, String loginName) throws Exception {

        // The cast sits outside the try, so parameters of any other ApiRequestParams type throw
        // ClassCastException to the caller.
        JQGridRequestParams jqParams = params != null ? (JQGridRequestParams) params : null;
        boolean isPdf = jqParams == null;
        HashMap resultMap = new HashMap();
        if(jqParams != null) {
            resultMap.put("page", jqParams.ctx.pageNumber);
        }
        ArrayList list = new ArrayList();
        try {
            // The user's chosen report columns, as "table__column" names, decide which values go
            // into each row below.
            ArrayList chosenColumns = PKITableUtil.getTableDetails("PKIMSCACertificatesRevokeReport", UserManagementUtil.getInstance().getLoginID(loginName));
        
            SelectQuery sq = new SelectQueryImpl(new Table("PKI_SSLMSCACertificateStatusReport"));
            sq.addSelectColumn(new Column("PKI_SSLMSCACertificateStatusReport", "*"));
            sq.setCriteria(criteria);
            if (jqParams != null) {
                // Paging is applied only for grid requests, so a PDF export reads every matching
                // row.
                RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, new Column("PKI_SSLMSCACertificateStatusReport", "MSCA_Report_ID"), jqParams, resultMap, new Column("PKI_SSLMSCACertificateStatusReport", "REVOKE_TIME"), false);
            }

            DataObject dobj = PKILookupUtil.getPersistence().get(sq);
             Iterator itr = dobj.getRows("PKI_SSLMSCACertificateStatusReport");
             SimpleDateFormat sdf = PKIServerUtil.getDateFormatWithTime();
             
            while(itr.hasNext()) {
                Map<String,Object> rowMap = new HashMap();
                ArrayList renewList = new ArrayList();
                Row row = (Row)itr.next();
                Long id = (Long)row.get("MSCA_Report_ID");
                String cName = (String)row.get("COMMON_NAME");
                String serialNumber = (String)row.get("SERIALNUMBER");
                // CA, template, login, status and time columns show the "not available" message
                // when empty. Common name, serial and revoke reason are passed through as they
                // are, null included.
                String caName = row.get("CANAME") != null ? (String)row.get("CANAME") : I18N.getMsg("vulnerabilities.report.na");
                String templateName = row.get("TEMPLATENAME") != null ? (String)row.get("TEMPLATENAME") : I18N.getMsg("vulnerabilities.report.na");
                String revokedBy = row.get("REVOKED_LOGINNAME") != null ? (String)row.get("REVOKED_LOGINNAME") : I18N.getMsg("vulnerabilities.report.na");
                Date revdate = (Date)row.get("REVOKE_TIME");
                // Times are formatted with the server's date-and-time pattern; a null time becomes
                // the "not available" message.
                String revtime = revdate != null ? sdf.format(revdate) : I18N.getMsg("vulnerabilities.report.na");
                String deletedBy = row.get("DELETED_LOGINNAME") != null ? (String)row.get("DELETED_LOGINNAME") : I18N.getMsg("vulnerabilities.report.na");
                Date deldate = (Date)row.get("DELETE_TIME");
                String deltime = deldate != null ? sdf.format(deldate) : I18N.getMsg("vulnerabilities.report.na");
                String revokereason = (String)row.get("REVOKE_REASON");
                String revokestatus = row.get("REVOKE_STATUS") != null ? (String)row.get("REVOKE_STATUS") : I18N.getMsg("vulnerabilities.report.na");
                String deletestatus = row.get("DELETE_STATUS") != null ? (String)row.get("DELETE_STATUS") : I18N.getMsg("vulnerabilities.report.na");
                String status = row.get("CURRENT_STATUS") != null ? (String)row.get("CURRENT_STATUS") : I18N.getMsg("vulnerabilities.report.na");
                                
                // Grid cells have a fixed order: the id first, then each chosen column in the
                // order below, whatever order chosenColumns uses, so the grid's column model must
                // follow the same order.
                if(!isPdf) {
                    rowMap.put("id", id);
                    renewList.add(id);
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__COMMON_NAME"))
                    {
                    renewList.add(cName);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__SERIALNUMBER"))
                    {
                    renewList.add(serialNumber);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__CANAME"))
                    {
                    renewList.add(caName);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__TEMPLATENAME"))
                    {
                    renewList.add(templateName);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__REVOKED_LOGINNAME"))
                    {
                    renewList.add(revokedBy);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__REVOKE_REASON"))
                    {
                    renewList.add(revokereason);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__REVOKE_TIME"))
                    {
                    renewList.add(revtime);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__REVOKE_STATUS"))
                    {
                    renewList.add(revokestatus);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__DELETED_LOGINNAME"))
                    {
                    renewList.add(deletedBy);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__DELETE_TIME"))
                    {
                    renewList.add(deltime);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__DELETE_STATUS"))
                    {
                    renewList.add(deletestatus);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__CURRENT_STATUS"))
                    {
                    renewList.add(status);
                    }
                    
                    rowMap.put("cell", renewList);                       
                    list.add(rowMap);
                }
                else {
                    // PDF rows are keyed by the full column name and carry no id.
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__COMMON_NAME"))
                    {
                        rowMap.put("PKI_SSLMSCACertificateStatusReport__COMMON_NAME", cName);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__SERIALNUMBER"))
                    {
                    rowMap.put("PKI_SSLMSCACertificateStatusReport__SERIALNUMBER", serialNumber);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__CANAME"))
                    {
                    rowMap.put("PKI_SSLMSCACertificateStatusReport__CANAME", caName);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__TEMPLATENAME"))
                    {
                    rowMap.put("PKI_SSLMSCACertificateStatusReport__TEMPLATENAME", templateName);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__REVOKED_LOGINNAME"))
                    {
                    rowMap.put("PKI_SSLMSCACertificateStatusReport__REVOKED_LOGINNAME", revokedBy);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__REVOKE_REASON"))
                    {
                    rowMap.put("PKI_SSLMSCACertificateStatusReport__REVOKE_REASON", revokereason);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__REVOKE_TIME"))
                    {
                    rowMap.put("PKI_SSLMSCACertificateStatusReport__REVOKE_TIME", revtime);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__REVOKE_STATUS"))
                    {
                    rowMap.put("PKI_SSLMSCACertificateStatusReport__REVOKE_STATUS", revokestatus);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__DELETED_LOGINNAME"))
                    {
                    rowMap.put("PKI_SSLMSCACertificateStatusReport__DELETED_LOGINNAME", deletedBy);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__DELETE_TIME"))
                    {
                    rowMap.put("PKI_SSLMSCACertificateStatusReport__DELETE_TIME", deltime);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__DELETE_STATUS"))
                    {
                    rowMap.put("PKI_SSLMSCACertificateStatusReport__DELETE_STATUS", deletestatus);
                    }
                    if(chosenColumns.contains("PKI_SSLMSCACertificateStatusReport__CURRENT_STATUS"))
                    {
                     rowMap.put("PKI_SSLMSCACertificateStatusReport__CURRENT_STATUS", status);
                    }
                    list.add(rowMap);
                }
            }
            // The list goes under a different key for each output form, so a caller must read the
            // key that matches the parameters it passed.
            if(isPdf) {
                resultMap.put("MscaRevokeReport", list);
            }
            else {
                resultMap.put("rows", list);
            }
        }
        catch(Exception ex) {
            logger.log(Level.INFO, "Exception in getMscaRevokeReport : " , ex);
        }
        
        return resultMap;
    }
}
