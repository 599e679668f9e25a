/*
 * Processes the result of one agent SSL discovery job. run looks up the discovery by job id and
 * takes the output passed in, or else the saved .txt or zip under the server home. It parses every
 * PEM block into a chain and adds each one to the inventory under the resource name. For MS CA
 * discoveries the added certificates are then mapped to an agent template record. On success the
 * audit is set to SUCCESS and the job is marked complete; any exception is logged and, once the
 * discovery is known, its audit is set to FAILURE.
 */
package com.calvodex.pki.agent.ssl.discovery;

import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.AgentUtil;
import com.calvodex.pki.util.PKIClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stores what an agent found in an SSL discovery: every PEM certificate in its output (or in the
 * files of the zip it sent) goes into the certificate inventory; then the discovery and its job are
 * completed.
 */
public class AgentSSLDiscoveryTask implements Runnable
{
    private static Logger logger = Logger.getLogger(AgentSSLDiscoveryTask.class.getName());
    private final String jobId;
    private String output;
    /**
     * Only caIPAddr is read. The one-argument constructor leaves the map empty, so the agent name
     * becomes the resource name.
     */
    private HashMap otherParams = new HashMap();

    /** The output was saved under the server home's AgentDiscovery folder. */
    public AgentSSLDiscoveryTask(String jobId)
    {
        this.jobId = jobId;
    }

    public AgentSSLDiscoveryTask(String jobId, String output, HashMap otherParams)
    {
        this.jobId = jobId;
        this.output = output;
        this.otherParams = otherParams;
    }

    /**
     * jobId.txt wins when it exists. Otherwise every entry of FileDiscovery_<jobId>.zip is decoded
     * as UTF-8 and appended with a trailing newline, so PEM blocks from separate files stay apart.
     * A missing zip makes FileInputStream throw, which run treats as a failed discovery.
     */
    private String readSavedOutput() throws Exception
    {
        File dir = new File(KMPMgmtUtil.getServerHomeDirectory(), "AgentDiscovery");
        File text = new File(dir, jobId + ".txt");
        if (text.isFile()) {
            return new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
        }
        StringBuilder sb = new StringBuilder();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(dir, "FileDiscovery_" + jobId + ".zip")))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                zis.transferTo(bos);
                sb.append(bos.toString(StandardCharsets.UTF_8)).append('\n');
            }
        }
        return sb.toString();
    }

    @Override
    public void run()
    {
        AgentSSLDiscovery disc = null;
        try {
            disc = AgentSSLDiscoveryUtil.getInstance().getAgentSSLDiscovery(Long.valueOf(jobId));
            String text = output != null ? output : readSavedOutput();
            String operation = AgentUtil.getInstance().getJobOperation(jobId);
            String jobUser = AgentUtil.getInstance().getSingleAgentInformation(jobId, "USER_NAME");
            String agentName = AgentUtil.getInstance().getAgentName(disc.agentId);
            // Only the MSCASSLDiscovery operation files certificates as MSCA_SSL; every other
            // operation files them as Domain.
            String certType = "MSCASSLDiscovery".equals(operation) ? "MSCA_SSL" : "Domain";
            String resourceName = otherParams.get("caIPAddr") != null ? (String) otherParams.get("caIPAddr") : agentName;
            ArrayList sslIds = new ArrayList();
            for (Object pem : PKIClientUtil.getInstance().parseCertString(text)) {
                X509Certificate[] chain = PKIClientUtil.getInstance().getCertificate((String) pem);
                HashMap result = AddNewCertifiacte.getInstance().addCertificate(chain, -1, null, null, null, false, resourceName, certType, null, null, jobUser, null, null);
                // A result without res_id is skipped, so only added certificates take part in the
                // template mapping.
                if (result.get("res_id") != null) {
                    sslIds.add(result.get("res_id"));
                }
            }
            // The template mapping is made only for MS CA discoveries that added at least one
            // certificate; the template is recorded under the name NA for the CA resource.
            if ("MSCA_SSL".equals(certType) && !sslIds.isEmpty()) {
                Long templateId = AgentSSLDiscoveryUtil.getInstance().addMSCATemplateInfo(disc.agentId, resourceName, "NA", null, false, false, null, null);
                AgentSSLDiscoveryUtil.getInstance().addCertMapping(sslIds, "AGENT_TEMPLATE_ID", templateId, null, null);
            }
            // The status is set before the job is completed. If setJobComplete throws, the catch
            // below overwrites SUCCESS with FAILURE.
            disc.setStatus(AgentSSLDiscoveryUtil.agentDiscoveryStatus_SUCCESS);
            AgentUtil.getInstance().setJobComplete(jobId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Cannot process the discovery output of job " + jobId, e);
            // disc is null when the lookup itself failed, and then no audit is touched. A failure
            // to record FAILURE is only logged, so exceptions from this block do not leave run.
            try {
                if (disc != null) {
                    disc.setStatus(AgentSSLDiscoveryUtil.agentDiscoveryStatus_FAILURE);
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Cannot record the discovery failure", ex);
            }
        }
    }
}
