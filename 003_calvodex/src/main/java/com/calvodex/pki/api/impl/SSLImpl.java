/*
 * Serves the certificate and Linux REST calls that arrive as POSTs. processRequest picks the job
 * by the API name, reads the job's inputs from the servlet request's parameters, calls the
 * matching utility and passes the resulting map to JsonResponse. The browser and Linux deployment
 * jobs share getDeploymentParams, which turns the request into one PKISSLDeploymentParams. Two
 * login names are in play: the authenticated API user, recorded as the actor, and the request's
 * loginName parameter, which names the account on the remote server.
 */
package com.calvodex.pki.api.impl;

import com.adventnet.passtrix.security.AuthorizationUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.discovery.ssl.PKISSLDiscoveryUtil;
import com.calvodex.pki.framework.util.PKIClassUtil;
import com.calvodex.pki.ssl.PKIDeployClientCert;
import com.calvodex.pki.ssl.PKIMSCARevokeUtil;
import com.calvodex.pki.ssl.PKISSLDeploymentParams;
import com.calvodex.pki.util.AgentUtil;
import com.calvodex.pkiop.ssh.PKILinuxUtil;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * The certificate jobs of the PKI REST API, as form parameters of a POST: MS CA revocation and
 * deletion, the agents' install key, client certificates deployed into browsers, and the Linux
 * operations (certificate files, challenge files and the Linux agents they go to, deployment to a
 * path, Firefox profiles, certificate discovery under a path and the kept path of a scheduled one,
 * landing servers). A job that reads its own parameters gets the request; the others get the
 * parameters of their arguments' names, the deployment ones those of PKISSLDeploymentParams'
 * fields. The answer is the job's result as JSON.
 */
public class SSLImpl implements RESTApiModule {
    /**
     * The single shared instance, made on the first getInstance call and returned by every later
     * one.
     */
    private static SSLImpl inst = null;

    public static SSLImpl getInstance() {
        if (inst == null) {
            inst = new SSLImpl();
        }
        return inst;
    }

    /**
     * API names are matched ignoring case, so "pushchallengefile" selects the same job as
     * "pushChallengeFile". A name that matches no branch leaves the map empty, and the empty map
     * is still sent. Numeric parameters go through Integer.parseInt, so a missing or non-numeric
     * one throws NumberFormatException out of this method before anything is sent.
     */
    public void processRequest(ApiRequestParams params) throws Exception {
        HttpServletRequest request = params.request;
        // The authenticated API user is passed to the jobs as the acting user. It is distinct from
        // the request's own loginName parameter, which names the remote account.
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        // Cast to PKILinuxUtil so the Linux-only calls below can be made on it.
        PKILinuxUtil linux = (PKILinuxUtil) PKIClassUtil.getLinuxUtilClass();
        HashMap map = new HashMap();
        if ("revokeMSCACertificate".equalsIgnoreCase(params.apiName)) {
            // These first three jobs receive the whole ApiRequestParams rather than single
            // parameters.
            map = PKIMSCARevokeUtil.getInstance().revokeMSCACertificate(params, null);
        } else if ("deleteCertFromMSCA".equalsIgnoreCase(params.apiName)) {
            map = PKIMSCARevokeUtil.getInstance().deleteCertFromMSCA(params);
        } else if ("createAndAddAgentInstallKey".equalsIgnoreCase(params.apiName)) {
            map = AgentUtil.getInstance().createAndAddAgentInstallKey(params);
        } else if ("deployClientCertificate".equalsIgnoreCase(params.apiName)) {
            // sslids may repeat, so all its values are read as an array and handed over with the
            // one set of deployment parameters.
            map = PKIDeployClientCert.getInstance().deployClientCertificate(getDeploymentParams(request, loginName), AuthorizationUtil.getParameterValues(request, "sslids"));
        } else if ("deployCertificate_Linux".equalsIgnoreCase(params.apiName)) {
            map = PKIClassUtil.getLinuxUtilClass().deployCertificate_Linux(getDeploymentParams(request, loginName), AuthorizationUtil.getParameterValues(request, "sslids"));
        } else if ("getFireFoxProfiles".equalsIgnoreCase(params.apiName)) {
            // Takes the deployment parameters alone; no certificate ids are read for this call.
            map = PKIClassUtil.getLinuxUtilClass().getFireFoxProfiles(getDeploymentParams(request, loginName));
        } else if ("pushCertificateFile".equalsIgnoreCase(params.apiName)) {
            // The push is audited and reported (PKI_Audit, PKI_CertDeploymentReport) when done; it
            // answers nothing.
            linux.pushCertificateFile(request.getParameter("sslId"), request.getParameter("domain"), request.getParameter("serverName"), request.getParameter("loginName"), request.getParameter("password"),
                    Integer.parseInt(request.getParameter("port")), loginName, request.getParameter("certSerial"), request.getParameter("certPath"), request.getParameter("certFileName"),
                    request.getParameter("keyFileName"), request.getParameter("storeFileName"), request.getParameter("fullChainFileName"));
        } else if ("pushChallengeFile".equalsIgnoreCase(params.apiName)) {
            // pushChallengeFile answers a boolean, which becomes the Status value the other jobs
            // put in their maps: true gives "Success", false gives "Failure".
            boolean pushed = linux.pushChallengeFile(request.getParameter("domain"), request.getParameter("filename"), request.getParameter("content"), request.getParameter("validationFolder"), request.getParameter("agentId"), loginName);
            map.put("Status", pushed ? "Success" : "Failure");
        } else if ("discoverCertificatesListFromLinuxBasedDevices".equalsIgnoreCase(params.apiName)) {
            // The two false flags are fixed for this API, so callers cannot set them. isPassword
            // follows Boolean.parseBoolean: only "true" in any case gives true, and a missing
            // value gives false.
            map = linux.discoverCertificatesListFromLinuxBasedDevices(request.getParameter("machineName"), request.getParameter("userName"), request.getParameter("pwd"), request.getParameter("path"),
                    Integer.parseInt(request.getParameter("port")), Boolean.parseBoolean(request.getParameter("isPassword")), request.getParameter("keyContent"), request.getParameter("key_passphrase"),
                    Integer.parseInt(request.getParameter("devType")), Integer.parseInt(request.getParameter("lbType")), false, false, loginName);
        } else if ("discoverCertificatesFromLinuxBasedDevices".equalsIgnoreCase(params.apiName)) {
            // selectedFiles is passed as the raw parameter string without splitting, and the API
            // user is passed in two argument positions.
            map = linux.discoverCertificatesFromLinuxBasedDevices(request.getParameter("machineName"), request.getParameter("userName"), request.getParameter("pwd"), request.getParameter("path"),
                    Integer.parseInt(request.getParameter("port")), Boolean.parseBoolean(request.getParameter("isPassword")), request.getParameter("keyFileName"), request.getParameter("keyContent"),
                    request.getParameter("key_passphrase"), request.getParameter("selectedFiles"), Integer.parseInt(request.getParameter("devType")), Integer.parseInt(request.getParameter("lbType")),
                    null, loginName, false, false, null, loginName);
        } else if ("addLinuxServerPathInfo".equalsIgnoreCase(params.apiName)) {
            // The new path record's id is answered under pathInfoId. scheduleId goes through
            // Long.valueOf, so it must be present and numeric.
            map.put("pathInfoId", PKISSLDiscoveryUtil.getInstance().addLinuxServerPathInfo(Integer.parseInt(request.getParameter("osType")), request.getParameter("serverName"), request.getParameter("userName"),
                    Integer.parseInt(request.getParameter("port")), Boolean.parseBoolean(request.getParameter("isKey")), request.getParameter("password"), request.getParameter("keyFileName"),
                    request.getParameter("keyContent"), request.getParameter("keyPassphrase"), request.getParameter("path"), Long.valueOf(request.getParameter("scheduleId")), Integer.parseInt(request.getParameter("lbType"))));
        } else if ("getLSSSHConnectCheck".equalsIgnoreCase(params.apiName)) {
            // The landing server name is used twice: once to open the SSH client and again in the
            // connection check.
            String landingServer = request.getParameter("landingServer");
            // A client is opened to the landing server first. Only when that reports Status
            // "Success" is the check run on the resulting map; otherwise the open result itself is
            // answered.
            map = linux.getLSSshClient(landingServer, null, "", false, false, null);
            if ("Success".equals(map.get("Status"))) {
                map = linux.getLSSSHConnectCheck(map, Integer.parseInt(request.getParameter("timeout")), request.getParameter("hostName"),
                        Integer.parseInt(request.getParameter("port")), request.getParameter("ipAddress"), landingServer, loginName);
            }
        } else if ("AddLinuxAgent".equalsIgnoreCase(params.apiName)) {
            // The new agent's id is answered under agentId. serverName, loginName and password
            // describe the remote host here, and the API user is passed separately.
            map.put("agentId", AgentUtil.getInstance().AddLinuxAgent(request.getParameter("serverName"), request.getParameter("loginName"), request.getParameter("password"), loginName,
                    Integer.parseInt(request.getParameter("port"))));
        }
        // Every branch ends here, including pushCertificateFile, which leaves the map empty.
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    /** The deployment to the server of the request, as the login user. */
    private PKISSLDeploymentParams getDeploymentParams(HttpServletRequest request, String loginName) {
        // Each field is copied from the parameter of the same name. Absent text parameters give
        // null and absent flags give false.
        PKISSLDeploymentParams deployParams = new PKISSLDeploymentParams();
        deployParams.deployType = request.getParameter("deployType");
        deployParams.serverName = request.getParameter("serverName");
        // linuxPort is parsed only when it is sent, so a missing port leaves the class's default
        // in place instead of throwing.
        if (request.getParameter("linuxPort") != null) {
            deployParams.linuxPort = Integer.parseInt(request.getParameter("linuxPort"));
        }
        deployParams.loginName = request.getParameter("loginName");
        // The SSH credentials are built from the remote login and password of the request, not
        // from the API user.
        deployParams.linuxCredList = SSHConnectionUtil.generateCredentialList(deployParams.loginName, request.getParameter("password"));
        deployParams.path = request.getParameter("path");
        deployParams.toDeployX509 = Boolean.parseBoolean(request.getParameter("toDeployX509"));
        deployParams.toDeployKeyStore = Boolean.parseBoolean(request.getParameter("toDeployKeyStore"));
        deployParams.certExportType = request.getParameter("certExportType");
        deployParams.keyExportType = request.getParameter("keyExportType");
        deployParams.x509FileName = request.getParameter("x509FileName");
        deployParams.keyStoreFileName = request.getParameter("keyStoreFileName");
        deployParams.isChrome = Boolean.parseBoolean(request.getParameter("isChrome"));
        deployParams.isFirefox = Boolean.parseBoolean(request.getParameter("isFirefox"));
        deployParams.isSafari = Boolean.parseBoolean(request.getParameter("isSafari"));
        deployParams.isIE = Boolean.parseBoolean(request.getParameter("isIE"));
        // profiles_paths may repeat; all its values are copied into a new ArrayList. When it is
        // absent, the field is not touched.
        if (request.getParameter("profiles_paths") != null) {
            deployParams.profiles_paths = new ArrayList(Arrays.asList(AuthorizationUtil.getParameterValues(request, "profiles_paths")));
        }
        deployParams.unlockKeychainPass = request.getParameter("unlockKeychainPass");
        // userName records the API user, while loginName above is the remote account.
        deployParams.userName = loginName;
        return deployParams;
    }

    /**
     * Only POST carries jobs in this module; GET, PUT and DELETE return without sending a
     * response.
     */
    public void processGet(ApiRequestParams params) throws Exception {
    }

    public void processPut(ApiRequestParams params) throws Exception {
    }

    public void processDelete(ApiRequestParams params) throws Exception {
    }
}
