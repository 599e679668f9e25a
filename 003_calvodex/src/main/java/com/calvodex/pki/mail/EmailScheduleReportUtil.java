/*
 * Builds HTML report mails and sends them through ClientUtil.sendMail. For a scheduled discovery
 * run, the recipient is the creator of the schedule's path entry. The body lists the caller's
 * filters, then one table row per stakeholder record of the discovery linked to the schedule
 * audit, the link that ScheduleAudit.setPKISchedulediscoveryAuditDetails writes.
 * sendMailWithAttachment is a thin wrapper that chooses HTML or plain text.
 */
package com.calvodex.pki.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Mails the report of a scheduled run to the user who made the schedule.
 */
public class EmailScheduleReportUtil
{
    private static final EmailScheduleReportUtil inst = new EmailScheduleReportUtil();

    public static EmailScheduleReportUtil getInstance()
    {
        return inst;
    }

    private static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Mails the report of the scheduled discovery run: the filters given (type, path, server, files)
     * and the outcome of each file found. True when it was sent.
     */
    public boolean sendMailWithPdfAttachment(Long scheduleAuditId, Long scheduleId, String reportType, Object unused, HashMap<String, String> filters, boolean unused2, Object unused3) throws Exception
    {
        // Any lookup step can end in null (no path entry, unknown user, no email), and each of
        // these makes the method return false without sending.
        String owner = (String) PKILookupUtil.getPersistence().get("PKI_LinuxPathInfo", eq("PKI_LinuxPathInfo", "SCHEDULE_ID", scheduleId)).getFirstValue("PKI_LinuxPathInfo", "CREATED_BY");
        Long userId = owner == null ? null : PersistenceHandler.getUserId(owner);
        String email = userId == null ? null : PersistenceHandler.getEmail(userId);
        if (email == null) {
            return false;
        }
        // Every value placed in the HTML is HTML-encoded: the localized subject, the filter keys
        // and values, and the table cells.
        StringBuilder body = new StringBuilder("<html><body><h3>").append(IAMEncoder.encodeHTML(I18N.getMsg("pki.schedule.report.subject", reportType))).append("</h3><p>");
        for (Map.Entry<String, String> e : filters.entrySet()) {
            body.append(IAMEncoder.encodeHTML(e.getKey())).append(": ").append(IAMEncoder.encodeHTML(e.getValue())).append("<br>");
        }
        body.append("</p><table border=\"1\">");
        // This takes two hops: schedule audit id to discovery audit id, then the stakeholder rows
        // whose NAME, STATUS and MESSAGE fill the table.
        Object discoveryAuditId = PKILookupUtil.getPersistence().get("PKIScheduleDiscoveryAudit", eq("PKIScheduleDiscoveryAudit", "SCHEDULEAUDIT_ID", scheduleAuditId)).getFirstValue("PKIScheduleDiscoveryAudit", "DISCOVERYAUDITID");
        for (Iterator it = PKILookupUtil.getPersistence().get("PKI_DiscoveryStakeHolder", eq("PKI_DiscoveryStakeHolder", "DISCOVERYAUDITID", discoveryAuditId)).getRows("PKI_DiscoveryStakeHolder"); it.hasNext();) {
            Row row = (Row) it.next();
            // String.valueOf turns a null column into the text "null" in the cell.
            body.append("<tr><td>").append(IAMEncoder.encodeHTML(String.valueOf(row.get("NAME")))).append("</td><td>").append(IAMEncoder.encodeHTML(String.valueOf(row.get("STATUS"))))
                    .append("</td><td>").append(IAMEncoder.encodeHTML(String.valueOf(row.get("MESSAGE")))).append("</td></tr>");
        }
        body.append("</table></body></html>");
        // The mail is sent as HTML with a null attachment list, and the result of sendMail is
        // returned as is.
        return ClientUtil.sendMail(new String[]{email}, I18N.getMsg("pki.schedule.report.subject", reportType), body.toString(), null, "text/html; charset=UTF-8");
    }

    /** Mails the message to the address (mimeType "HTML" for an HTML message); true when it was sent. */
    public boolean sendMailWithAttachment(String toAddress, String message, String subject, java.util.ArrayList attachments, Object unused, Object unused2, String mimeType) throws Exception
    {
        // Only the exact string "HTML" selects text/html; any other value, including "html" or
        // null, sends plain text.
        return ClientUtil.sendMail(new String[]{toAddress}, subject, message, attachments, "HTML".equals(mimeType) ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
    }
}
