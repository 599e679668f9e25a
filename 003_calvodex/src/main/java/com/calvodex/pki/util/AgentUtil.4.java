package com.calvodex.pki.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.management.KmpServerMgmt;
import com.calvodex.pki.letsencrypt.LetsEncryptImpl;
import com.calvodex.pki.security.PKISecurityUtil;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AgentUtil {
     
   private static Logger logger = Logger.getLogger(AgentUtil.class.getName());
   public static String jobStatus_NEW = "new";
   public static String jobStatus_PULLED = "pulled";
   public static String jobStatus_COMPLETED = "completed";
     
    /**
     * Returns at most one job: the oldest NEW job for the agent, ordered by START_TIME ascending.
     * When updateStatus is true it is marked PULLED, so the next call returns the next queued job.
     * The list is empty when nothing is queued.
     */
    public List getOPJobsFromQueue(String agentId, boolean updateStatus) throws Exception
    {
        List jobList = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("PKI_KMPJobQueue", "AGENT_ID"), agentId,0);
        criteria = criteria.and(new Criteria(Column.getColumn("PKI_KMPJobQueue", "STATUS"), jobStatus_NEW,0));
        SortColumn sortcolumn = new SortColumn("PKI_KMPJobQueue","START_TIME",true);
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_KMPJobQueue"));
        sq.addSelectColumn(Column.getColumn("PKI_KMPJobQueue", "*"));
        sq.addSortColumn(sortcolumn);
        sq.setCriteria(criteria);
        // The read goes through the utility persistence, but the PULLED update below is written
        // through the main persistence.
        DataObject dobj = PKILookupUtil.getUtiltyPersistence().get(sq);
        if (!dobj.isEmpty())
        {
            Row row = dobj.getFirstRow("PKI_KMPJobQueue");
            JSONObject jobj = new JSONObject();
            jobj.put("operation", row.get("OPERATION"));
            jobj.put("jobUser", row.get("USER_NAME"));
            jobj.put("id1", (Object)row.get("ID1"));
            jobj.put("id2", (Object)row.get("ID2"));
            jobj.put("id3", row.get("ID3"));
            jobj.put("jobId", row.get("JOB_ID"));
            jobList.add(jobj);
            if (updateStatus)
            {
                row.set("STATUS", jobStatus_PULLED);
                dobj.updateRow(row);
                PKILookupUtil.getPersistence().update(dobj);
            }
        }
        return jobList;

    }

    public JSONObject setJobComplete(String jobId) throws Exception
    {
        return setJobStatus(jobId, jobStatus_COMPLETED, true);
    }

    /**
     * Expects a queue row to exist for jobId. END_TIME is set to now whatever the new status is.
     * id2 and id3 are only returned for challenge jobs.
     */
    public JSONObject setJobStatus(String jobId, String status, boolean isUtilPersistence) throws Exception
    {
        Persistence persistence = null; 
        if(isUtilPersistence){
            persistence = PKILookupUtil.getUtiltyPersistence();
        }else{
            persistence = PKILookupUtil.getPersistence();
        }        
        Timestamp timestamp = new Timestamp(new Date().getTime());
        Criteria criteria = new Criteria(Column.getColumn("PKI_KMPJobQueue", "JOB_ID"), jobId,0);
        DataObject dobj = persistence.get("PKI_KMPJobQueue", criteria);
        Row row = dobj.getFirstRow("PKI_KMPJobQueue");
        JSONObject jobj = new JSONObject();
        String operation = row.get("OPERATION").toString();
        jobj.put("operation", operation);
        jobj.put("id", row.get("ID1"));
        if (operation.equalsIgnoreCase("challenge"))
        {
            jobj.put("id2", row.get("ID2"));
            jobj.put("id3", row.get("ID3"));
        }
        jobj.put("userName", row.get("USER_NAME"));
        row.set("END_TIME", timestamp);
        row.set("STATUS", status);
        dobj.updateRow(row);
        persistence.update(dobj);
        return jobj;
    }

    public void JobComplete(String jobId, String ipAddress, String agentName){
        logger.log(Level.INFO, "Agent job completed");
        try {
            JSONObject jobj = setJobComplete(jobId);
            String operation = jobj.get("operation").toString();
            String userName = jobj.get("userName").toString();
            String agentId = getAgentId(ipAddress, agentName);
            HashMap auditMap = new HashMap();
            auditMap.put("userName", userName);
            auditMap.put("operation", PKIOperations.AuditTypes.AGENT);
            // id3 is only present for challenge jobs
            Object id3 = jobj.opt("id3");
            String commonName = "NA";
            if (id3 instanceof JSONObject) {
                JSONObject fileObj = (JSONObject) id3;
                commonName = fileObj.has("Domain") ? fileObj.getString("Domain") : "";
            }
            else if (id3 instanceof String) {
                commonName = (String) id3;
            }
            // Audit key parameters take the form domain::agentName.
            String key_params = commonName + "::" + agentName;
            auditMap.put("key_params", key_params);
            auditMap.put("reason", "letsencrypt.pushchallengefile.success");
            // This success audit is written for every completed job, before the operation type is
            // checked.
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            if( operation.equalsIgnoreCase("challenge") && (!jobj.isNull("id")) )
            {
                String verify = jobj.get("id2").toString();
                String challengeId = jobj.get("id").toString();
                changeDomainDeployStatus(challengeId, agentId, "Success");
                // Verification with Let's Encrypt is only started when ID2 holds yes,
                // case-insensitively.
                if(verify.equalsIgnoreCase("yes"))
                {
                    LetsEncryptImpl.getInstance().agentVerifyChallenge(challengeId, userName,agentId, "Windows");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO,"Exception in AgentUtil JobComplete:",ex);
        }
    }

    public void changeDomainDeployStatus(String challengeId, String agentId, String status)
    {
        try {
            Criteria criteria = new Criteria(Column.getColumn("PKI_DomainDeployStatus", "CHALLENGE_ID"), challengeId,0);
            criteria = criteria.and(new Criteria(Column.getColumn("PKI_DomainDeployStatus", "AGENT_ID"), agentId,0));
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DomainDeployStatus", criteria);
            // Nothing changes when no row matches both the challenge and the agent. When several
            // match, only the first is updated.
            if (!dobj.isEmpty())
            {
                Row row = dobj.getFirstRow("PKI_DomainDeployStatus");
                row.set("STATUS", status);
                dobj.updateRow(row);
                PKILookupUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO,"Exception in AgentUtil changeDomainDeployStatus:",ex);
        }
    }

    public void downloadAgent (ApiRequestParams params) throws Exception {
        KmpServerMgmt.downloadAgent(params);
    }
	
	
	public HashMap createAndAddAgentInstallKey(ApiRequestParams params) throws Exception {
        HashMap generatedValue = new HashMap();
        try {
            String installKey="";
            String loginName = PKIApiAuthentication.getInstance().getLoginName();
           // Without params, for example when called from setAgentInstallKeyValidity, the key is
           // never forced to regenerate.
           boolean isToRegenerate= (params != null) ? "true".equalsIgnoreCase(params.request.getParameter("regenerate")):false;
            Criteria cri = new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "USERNAME"), loginName, 0);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentInstallKey", cri);
            int validityMin=getAgentInstallKeyValidityMin();
            Date keyCreatedAt=null;
            if (dobj.isEmpty()) {
                logger.log(Level.INFO,"Cretaing installkey for the first time for username:"+loginName+" isRegenerate::::"+isToRegenerate);
               
                dobj = new WritableDataObject();
                Row row = new Row("PKI_KMPAgentInstallKey");
               // The key is 64 random bits in hex. Leading zero digits are dropped, so it can be
               // shorter than 16 characters.
               installKey = new BigInteger(64, PKIClientUtil.pki_SECURE_RANDOM).toString(16);
                row.set("USERNAME", loginName);
                // One install key row is kept per USERNAME. Later calls either reuse this row or
                // overwrite it in place.
                row.set("IS_REVOKED", false);
                row.set("AGENT_INSTALL_KEY", installKey);
                row.set("CREATED_TIME",new Timestamp(new Date().getTime()));
                dobj.addRow(row);
                // The expiry shown to the caller is counted from this CREATED_TIME.
                keyCreatedAt =(Date)row.get("CREATED_TIME");
                PKILookupUtil.getUtiltyPersistence().add(dobj);
            } else {
                logger.log(Level.INFO,"Regenerating installkey  for username:"+loginName);
                Row row = dobj.getFirstRow("PKI_KMPAgentInstallKey");
                //Reuse the existing key while it is still valid
                if(validityMin>0 && isSingleKeyValid(row)&&!isToRegenerate){
                    installKey = row.getString("AGENT_INSTALL_KEY");
                    keyCreatedAt = (Date)row.get("CREATED_TIME");
                }else{
                    //Else regenerate a new key
                    installKey = new BigInteger(64, PKIClientUtil.pki_SECURE_RANDOM).toString(16);
                    row.set("USERNAME", loginName);
                    row.set("IS_REVOKED", false);
                    row.set("AGENT_INSTALL_KEY", installKey);
                    row.set("CREATED_TIME",new Timestamp(new Date().getTime()));
                    dobj.updateRow(row);
                    PKILookupUtil.getUtiltyPersistence().update(dobj);
                    keyCreatedAt = (Date)row.get("CREATED_TIME");
                }
            }
           int maxHours=getAgentInstallKeyMaxValidityHours();
           // The configured validity is capped by the maximum. For example, 48 hours gives 2880
           // minutes, and a 24-hour maximum caps it to 1440. When no maximum is stored, maxHours
           // is 0, the cap yields 0, and single-key authentication is reported as disabled.
           validityMin=validityMin>(maxHours*60)?(maxHours*60):validityMin;
           generatedValue.put("isSingleKeyAuthenticationEnabled", validityMin>0);
           // ExpiredOn is only present when a time limit applies.
           if( validityMin>0) {
              SimpleDateFormat sdf = PKIServerUtil.getDateFormatWithTime();
              long validityTill = keyCreatedAt.getTime() + validityMin * 60 * 1000L;
              Date validDate = new Date(validityTill);
              generatedValue.put("ExpiredOn",sdf.format(validDate));
         }
            generatedValue.put("isSuccess", true);
            generatedValue.put("value",installKey);
            generatedValue.put("serverName", AuthUtil.getLocalHostName());
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in creating installkey ofr KmpAgent",e);
            generatedValue.put("isSuccess", false);
            generatedValue.put("failMsg", I18N.getMsg("pki.agent.SingleInstallKey.failMsg",new Object[] {}));
        }
        return generatedValue;
    }

    /**
     * Returns minutes, not hours: the stored hour value times 60. A missing row, a null or
     * non-numeric value, zero, or any exception all give 0, which means no time limit. isNumeric
     * rejects a minus sign, so negative values also end up as 0.
     */
    private int getAgentInstallKeyValidityMin() {
        try {
            Criteria typeCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_TYPE"), "AGENT_INSTALLKEY", 0);
            Criteria nameCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_NAME"), "AGENT_INSTALLKEY_VALIDITY_HOURS", 0);
            DataObject propDobj = PKILookupUtil.getPersistence().get("PKI_PropertyList", typeCrit.and(nameCrit));
            if( !propDobj.isEmpty()) {
               String hoursStr = (String) propDobj.getFirstValue("PKI_PropertyList", "PROPERTY_VALUE");
               if (hoursStr == null || !StringUtils.isNumeric(hoursStr)) {
                  return 0;
               } else {
                  int hours = Integer.parseInt(hoursStr);
                  return hours>0?hours*60:0;
               }
            }else{
               return 0;
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception reading agent install key validity from PKI_PropertyList",e);
            return 0;
        }
    }
 
   /**
    * Returns whole hours. 0 is returned when the property is missing, non-numeric or unreadable,
    * and callers then treat every positive validity as over the limit.
    */
   private int getAgentInstallKeyMaxValidityHours() {
      try {
         Criteria typeCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_TYPE"), "AGENT_INSTALLKEY", 0);
         Criteria nameCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_NAME"), "AGENT_INSTALLKEY_VALIDITY_MAXHOURS", 0);
         DataObject propDobj = PKILookupUtil.getPersistence().get("PKI_PropertyList", typeCrit.and(nameCrit));
         if(propDobj.isEmpty()){
            return 0;
         }
         String hoursStr = (String) propDobj.getFirstValue("PKI_PropertyList", "PROPERTY_VALUE");
         if (hoursStr == null || !StringUtils.isNumeric(hoursStr)) {
            return 0;
         } else {
            int hours = Integer.parseInt(hoursStr);
            return hours>0?hours:0;
         }
      } catch (Exception e) {
         return 0;
      }
   }
    
   public HashMap setAgentInstallKeyValidity (int validHours,String userName) throws Exception {
        HashMap result = new HashMap();
        try {
            int maxHours = getAgentInstallKeyMaxValidityHours();
            // The check against the maximum comes before negatives are clamped. With no maximum
            // stored (0), every positive request is rejected here.
            if(validHours > maxHours){
                result.put("isSuccess",false);
                result.put("failMsg", I18N.getMsg("pki.agent.maxTime",new Object[]{maxHours}));
                return result;
            }
            // Any negative value is stored as 0, which turns the time limit off.
            validHours = validHours < 0 ? 0 : validHours; 
            Criteria typeCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_TYPE"), "AGENT_INSTALLKEY", 0);
            Criteria nameCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_NAME"), "AGENT_INSTALLKEY_VALIDITY_HOURS", 0);
            DataObject propDobj = PKILookupUtil.getPersistence().get("PKI_PropertyList", typeCrit.and(nameCrit));
            if (propDobj.isEmpty()) {
                DataObject newDobj = new WritableDataObject();
                Row row = new Row("PKI_PropertyList");
                row.set("PROPERTY_TYPE", "AGENT_INSTALLKEY");
                row.set("PROPERTY_NAME", "AGENT_INSTALLKEY_VALIDITY_HOURS");
                row.set("PROPERTY_VALUE", String.valueOf(validHours));
                newDobj.addRow(row);
                PKILookupUtil.getPersistence().add(newDobj);
            } else {
                Row row = propDobj.getFirstRow("PKI_PropertyList");
                row.set("PROPERTY_VALUE", String.valueOf(validHours));
                propDobj.updateRow(row);
                PKILookupUtil.getPersistence().update(propDobj);
            }

            // Enabling a limit also issues or reuses the current user's key. The returned map then
            // carries that key's fields in addition to isSuccess.
            if(validHours>0){
            result = createAndAddAgentInstallKey(null);
            AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_INSTALLKEY_VALIDITY_SET, "pki.agent.installkey.validity.enabled", String.valueOf(validHours));
            } else {
                AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_INSTALLKEY_VALIDITY_SET, "pki.agent.installkey.validity.disabled", "");
            }
            result.put("isSuccess", true);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception setting agent install key validity",e);
            result.put("isSuccess", false);
            result.put("failMsg", I18N.getMsg("pki.agent.installkey.validity.saveFailed",new Object[]{}));
        }
        return result;
   }
    
   /**
    * Reports the stored hours as they are, without applying the maximum cap.
    */
   public HashMap getAgentInstallKeyValidity () throws Exception {
        HashMap result = new HashMap();
        try {
            int maxHours=getAgentInstallKeyMaxValidityHours();
            int validHours = 0;
            Criteria typeCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_TYPE"), "AGENT_INSTALLKEY", 0);
            Criteria nameCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_NAME"), "AGENT_INSTALLKEY_VALIDITY_HOURS", 0);
            DataObject propDobj = PKILookupUtil.getPersistence().get("PKI_PropertyList", typeCrit.and(nameCrit));
            if(!propDobj.isEmpty()){
                Row row = propDobj.getFirstRow("PKI_PropertyList");
                String validHoursStr = row.getString("PROPERTY_VALUE");
                validHours = (validHoursStr != null && StringUtils.isNumeric(validHoursStr)) ? Integer.parseInt(validHoursStr) : 0;
            }
            result.put("validityHour", validHours);
            result.put("validityMaxHour", maxHours);
            result.put("isSuccess", true);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception setting agent install key validity",e);
            result.put("isSuccess", false);
            result.put("failMsg", I18N.getMsg("pki.agent.installkey.validity.retrieveFailed",new Object[]{}));
        }
        return result;
   }

   /**
    * @param row the install key row
    * @return true:if key is valid and false if it is not valid
    * @throws Exception
    */
   private boolean isSingleKeyValid(Row row) throws Exception {
      int maxHours=getAgentInstallKeyMaxValidityHours();
      Long installKeyId = (Long) row.get("AGENT_INSTALL_KEY_ID");
      Date keyCreatedAt = (Date) row.get("CREATED_TIME");
      int validityMin = getAgentInstallKeyValidityMin();
      // When a limit is set, only age decides validity and IS_REVOKED is not checked here. If no
      // maximum is stored, the cap makes validityMin 0, so validityTill equals CREATED_TIME and
      // the key counts as expired.
      if (validityMin > 0) {
         validityMin=validityMin>(maxHours*60)?(maxHours*60):validityMin;
         // Example: a key created at 10:00 with 120 minutes of validity is valid until 12:00.
         long validityTill = keyCreatedAt.getTime() + validityMin * 60 * 1000L;
         if (System.currentTimeMillis() < validityTill) {
            logger.log(Level.INFO,MessageFormat.format("WARNING::::SKIP TO REVOKE:: AgentInstallkey is valid for {0}min(s) validTill {1} with keyId: {2}", validityMin,new Date(validityTill),installKeyId));
            return true;
         } else {
            logger.log(Level.INFO,MessageFormat.format("WARNING::::AgentInstallkey Expired!! This is valid for {0}min(s) validTill {1} with keyId: {2}", validityMin,new Date(validityTill),installKeyId));
            return false;
         }
      }
      // With no time limit, a key stays valid until it is marked revoked.
      boolean isValid = !row.getBoolean("IS_REVOKED");
      logger.log(Level.FINEST,MessageFormat.format("WARNING::::AgentInstallkey  with keyId validity status: {0} :: {1}",installKeyId, isValid));
      return isValid;
   }

   /**
    * Deletes every non-revoked install key for all users. Rows already marked revoked are left in
    * place.
    */
   public void removeSingleInstallationKey()
    {
        try {
            PKILookupUtil.getPersistence().delete(new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "IS_REVOKED"), false, 0));
            logger.log(Level.INFO,"All valid SingleInstallkeys are deleted successfully");
        } catch (Exception e){
            logger.log(Level.INFO,"Exception in deleting SingleInstallKey",e);
        }

    }

    private void revokeInstallKey(Long installKeyId) throws Exception {
        try {
            Criteria cri = new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "AGENT_INSTALL_KEY_ID"), installKeyId, 0);
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentInstallKey", cri);
            if (!dobj.isEmpty()) {
               Row row = dobj.getRow("PKI_KMPAgentInstallKey");
               boolean isKeyValid = isSingleKeyValid(row);
               int validityMin = getAgentInstallKeyValidityMin();
               logger.log(Level.INFO,"Revoking::: KeyId:"+installKeyId+" keyalidityTime:"+validityMin+" and isKeyValid="+isKeyValid);
                // A key that is time-limited and still inside its window is not revoked. Only keys
                // with no limit, or keys that have expired, are marked revoked.
                if(validityMin==0||!isKeyValid) {
               row.set("IS_REVOKED", true);
               dobj.updateRow(row);
               PKILookupUtil.getUtiltyPersistence().update(dobj);
               logger.log(Level.FINEST,MessageFormat.format("InstallKey: {0} is revoked",PKISecurityUtil.getInstance().getMaskedContent(row.getString("AGENT_INSTALL_KEY"))));
            }
        } } catch (Exception e) { 
            logger.log(Level.INFO,"Exception in deleting installkey ofr KmpAgent:",e);
        }
    }
   
    public Long installAgent(String agentName, String ipAddress, String userName, String osType, String installKey,boolean isReInstall, String versionNo, String agentPath, int schInterval, String caName, PrintWriter out) {

        try {
            // The key must match the user, match the key value, and not be revoked. The time
            // window is then checked separately below.
            Criteria cri = (new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "USERNAME"), userName, 0)).and(new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "AGENT_INSTALL_KEY"), installKey, 0)).and(new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "IS_REVOKED"), false, 0));
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentInstallKey", cri);
            if (!dobj.isEmpty()) {
                Row installKeyRow = dobj.getFirstRow("PKI_KMPAgentInstallKey");
                Long installKeyId = installKeyRow.getLong("AGENT_INSTALL_KEY_ID");
                //checking singleinstallKey is valid or not
                if(isSingleKeyValid(installKeyRow)) {
                    // Returns whatever AddAgent returns. -1 from this method always means
                    // authentication or installation failed.
                    return AddAgent(agentName, ipAddress, userName, osType, installKeyId, isReInstall, versionNo, agentPath, schInterval, caName, out);
                }else{
                    AuditAPI.getInstance().addPKIAudit(userName,PKIOperations.AuditTypes.AGENT_AUTH_FAILED, "pki.agent.authentication.failed", agentName + "::"+ ipAddress);
                    logger.log(Level.INFO,"invalid user or installkey");
                    // Only this branch writes a reply to out. When no matching key exists, the
                    // caller gets -1 with no message.
                    out.println("invalid user or installkey");
                    return -1L;
                }
            } else {
                // Failed attempts are audited as agentName::ipAddress.
                AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_AUTH_FAILED, "pki.agent.authentication.failed", agentName + "::"+ ipAddress);
                logger.log(Level.INFO,"invalid user or installkey");
                return -1L;
            }
        } catch (Exception exception) {
            logger.log(Level.INFO,MessageFormat.format( "Cannot install agent from: {0} ," +
                    "ipAddress: {1},userName: {2} Exception is:", agentName,
                    PKISecurityUtil.getInstance().getMaskedContent(ipAddress), userName), exception);
            return -1L;
        }
    }
	
	

}
