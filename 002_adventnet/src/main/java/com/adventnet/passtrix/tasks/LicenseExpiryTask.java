/*
 * Decides once per run whether today is a license or AMS expiry notification day and, if so, sends
 * HTML alert mails on a shared background scheduler. executeTask reads the evaluation expiry date,
 * the remaining evaluation days and user type from Wield, and the remaining AMS days from
 * PMPLicenseUtil, then tests them against fixed day values. When the test passes it queues a
 * one-shot job that mails users holding the License feature role and a configured address list,
 * choosing templates by user type and day count. The same job writes an audit entry when AMS days
 * reach zero and calls the recorded-play deletion. The private boolean helpers each answer one
 * configuration question from a single table query or from two-factor settings.
 */
package com.adventnet.passtrix.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPReportUtils;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.TwoFactorAuthUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.RecordingAutoLogonUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.AutoLogonHelperUtil;
import com.adventnet.passtrix.utils.PMPLicenseUtil;
import com.adventnet.passtrix.utils.ShareNotificationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.tools.prevalent.Wield;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseExpiryTask implements Task {

    /**
     * Per-instance logger; the anonymous Runnable below logs through this same field, so its
     * messages carry this class's logger name.
     */
    private Logger log = Logger.getLogger(LicenseExpiryTask.class.getName());
    /**
     * Static pool of ten threads shared by every instance of the task; each qualifying run adds
     * one delayed job, and executeTask never waits for it, so mail sending and its failures happen
     * off the task engine's thread.
     */
    static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(10);
    /**
     * Entry point called by the task engine; it does nothing unless the context carries a non-null
     * instance id. The gate combines an evaluation clause and an AMS clause, and when it holds,
     * the mailing work is queued one second later. For example, type "T" with 3 days passes, type
     * "R" with 20 days passes (20 % 5 == 0), type "T" with 12 days fails, and AMS days of 7, 0 or
     * -4 pass whatever the other values are.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            Long instanceId = taskContext.getID();
            if(instanceId != null) {
                log.info("Going to execute License Expiry task...");
                Wield wield = Wield.getInstance();
                // Despite the variable name this is the evaluation expiry date string; the value
                // "never" is what the rest of the code treats as a non-expiring license.
                final String isPerpetual = wield.getEvaluationExpiryDate();
                final long idays = wield.getEvaluationDays(); 
                final String iType = wield.getUserType();
                // Remaining AMS days; this can be zero or negative once AMS has lapsed, and the <=
                // 7 tests below include those values.
                final long amsExpiryDays = PMPLicenseUtil.getAMSExpiryRemainingDays();
                // The evaluation clause needs a non-"never" expiry date, so a "never" license can
                // only pass through the AMS clause (30, 15 or at most 7 days). This also means the
                // AMS mail blocks inside the job only ever see those AMS values.
                if (((isPerpetual != null && !"never".equals(isPerpetual) && iType != null && (("R".equals(iType) || "T".equals(iType)) && (("T".equals(iType) && idays == 3) || idays % 5 == 0))) || amsExpiryDays == 30 || amsExpiryDays == 15 || amsExpiryDays <= 7)) {
                    final String isPerpetualLic = isPerpetual;
                    // The Runnable captures only final locals (idays, iType, amsExpiryDays,
                    // isPerpetualLic), so it works from the values read at scheduling time, not
                    // from values re-read one second later.
                    SCHEDULER.schedule(new Runnable() {
                        @Override
                        public void run() {
                            log.log(Level.INFO, "Going to send license mail alerts....");
                            try{
                                // The job runs on a pool thread that has none of the caller's
                                // per-thread context, so when MSP is enabled the client,
                                // organization and MSP admin thread-local values are set here
                                // before any setting, user or mail lookup runs.
                                if (MSPUtil.isMSPEnabled) {
                                    PMPThreadLocal.setIsClientCall(String.valueOf("true"));
                                    PMPThreadLocal.setSkipOrganizationFilter(String.valueOf("false"));
                                    PMPThreadLocal.setOrganization(MSPConstants.MSPORGID.toString());
                                    PMPThreadLocal.setIsMSPUser(String.valueOf("true"));
                                    PMPThreadLocal.setIsMSPAdmin(String.valueOf("true"));
                                }
                                // Only the mailing is gated by this setting; the zero-day audit
                                // and the recorded-play deletion after the block still run when
                                // notification is off.
                                boolean isLicenseExpiryNotify = PMPUtils.isSettingEnabled("LICENSEEXPIRYNOTIFY");
                                if(isLicenseExpiryNotify) {
                                    // The two recipient groups are checked independently, so a run
                                    // can mail license-role users, the configured list, both or
                                    // neither.
                                    boolean isAdminNotified = PMPReportUtils.isNotifiedonLicenseExp("ADMIN");
                                    boolean isEmailIdsNotified = PMPReportUtils.isNotifiedonLicenseExp("EMAILIDS");
                                    String serverurl = ShareNotificationUtil.getPMPURL();
                                    // Shared across all recipients in both loops; each branch that
                                    // uses it reassigns it before appending, so text from a
                                    // previous recipient never leaks into the next mail.
                                    String mailMessage = "";
                                    if(isAdminNotified) {
                                        // Users whose role includes the License feature role,
                                        // turned into a name-to-address map; the keys are user
                                        // names and feed getUserAuditName for the greeting.
                                        Map<Long, String[]> usersWithLicensePermision = PMPUserUtil.getUsersContainingFeatureRole(Roles.FeatureRole.get("License").roleName);
                                        HashMap<String, String> userEmailMap = PMPUserUtil.getUserEmailMapFromUserIdUserName(usersWithLicensePermision);
                                        if(!userEmailMap.isEmpty()) {
                                            Object[] userNames = userEmailMap.keySet().toArray();
                                            if(userNames != null) {
                                                int size = userNames.length;
                                                for (int i = 0; i < size; i++) {
                                                    String name = (String)userNames[i];
                                                    String mail = userEmailMap.get(name);
                                                    String fname = PMPUtils.getUserAuditName(name);
                                                    // A null or pattern-failing address, checked
                                                    // case-insensitively, is skipped without logging,
                                                    // and that user gets no mail of any kind.
                                                    if(mail != null && ClientUtil.validateInput("(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$",mail)) {
                                                        // One-element recipient array so each user receives
                                                        // a separate mail carrying their own name.
                                                        final String[] toAddress = new String[1]; 
                                                        toAddress[0] = mail;
                                                        // For type "T" up to three mails can go to one user
                                                        // in a run. At 15 days with no admin login in the
                                                        // last week the first expiry message is sent, and
                                                        // the 3rd evaluation mail from
                                                        // sendContextSentitiveEvalEmails follows; at 3 days
                                                        // only the second expiry message goes.
                                                        if("T".equals(iType)) {
                                                            if(idays == 15 && !AutoLogonHelperUtil.isAnyAdminLoggedInLastWeek()) {
                                                                ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.License_expiry_alert_from_PasswordManager"), I18NUserUtil.getMsg("java.LicenseExpiryTask.Eval_License_Expiry_Message1", fname, serverurl), null, "text/html;charset=UTF-8"); 
                                                            }
                                                            if(idays == 3) {
                                                                ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.License_expiry_alert_from_PasswordManager"), I18NUserUtil.getMsg("java.LicenseExpiryTask.Eval_License_Expiry_Message2", fname, serverurl), null, "text/html;charset=UTF-8");
                                                            }
                                                            sendContextSentitiveEvalEmails(new Long(idays), toAddress, fname, serverurl);
                                                        }
                                                        else if(idays == 15 || idays == 30) {
                                                            // The body is built as HTML: a greeting filled with
                                                            // the user's name and day count, then license type,
                                                            // registered name, admin count and multi-language
                                                            // flag, each preceded by two line breaks.
                                                            mailMessage = I18NUserUtil.getMsg("java.LicenseExpiryTask.HibrbrYour_Password_Manager_Pro_license", fname,idays);
                                                            mailMessage += "<br><br>"+I18NUserUtil.getMsg("jsp.admin.License.License_Type")+ " : "+PMPLicenseUtil.getLicenseTypeDisplayName();
                                                            mailMessage += "<br><br>"+I18NUserUtil.getMsg("jsp.admin.License.Registered_To")+ " : "+Wield.getInstance().getUserName();
                                                            mailMessage += "<br><br>"+I18NUserUtil.getMsg("jsp.admin.License.Number_of_Administrators")+ " : "+PMPLicenseUtil.getLicenseAdminCount();
                                                            mailMessage += "<br><br>"+I18NUserUtil.getMsg("jsp.admin.License.Multi_Language")+ " : "+PMPLicenseUtil.isMultiLanguage();
                                                            ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.License_expiry_alert_from_PasswordManager"), mailMessage, null, "text/html;charset=UTF-8");
                                                        }
                                                        // AMS renewal mail for license-role users, only for
                                                        // a "never" expiry license at 30, 15 or at most 7
                                                        // AMS days.
                                                        if(("never".equals(isPerpetualLic)) && (amsExpiryDays <= 7 || amsExpiryDays == 15 || amsExpiryDays == 30)) {
                                                            // Zero or negative days switch to the
                                                            // already-expired wording. For example -3 uses the
                                                            // expired first part, while 7 uses the countdown
                                                            // part filled with 7; both then get parts two and
                                                            // three appended.
                                                            if(amsExpiryDays<=0){
                                                                mailMessage = I18NUserUtil.getMsg("java.LicenseExpiryTask.AMS_Expiry_Mail_Message_Expired_Part1", fname);
                                                            }else{
                                                                mailMessage = I18NUserUtil.getMsg("java.LicenseExpiryTask.AMS_Expiry_Mail_Message_Part1",fname ,amsExpiryDays);
                                                            }
                                                            mailMessage += I18NUserUtil.getMsg("java.LicenseExpiryTask.AMS_Expiry_Mail_Message_Part2")
                                                                    + I18NUserUtil.getMsg("java.LicenseExpiryTask.AMS_Expiry_Mail_Message_Part3");
                                                            ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.AMS_Expiry_Mail_Subject"), mailMessage, null, "text/html;charset=UTF-8");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if(isEmailIdsNotified) {
                                        // The configured value is split on commas only, and each
                                        // piece is validated with the same pattern as the
                                        // role-user addresses before any mail is sent to it.
                                        String notifyEmailId = PMPReportUtils.getLicenseNotifiedMailIds();
                                        String[] val = notifyEmailId.split(",");
                                        int valLength = val.length;
                                        for (int k = 0; k < valLength; k++) {
                                            String mail = val[k];
                                            if(mail != null && ClientUtil.validateInput("(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", mail)) {
                                                // Fresh single-address array per list entry,
                                                // mirroring the role-user loop.
                                                final String[] toAddress = new String[1];
                                                toAddress[0] = mail;
                                                // The same type "T" schedule as the role-user path,
                                                // but with an empty string in place of a user name,
                                                // because list addresses are not tied to accounts.
                                                if("T".equals(iType)) {
                                                    if(idays == 15 && !AutoLogonHelperUtil.isAnyAdminLoggedInLastWeek()) {
                                                        ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.License_expiry_alert_from_PasswordManager"), I18NUserUtil.getMsg("java.LicenseExpiryTask.Eval_License_Expiry_Message1", "", serverurl), null, "text/html;charset=UTF-8");
                                                    }
                                                    if(idays == 3) {
                                                        ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.License_expiry_alert_from_PasswordManager"), I18NUserUtil.getMsg("java.LicenseExpiryTask.Eval_License_Expiry_Message2", "", serverurl), null, "text/html;charset=UTF-8");
                                                    }
                                                    sendContextSentitiveEvalEmails(new Long(idays), toAddress, "", serverurl);
                                                }
                                                else if(idays == 15 || idays == 30) {
                                                    // Same HTML detail body as the role-user branch,
                                                    // with the name placeholder filled by an empty
                                                    // string.
                                                    mailMessage = I18NUserUtil.getMsg("java.LicenseExpiryTask.HibrbrYour_Password_Manager_Pro_license","",idays);
                                                    mailMessage += "<br><br>"+I18NUserUtil.getMsg("jsp.admin.License.License_Type")+ " : "+PMPLicenseUtil.getLicenseTypeDisplayName();
                                                    mailMessage += "<br><br>"+I18NUserUtil.getMsg("jsp.admin.License.Registered_To")+ " : "+Wield.getInstance().getUserName();
                                                    mailMessage += "<br><br>"+I18NUserUtil.getMsg("jsp.admin.License.Number_of_Administrators")+ " : "+PMPLicenseUtil.getLicenseAdminCount();
                                                    mailMessage += "<br><br>"+I18NUserUtil.getMsg("jsp.admin.License.Multi_Language")+ " : "+PMPLicenseUtil.isMultiLanguage();
                                                    ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.License_expiry_alert_from_PasswordManager"), mailMessage, null, "text/html;charset=UTF-8");
                                                }
                                                // This test is written as at most 30 days, but the
                                                // gate at the top only lets a "never" license
                                                // through at 30, 15 or at most 7. In practice it
                                                // fires on the same days as the role-user AMS mail.
                                                if(("never".equals(isPerpetualLic)) && amsExpiryDays <= 30) {
                                                    if(amsExpiryDays<=0){
                                                        mailMessage = I18NUserUtil.getMsg("java.LicenseExpiryTask.AMS_Expiry_Mail_Message_Expired_Part1","");
                                                    }else{
                                                        mailMessage = I18NUserUtil.getMsg("java.LicenseExpiryTask.AMS_Expiry_Mail_Message_Part1","",amsExpiryDays);
                                                    }
                                                    mailMessage += I18NUserUtil.getMsg("java.LicenseExpiryTask.AMS_Expiry_Mail_Message_Part2")
                                                            + I18NUserUtil.getMsg("java.LicenseExpiryTask.AMS_Expiry_Mail_Message_Part3");
                                                    ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.AMS_Expiry_Mail_Subject"), mailMessage, null, "text/html;charset=UTF-8");
                                                }
                                            }
                                        }
                                    }
                                }
                                // Written only on a run where AMS days are exactly zero, so a
                                // lapsed AMS period produces one audit entry that day and none on
                                // later negative-day runs.
                                if("never".equals(isPerpetualLic) && amsExpiryDays == 0) {
                                    PersistenceHandler.userAudit( I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUserUtil.getMsg("java.PMPPDFTheme.System"),I18NUserUtil.getMsg("java.AddAccountAction.NA"),AuditConstants.amsLicenseExpired,I18NUserUtil.getMsg("java.AuditConstants.Ams_License_Expired_Reason"));
                                }
                                // Called on every executed job, whether or not any mail was sent,
                                // so it runs only on days the gate at the top passes.
                                RecordingAutoLogonUtil.deleteRecordedPlayOnSchedule();
                            } catch (Exception ex) {
                                // Any failure in lookup, validation or sending ends the rest of
                                // the job, including the audit and the deletion, and is logged
                                // with its stack trace.
                                log.log(Level.SEVERE, ex.getMessage(), ex);
                            }
                        }
                    }, 1, TimeUnit.SECONDS);
                    
                }
            }
        } catch(Exception ex) {
            // Failures while reading license values or scheduling go to standard error, not to the
            // logger used elsewhere.
            ex.printStackTrace();
        } finally {
            // Clears the client thread settings on the task engine's calling thread; the values
            // set inside the queued job belong to the pool thread.
            if(MSPUtil.isMSPEnabled) {
                PMPThreadLocal.clearClientThreadSettings();
            }
        }
        
    }

    /**
     * Only logs; it does not cancel a job already queued on SCHEDULER, so a pending mail run still
     * executes after stop.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
        log.log(Level.INFO, "Expiry");
    }

    /**
     * Sends one numbered evaluation mail for 25, 20, 15, 10 or 5 remaining days, each with its own
     * subject and message template filled with the name and server URL. Any other count, such as 3
     * or 30, only logs the day count and sends nothing. The Long is unboxed immediately; callers
     * always pass a newly boxed idays, so it is never null there.
     */
    private void sendContextSentitiveEvalEmails(Long days, String[] toAddress, String fname, String serverurl) throws Exception {
        long pDays = (long) days;
        log.log(Level.INFO, "No of eval days pending : {0}",  pDays);
        if(pDays == 25) {
            log.log(Level.INFO, "Going to send 1st evaluation email");
            ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.EvalMail1.Subject"), I18NUserUtil.getMsg("java.LicenseExpiryTask.EvalMail1.Message1", fname, serverurl), null, "text/html;charset=UTF-8");
        }
        else if(pDays == 20) {
            log.log(Level.INFO, "Going to send 2nd evaluation email");
            ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.EvalMail2.Subject"), I18NUserUtil.getMsg("java.LicenseExpiryTask.EvalMail2.Message2", fname, serverurl), null, "text/html;charset=UTF-8");
        }
        else if(pDays == 15) {
            log.log(Level.INFO, "Going to send 3rd evaluation email");
            ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.EvalMail3.Subject"), I18NUserUtil.getMsg("java.LicenseExpiryTask.EvalMail3.Message3", fname, serverurl), null, "text/html;charset=UTF-8");
        }
        else if(pDays == 10) {
            log.log(Level.INFO, "Going to send 4th evaluation email");
            ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.EvalMail4.Subject"), I18NUserUtil.getMsg("java.LicenseExpiryTask.EvalMail4.Message4", fname, serverurl), null, "text/html;charset=UTF-8");
        }
        else if(pDays == 5) {
            log.log(Level.INFO, "Going to send 5th evaluation email");
            ClientUtil.sendMail(toAddress, I18NUserUtil.getMsg("java.LicenseExpiryTask.EvalMail5.Subject"), I18NUserUtil.getMsg("java.LicenseExpiryTask.EvalMail5.Message5", fname, serverurl), null, "text/html;charset=UTF-8");
        }
    }

    /**
     * Loads all rows of the AD sync table with no criteria and returns true when the resulting
     * DataObject contains that table.
     */
    private boolean isADSyncConfigured() throws Exception {
        boolean isADSyncConfigured = false;
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_ADSyncDetails", (Criteria)null);
        if(dataObj.containsTable("Ptrx_ADSyncDetails")) {
            isADSyncConfigured = true;
        }
        return isADSyncConfigured;
    }

    /**
     * Same table-presence test as above, applied to the user group table.
     */
    private boolean isUserGroupCreated() throws Exception {
        boolean isUserGroupCreated = false;
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_UserGroup", (Criteria)null);
        if(dataObj.containsTable("Ptrx_UserGroup")) {
            isUserGroupCreated = true;
        }
        return isUserGroupCreated;
    }
    
    
    /**
     * Same table-presence test, applied to the high-availability table.
     */
    private boolean isHighAvailabilityConfigured() throws Exception {
        boolean isHAConfigured = false;
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_HighAvailability", (Criteria)null);
        if(dataObj.containsTable("Ptrx_HighAvailability")) {
            isHAConfigured = true;
        }
        return isHAConfigured;
    }
    
    /**
     * Same table-presence test, applied to the account resource group table.
     */
    private boolean isServiceAccountConfigured() throws Exception {
        boolean isServiceAccountConfigured = false;
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_AccountResGroup", (Criteria)null);
        if(dataObj.containsTable("Ptrx_AccountResGroup")) {
            isServiceAccountConfigured = true;
        }
        return isServiceAccountConfigured;
    }
    
    /**
     * Unlike the sibling checks, this one filters the rows first: only rows whose ISSUPERADMIN
     * column equals true are fetched, so the table counts as present only when such a row exists.
     */
    private boolean isSuperAdminEnabled() throws Exception {
        boolean isSuperAdminEnabled = false;
        Criteria crit = new Criteria(new Column("Ptrx_SuperAdmin", "ISSUPERADMIN"), true, QueryConstants.EQUAL);
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_SuperAdmin", crit);
        if(dataObj.containsTable("Ptrx_SuperAdmin")) {
            isSuperAdminEnabled = true;
        }
        return isSuperAdminEnabled;
    }

    /**
     * Same table-presence test, applied to the account-to-user sharing table.
     */
    private boolean isAccountUserSharingConfigured() throws Exception {
        boolean isAUShareConfigured = false;
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_AccountUser", (Criteria)null);
        if(dataObj.containsTable("Ptrx_AccountUser")) {
            isAUShareConfigured = true;
        }
        return isAUShareConfigured;
    }

    /**
     * Same table-presence test, applied to the account-to-user-group sharing table.
     */
    private boolean isAccountUserGroupSharingConfigured() throws Exception {
        boolean isAUGroupShareConfigured = false;
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_AccountUserGroup", (Criteria)null);
        if(dataObj.containsTable("Ptrx_AccountUserGroup")) {
            isAUGroupShareConfigured = true;
        }
        return isAUGroupShareConfigured;
    }

    /**
     * Same table-presence test, applied to the resource-to-user sharing table.
     */
    private boolean isResourceUserSharingConfigured() throws Exception {
        boolean isResourceUserConfigured = false;
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_ResourceUser", (Criteria)null);
        if(dataObj.containsTable("Ptrx_ResourceUser")) {
            isResourceUserConfigured = true;
        }
        return isResourceUserConfigured;
    }

    /**
     * Same table-presence test, applied to the resource-to-user-group sharing table.
     */
    private boolean isResourceUserGroupSharingConfigured() throws Exception {
        boolean isResourceUserGroupConfigured = false;
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_ResUserGroup", (Criteria)null);
        if(dataObj.containsTable("Ptrx_ResUserGroup")) {
            isResourceUserGroupConfigured = true;
        }
        return isResourceUserGroupConfigured;
    }

    /**
     * Same table-presence test, applied to the resource-group-to-user sharing table.
     */
    private boolean isResGroupUserSharingConfigured() throws Exception {
        boolean isResGroupUserConfigured = false;
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_ResGrpUser", (Criteria)null);
        if(dataObj.containsTable("Ptrx_ResGrpUser")) {
            isResGroupUserConfigured = true;
        }
        return isResGroupUserConfigured;
    }

    /**
     * Same table-presence test, applied to the resource-group-to-user-group sharing table.
     */
    private boolean isResGroupUserGroupSharingConfigured() throws Exception {
        boolean isResGrpUserGroupConfigured = false;
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_ResGrpUserGroup", (Criteria)null);
        if(dataObj.containsTable("Ptrx_ResGrpUserGroup")) {
            isResGrpUserGroupConfigured = true;
        }
        return isResGrpUserGroupConfigured;
    }
    
    /**
     * Queries eleven two-factor method keys and returns true if any one is enabled. All eleven
     * lookups run before the results are combined, so every call is made even when the first
     * already returns true, and an exception from any of them propagates to the caller.
     */
    private boolean isTwoFactorAuthConfigured() throws Exception {
        boolean isEmailAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("EMAILPASSWORD_AUTH");
        boolean isRSAAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("RSA_AUTH");
        boolean isPhoneAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("PHONE_AUTH");
        boolean isGoogleAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("GOOGLE_AUTH");
        boolean isVascoAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("VASCO_AUTH");
        boolean isDuoAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("DUO_AUTH");
        boolean isYubiKeyAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("YUBIKEY_AUTH");
        boolean isMicrosoftAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("MICROSOFT_AUTH");
        boolean isOneAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("ONE_AUTH");
        boolean isOracleAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("ORACLE_AUTH");
        boolean isOktaVerifyAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("OKTAVERIFY_AUTH");
        boolean isTFAEnabled = false;
        if(isEmailAuthChecked || isRSAAuthChecked || isPhoneAuthChecked || isGoogleAuthChecked || isVascoAuthChecked || isDuoAuthChecked || isYubiKeyAuthChecked || isMicrosoftAuthChecked || isOneAuthChecked || isOracleAuthChecked || isOktaVerifyAuthChecked) {
            isTFAEnabled = true;
        }
        return isTFAEnabled;
    }
    
    /**
     * Same table-presence test, applied to the access control table.
     */
    private boolean isAccessControlConfigured() throws Exception {
        boolean isACLConfigured = false;
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_AccessControl", (Criteria)null);
        if(dataObj.containsTable("Ptrx_AccessControl")) {
            isACLConfigured = true;
        }
        return isACLConfigured;
    }
    
    /**
     * Same table-presence test, applied to the ActiveDirectoryInfo table.
     */
    private boolean isActiveDirectoryConfigured() throws Exception {
        boolean isADConfigured = false;
        DataObject dataObj = PersistenceHandler.getObjects("ActiveDirectoryInfo", (Criteria)null);
        if(dataObj.containsTable("ActiveDirectoryInfo")) {
            isADConfigured = true;
        }
        return isADConfigured;
    }
}
