package com.calvodex.pki.framework.util;

import com.calvodex.pki.ssl.PKISSLDeploymentParams;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The operations on Linux and Mac hosts (over SSH) that the certificate classes call without
 * depending on their implementation.
 */
public interface PKIClassImplInterface
{
    boolean pushChallengeFile(String challengeId, String agentId, String userName) throws Exception;

    HashMap deployCertificate_Linux(PKISSLDeploymentParams params, String[] certIds) throws Exception;

    HashMap deployClientCertificate_usingSSH(PKISSLDeploymentParams params, String[] certIds, String serverType) throws Exception;

    ArrayList getAll_FFProfiles(String serverType, String profilePath, boolean getOnlyProfileName);

    HashMap getFireFoxProfiles(PKISSLDeploymentParams params) throws Exception;
}
