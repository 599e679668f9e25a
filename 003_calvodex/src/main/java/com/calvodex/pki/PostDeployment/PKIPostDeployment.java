package com.calvodex.pki.PostDeployment;

import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;

/**
 * What follows a successful certificate deployment.
 */
public class PKIPostDeployment
{
    /** Records that the deployment of the certificate (type, e.g. LINUX_POST_DEPLOYMENT) was completed. */
    public static void triggerPostDeployment(Long deploymentInfoId, String type, long sslId, boolean isAutoDeployment, String loginName, String commonName) throws Exception
    {
        AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.SSL_DEPLOYMENT, "pki.ssl.postdeployment.completed", commonName + "::" + type + (isAutoDeployment ? "::auto" : ""));
    }
}
