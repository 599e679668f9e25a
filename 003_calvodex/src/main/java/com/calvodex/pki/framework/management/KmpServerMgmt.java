/*
 * Serves the agent package as a download, computes SHA-384 digests of the files under
 * webapps/ROOT, copies certificate sharing onto renewed certificates, and records agent replies to
 * sync checks. A download writes this server's and the caller's settings through AgentUtil, reads
 * them back under a class-wide lock, and patches them into a temporary copy of the package, so the
 * installed package is only ever read. Digest lookups turn every error into an empty string
 * instead of an exception. Sync replies cancel a timer stored under the job id before the job is
 * marked complete.
 */
package com.calvodex.pki.framework.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.util.AgentUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.stream.Stream;
import javax.servlet.http.HttpServletResponse;

/**
 * Server management of the PKI module: the agent package, static files, and bookkeeping after
 * agent replies and renewals.
 */
public class KmpServerMgmt
{
    public static String getCatalinaBase()
    {
        // When Tomcat's property is unset this falls back to server.home, then to the current
        // directory.
        return System.getProperty("catalina.base", System.getProperty("server.home", "."));
    }

    /**
     * Sends the agent package (KMPAgent/KMPAgentPackage.zip under the Catalina base) with the
     * settings that bind it to this server and the calling user (KMPData.json, in its nested
     * KMPAgent.zip).
     */
    public static void downloadAgent(ApiRequestParams params) throws Exception
    {
        File dir = new File(getCatalinaBase(), "KMPAgent");
        File pkg = new File(dir, "KMPAgentPackage.zip");
        // A missing package ends the request with 404 before any settings are written.
        if (!pkg.isFile()) {
            params.response.sendError(HttpServletResponse.SC_NOT_FOUND, "The agent package is not installed");
            return;
        }
        String user = PKIApiAuthentication.getInstance().getLoginName();
        String conf;
        // The lock covers both createConfFile and the read of the one KMPData.json path, so two
        // downloads through this method cannot interleave between writing the file and reading it
        // back.
        synchronized (KmpServerMgmt.class) {
            if (!AgentUtil.getInstance().createConfFile(params.request.getServerName(), params.request.getServerPort(), user)) {
                // No temporary file exists yet, so returning here leaves nothing to clean up.
                params.response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Cannot write the agent settings");
                return;
            }
            conf = new String(Files.readAllBytes(new File(dir, "KMPData.json").toPath()), StandardCharsets.UTF_8);
        }
        // Each download patches its own temporary copy, so concurrent downloads never share a zip
        // and the installed package stays unchanged.
        File copy = File.createTempFile("KMPAgent", ".zip");
        try {
            Files.copy(pkg.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            AgentUtil.getInstance().modifyZip(copy.getPath(), "KMPData.json", conf, true);
            // The whole zip is held in memory so that Content-Length can be set before the body is
            // written.
            byte[] data = Files.readAllBytes(copy.toPath());
            params.response.setContentType("application/zip");
            params.response.setHeader("Content-Disposition", "attachment; filename=\"KMPAgent.zip\"");
            params.response.setContentLength(data.length);
            params.response.getOutputStream().write(data);
        } finally {
            // The copy is deleted even when patching or writing the response fails.
            Files.deleteIfExists(copy.toPath());
        }
    }

    private static Path webFile(String filePath)
    {
        // Resolves under server.home/webapps/ROOT, not the Catalina base that downloadAgent uses;
        // an empty filePath gives the ROOT directory itself.
        return new File(System.getProperty("server.home", "."), "webapps" + File.separator + "ROOT" + File.separator + filePath).toPath();
    }

    /** The path a static file is served under. */
    public static String getJsFilePath(String filePath)
    {
        return filePath;
    }

    /** The Base64 SHA-384 digest of a static file, as subresource integrity wants it. */
    public static String getJsCheckSumValue(String filePath)
    {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-384").digest(Files.readAllBytes(webFile(filePath))));
        } catch (Exception e) {
            // An empty digest stands for a missing or unreadable file; callers get no exception.
            return "";
        }
    }

    /** Every static file of the web application with its digest. */
    public static HashMap getFingerPrintedFilesMap() throws Exception
    {
        HashMap map = new HashMap();
        Path root = webFile("");
        // try-with-resources closes the walk, which holds directory handles open.
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(Files::isRegularFile).filter(p -> !p.toString().contains("WEB-INF")).forEach(p -> {
                // Relative keys always use '/', e.g. js\app.js on Windows becomes js/app.js, which
                // webFile resolves again in getJsCheckSumValue.
                String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
                map.put(rel, getJsCheckSumValue(rel));
            });
        }
        return map;
    }

    /** The users a certificate was shared with also get the certificate that renewed it. */
    public static void setRenewedCertIdToSharedUsers(HashMap existingVsRenewed, String userName) throws Exception
    {
        // All new sharing rows gather in one DataObject and are stored by a single add at the end.
        DataObject add = new WritableDataObject();
        for (Object o : existingVsRenewed.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // Keys are the old certificate ids and values the renewed ones: for {101→205}, users 7
            // and 9 sharing 101 get new rows (205, 7) and (205, 9); the rows for 101 stay.
            Iterator it = PKILookupUtil.getPersistence().get("PKI_SSLCertSharing", new Criteria(new Column("PKI_SSLCertSharing", "SSL_RESOURCEID"), e.getKey(), QueryConstants.EQUAL)).getRows("PKI_SSLCertSharing");
            while (it.hasNext()) {
                Row shared = new Row("PKI_SSLCertSharing");
                shared.set("SSL_RESOURCEID", e.getValue());
                shared.set("USER_ID", ((Row) it.next()).get("USER_ID"));
                add.addRow(shared);
            }
        }
        PKILookupUtil.getPersistence().add(add);
    }

    /**
     * Stores an agent's reply to a sync status check, stops the job's timeout and completes the
     * job.
     */
    public static void updateSyncStatus(Long jobId, Long agentId, String output) throws Exception
    {
        // The timeout timer is looked up under the job id as a string; cancelling it keeps the
        // timeout from firing after the reply arrived. Anything that is not a Timer is ignored.
        Object timer = PKIClientUtil.deleteGlobalValue("syncStatusAgentTimerMap", String.valueOf(jobId));
        if (timer instanceof Timer) {
            ((Timer) timer).cancel();
        }
        DataObject dobj = new WritableDataObject();
        Row row = new Row("PKI_SyncStatus");
        row.set("JOB_ID", jobId);
        row.set("AGENT_ID", agentId);
        row.set("STATUS_OUTPUT", output);
        row.set("UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
        dobj.addRow(row);
        PKILookupUtil.getPersistence().add(dobj);
        // The job is completed only after the status row was stored, so a failing add leaves the
        // job incomplete.
        AgentUtil.getInstance().setJobComplete(String.valueOf(jobId));
    }
}
