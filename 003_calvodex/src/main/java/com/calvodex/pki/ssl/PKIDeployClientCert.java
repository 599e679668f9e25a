/*
 * Deploys client certificates into browser stores on remote machines and builds the audit records
 * for each outcome. deployClientCertificate checks that a browser was chosen, then sends Windows
 * targets to the store deployer and Linux or Mac targets to the SSH utility class. For Firefox on
 * Windows, deployClientCert_Windows_ff resolves the profile list, runs pk12util remotely for each
 * profile, and appends one audit map per profile to the caller's list. Integer result codes are
 * shared by getDeployAuditMessage, which turns them into message keys, and getAuditKeyParams,
 * which builds the '::'-joined key string stored beside them.
 */
package com.calvodex.pki.ssl;

import com.adventnet.i18n.I18N;
import com.calvodex.pki.ProcessUtil;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.discovery.remote.PKIRemoteCommandExecutor;
import com.calvodex.pki.framework.util.PKIClassUtil;
import com.calvodex.pki.security.PKISecurityException;
import com.calvodex.pki.security.PKISecurityImpl;
import com.calvodex.pki.security.PKISecurityUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PKIDeployClientCert
{
	private static PKIDeployClientCert inst = null;
	private static Logger logger = Logger.getLogger(PKIDeployClientCert.class.getName());

	/**
	 * Creates one shared instance on the first call; the class keeps no per-call state in fields.
	 */
	public static PKIDeployClientCert getInstance()
	{
		if (inst == null)
		{
			inst = new PKIDeployClientCert();
		}
		return inst;
	}

	/**
	 * The success codes (11, 13, 24) are positive and every failure code is negative; both switch
	 * statements below key on these values.
	 */
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_LOGIN_FAIL_RESPONSE = -2;
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_CONNECTION_FAIL_RESPONSE = -1;
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_SUCCESS = 11;
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_FAILURE = -12;
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_BROWSER_SUCCESS = 13;
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_BROWSER_FAILURE = -14;
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_CONNECTION_FAIL = -15;
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_LOGIN_FAIL = -16;
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_CANNOT_OPEN_STORE = -17;
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_FAILURE_NODATA = -18;
	public static final int PKIBROWSERDEPLOY_CERT_EMPTYFILE = -19;
	public static final int PKIBROWSERDEPLOY_CERT_PATH_NOT_FOUND = -20;
	public static final int PKIBROWSERDEPLOY_CERT_ACCESS_DENIED = -21;
	public static final int PKIBROWSERDEPLOY_NOT_ENOUGH_MEMORY = -22;
	public static final int PKIBROWSERDEPLOY_UNKNOWN_ERROR = -23;
	public static final int PKIBROWSERDEPLOY_FIREFOX_PROFILE_SUCCESS = 24;
	public static final int PKIBROWSERDEPLOY_FIREFOX_PROFILE_FAILED = -25;
	public static final int PKIBROWSERDEPLOY_FIREFOX_PROFILE_FAILED_NOPROFILE_NAME = -26;
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_COMMAND_FAIL = -27;
	public static final int PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_COMMAND_FAIL_FIREFOX_PROFILE = -28;
	public static final int PKIBROWSERDEPLOY__COMMAND_FAIL_NSS_NOTAVAILABLE = -29;
	public static final int PKIBROWSERDEPLOY_COMMAND_FAIL_SEC_ERROR_BAD_DATABASE = -30;
	
	public static final String FIREFOX		= "Firefox";
	public static final String CHROME		= "Chrome";
	public static final String SAFARI		= "Safari";
	public static final String IE			= "IE";
	public static final String EDGE			= "EDGE";
	

	/**
	 * Returns a Status/Message failure map when no Chrome, Safari, IE or Firefox flag is set or
	 * the deploy type is not matched; otherwise the map comes from the platform deployer. The type
	 * match is case-sensitive, so 'windows' falls to the default branch.
	 */
	public HashMap deployClientCertificate(final PKISSLDeploymentParams params, final String[] cert_ids) throws Exception
	{
		HashMap resultMap = new HashMap();
		if ((!params.isChrome) && (!params.isSafari) && (!params.isIE) && (!params.isFirefox))
		{
			resultMap.put("Status", "Failure");
			resultMap.put("Message", I18N.getMsg("pki.browserDeployment.nobrowserSelected", new Object[0]));
		}
		else
		{
			switch (params.deployType)
			{
				case "Windows":
					return deployClientCert_Windows(params, cert_ids);
				case "Linux":
				case "Mac":
					return PKIClassUtil.getLinuxUtilClass().deployClientCertificate_usingSSH(params, cert_ids, params.deployType);//No I18N
				default:
					resultMap.put("Status", "Failure");
					resultMap.put("Message", I18N.getMsg("PARAMS not initialized properly", new Object[0]));
					break;
			}
		}
		return resultMap;
	}

	/**
	 * An exception from the store deployer is logged and an empty map returned, so the caller then
	 * sees no Status or Message key.
	 */
	public HashMap deployClientCert_Windows(final PKISSLDeploymentParams params, final String[] cert_ids)
	{
		try
		{
			return PKIDeployCertificate.getInstance().deployCertificate_store(params, cert_ids, true);//No I18N
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, "Can not transfer the file file target location ", ex);
		}

		return new HashMap();
	}

	/**
	 * Each call builds a fresh map tagged as a browser-deployment operation for the current login
	 * name; callers add key_params and reason themselves.
	 */
	public HashMap getAuditMap()
	{
		String appUserName = PKIApiAuthentication.getInstance().getLoginName();
		HashMap auditMap = new HashMap();
		auditMap.put("operation", PKIOperations.AuditTypes.BROWSER_DEPLOYMENT);
		auditMap.put("userName", appUserName);
		return auditMap;
	}

	/**
	 * Codes without a case here, such as the no-data (-18), empty-file (-19) and unknown-error
	 * (-23) codes, get the generic failure key.
	 */
	public String getDeployAuditMessage(final int auditValue)
	{
		switch (auditValue)
		{

			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_SUCCESS:
				return "pki.ssl.clientcert.browserDeployment.success.audit";
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_BROWSER_SUCCESS:
				return "pki.ssl.clientcert.browserDeployment.success.browserNameIncluded.audit"; //No I18N
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_FAILURE:
				return "pki.ssl.clientcert.browserDeployment.failure.audit"; //No I18N
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_BROWSER_FAILURE:
				return "pki.ssl.clientcert.browserDeployment.failed.browserNameIncluded.audit"; //No I18N
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_CONNECTION_FAIL:
				return "pki.ssl.clientcert.browserDeployment.connection.failed.audit"; //No I18N
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_LOGIN_FAIL:
				return "pki.ssl.clientcert.browserDeployment.login.failed.audit"; //No I18N
			case PKIBROWSERDEPLOY_COMMAND_FAIL_SEC_ERROR_BAD_DATABASE:
				return "pki.ssl.clientcert.browserDeployment.failed.firefox.baddatabase";
			case PKIBROWSERDEPLOY__COMMAND_FAIL_NSS_NOTAVAILABLE:
				return "pki.ssl.clientcert.browserDeployment.failed.commandexecutionfailed.nssutilNotAvailable"; //No I18N
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_COMMAND_FAIL_FIREFOX_PROFILE:
				return "pki.ssl.clientcert.browserDeployment.failed.commandexecutionfailed.Firefox.profileName"; //No I18N
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_COMMAND_FAIL:
				return "pki.ssl.clientcert.browserDeployment.failed.commandexecutionfailed.audit"; //No I18N
			case PKIBROWSERDEPLOY_FIREFOX_PROFILE_FAILED_NOPROFILE_NAME:
				return "pki.ssl.clientcert.browserDeployment.failed.firefoxprofile.audit.withoutprofileName"; //No I18N
			case PKIBROWSERDEPLOY_FIREFOX_PROFILE_FAILED:
				return "pki.ssl.clientcert.browserDeployment.failed.firefoxprofile.audit"; //No I18N
			case PKIBROWSERDEPLOY_FIREFOX_PROFILE_SUCCESS:
				return "pki.ssl.clientcert.browserDeployment.success.firefoxprofile.audit"; //No I18N
			case PKIBROWSERDEPLOY_NOT_ENOUGH_MEMORY:
				return "pki.ssl.clientcert.browserDeploymentfailed.notenoughmemory";
			case PKIBROWSERDEPLOY_CERT_ACCESS_DENIED:
				return "pki.ssl.clientcert.browserDeploymentfailed.accessdenied";
			case PKIBROWSERDEPLOY_CERT_PATH_NOT_FOUND:
				return "pki.ssl.clientcert.browserDeploymentfailed.pathnotfound";
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_CANNOT_OPEN_STORE:
				return "pki.ssl.clientcert.browserDeployment.cannotopenstore";
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_LOGIN_FAIL_RESPONSE:
				return "pki.ssl.clientcert.browserDeployment.login.failed"; //No I18N
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_CONNECTION_FAIL_RESPONSE:
				return "pki.ssl.clientcert.browserDeployment.connection.failed";//No I18N
		}
		return "pki.ssl.clientcert.browserDeployment.failure"; // by default return failure
	}

	/**
	 * Chooses fields by result code and joins them with '::', showing 'Mac' as 'Mac OS'. For
	 * example, code 13 with cName 'web', server 'host1', type 'Mac' and browser 'Chrome' gives
	 * 'web::host1::Mac OS::Chrome'. Codes not listed return an empty string.
	 */
	public String getAuditKeyParams(final int value, final String serverName, final String cName, String serverType, final String ffProfile, String browser)
	{
		if (serverType.equals("Mac"))
		{
			serverType = "Mac OS";
		}

		switch (value)
		{
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_FAILURE:
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_SUCCESS:
			case PKIBROWSERDEPLOY_CERT_ACCESS_DENIED:
			case PKIBROWSERDEPLOY_CERT_PATH_NOT_FOUND:
			case PKIBROWSERDEPLOY_NOT_ENOUGH_MEMORY:
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_COMMAND_FAIL:
				return cName + "::" + serverName;//No I18N
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_BROWSER_FAILURE:
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_BROWSER_SUCCESS:
				return cName + "::" + serverName + "::" + serverType + "::" + browser;//No I18N 
			case PKIBROWSERDEPLOY_FIREFOX_PROFILE_FAILED_NOPROFILE_NAME:
				return cName + "::" + serverName + "::" + serverType;
			case PKIBROWSERDEPLOY_FIREFOX_PROFILE_FAILED:     //cert name::server name::os_type::profile name
			case PKIBROWSERDEPLOY_FIREFOX_PROFILE_SUCCESS:
				return cName + "::" + serverName + "::" + serverType + "::" + ffProfile; //No I18N
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_COMMAND_FAIL_FIREFOX_PROFILE:
				return cName + "::" + serverName + "::" + ffProfile;
			case PKIBROWSERDEPLOY_COMMAND_FAIL_SEC_ERROR_BAD_DATABASE:			
			case PKIBROWSERDEPLOY__COMMAND_FAIL_NSS_NOTAVAILABLE:	
				return cName + "::" + serverName + "::" + browser;
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_CONNECTION_FAIL:
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_LOGIN_FAIL:
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_CANNOT_OPEN_STORE:
				return cName + "::" + serverName;
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_CONNECTION_FAIL_RESPONSE:
			case PKIDEPLOY_CLIENTCERTIFICATE_BROWSERDEPLOY_LOGIN_FAIL_RESPONSE:
				return serverName;
		}

		return "";
	}

	/**
	 * Imports the certificate file at rempath into each Firefox profile on a Windows server,
	 * adding one audit map per profile to auditList. The '-selectAllProfiles-' entry makes it read
	 * every profile from the server's profiles.ini instead of the listed paths. If something
	 * outside the per-profile try fails, such as listing profiles, a single audit map without a
	 * profile name is added.
	 */
	public void deployClientCert_Windows_ff(final PKISSLDeploymentParams params, final String rempath, final String password, final ArrayList auditList, final String cName)
	{
		String serverType = params.deployType;
		try
		{
			ArrayList profilePaths = new ArrayList();
			if (params.profiles_paths.contains("-selectAllProfiles-"))
			{

				// Resolves profiles.ini as a UNC path on the server before enumerating profiles
				// from it.
				String profile_path = get_firefoxProfileIni_path(serverType, params.serverName);
				profilePaths = PKIClassUtil.getLinuxUtilClass().getAll_FFProfiles(params.deployType, profile_path, false); //No I18N            			
			}
			else
			{
				profilePaths = params.profiles_paths;
			}
			Iterator iter = profilePaths.iterator();
			while (iter.hasNext())
			{
				// The map starts in the no-profile-name failure form; key_params is then replaced
				// with the profile form, while reason keeps the numeric code -26 until a pk12util
				// result sets a message key. So if validation or execution throws, the entry is
				// recorded with that numeric reason.
				HashMap auditMap = getAuditMap();
				auditMap.put("key_params", getAuditKeyParams(PKIBROWSERDEPLOY_FIREFOX_PROFILE_FAILED_NOPROFILE_NAME,
					params.serverName, cName, serverType, "", FIREFOX));//No I18N
				auditMap.put("reason", PKIBROWSERDEPLOY_FIREFOX_PROFILE_FAILED_NOPROFILE_NAME);
				String ff_profilepath = (String) iter.next();
				auditMap.put("key_params", getAuditKeyParams(PKIBROWSERDEPLOY_FIREFOX_PROFILE_SUCCESS, params.serverName, cName, serverType, getProfileNameGivenProfilePath(ff_profilepath, params.deployType), FIREFOX));//No I18N
				try
				{            		
					// The tool directory is joined directly to 'pk12util.exe', so it must end in a
					// separator; since backslashes are refused, a passing value uses forward
					// slashes, e.g. 'C:/nss/bin/' gives 'C:/nss/bin/pk12util.exe'.
					String validatedPath = PKISecurityImpl.validateNSSToolPath(params.pk12util_path);
					String validatedProfilePath = PKISecurityImpl.checkMatchesRCEPatternWindows(ff_profilepath);
					// Every argument below is wrapped in double quotes, so a password containing a
					// quote is refused before the command is built.
					if (password != null && password.indexOf('"') >= 0)
					{
						throw new Exception(PKISecurityException.invalid_RCE_PATTERN_FOUND);
					}
					// pk12util imports the file named by -i into the NSS database named by -d,
					// using the -W password; the 'sql:' prefix selects the SQLite database format.
					List<String> innerCommand = new ArrayList<>();
					innerCommand.add("\"" + validatedPath + "pk12util.exe\"");
					innerCommand.add("-d");
					innerCommand.add("\"sql:" + validatedProfilePath + "\"");
					innerCommand.add("-W");
					innerCommand.add("\"" + password + "\"");
					innerCommand.add("-i");
					innerCommand.add("\"" + rempath + "\"");
					ProcessBuilder builder = PKIRemoteCommandExecutor.generateRemoteExecutionCommand(params.serverName, null, null, innerCommand);
					// The map carries the command output under 'result' and its error text under
					// 'errMsg'.
					HashMap resultMap = ProcessUtil.execProcess(builder);
					String result = (String) resultMap.get("result");
					logger.log(Level.INFO, MessageFormat.format("FireFox Deploy :: result:{0}", new Object[]
					{
						result
					}));
					// Success is recognised only by 'IMPORT SUCCESSFUL' in the output; any other
					// output, empty included, is recorded as a profile failure.
					if (result.contains("IMPORT SUCCESSFUL"))
					{
						auditMap.put("reason", getDeployAuditMessage(PKIBROWSERDEPLOY_FIREFOX_PROFILE_SUCCESS));
						logger.log(Level.INFO, MessageFormat.format("Deploy success for ff profile {0} of server {1}", new Object[]
						{
							PKISecurityUtil.getInstance().getMaskedContent(ff_profilepath), PKISecurityUtil.getInstance().getMaskedContent(params.serverName)
						}));
					}
					else
					{
						auditMap.put("reason", getDeployAuditMessage(PKIBROWSERDEPLOY_FIREFOX_PROFILE_FAILED));

						// With no standard output, the error text is logged instead.
						if (result.isEmpty())
						{
							String errMsg = (String) resultMap.get("errMsg");
							result = errMsg;
						}
						logger.log(Level.INFO, "FireFox_DEPLOY:: Errror in deploying:: " + result);						
					}
				}
				catch (Exception ex)
				{
					logger.log(Level.INFO, MessageFormat.format("deployClientCert_Windows_ff :: Can not deploy file in firefox profile {0}", new Object[]
					{
						PKISecurityUtil.getInstance().getMaskedContent(ff_profilepath)
					}), ex);
				}
				// Added for every profile, whether the import succeeded, failed or threw.
				auditList.add(auditMap);
			}
		}
		catch (Exception ex)
		{
			HashMap auditMap = getAuditMap();
			auditMap.put("key_params", getAuditKeyParams(PKIBROWSERDEPLOY_FIREFOX_PROFILE_FAILED_NOPROFILE_NAME,
				params.serverName, cName, serverType, "", FIREFOX));//No I18N
			auditMap.put("reason", PKIBROWSERDEPLOY_FIREFOX_PROFILE_FAILED_NOPROFILE_NAME);
			auditList.add(auditMap);			
			logger.log(Level.INFO, "deployClientCert_Windows_ff :: Can not deploy file in firefox ", ex);
		}

	}
	 /**
	  * Builds a comma-separated list of selected browsers and drops the trailing comma, e.g.
	  * Chrome and IE give 'Chrome,IE'. At least one flag must be set: with none, substring(0, -1)
	  * throws StringIndexOutOfBoundsException.
	  */
	 public String getBrowsersNameForAudit(PKISSLDeploymentParams params)
    { 
        String browsers =""; 
           browsers = params.isChrome?CHROME+",":""; //No I18N        
           browsers = browsers + (params.isFirefox?FIREFOX+",":""); //No I18N            
           browsers = browsers + (params.isSafari?SAFARI+",":""); //No I18N		    
           browsers = browsers + (params.isIE?IE+",":""); //No I18N 
           browsers = browsers.substring(0, browsers.length()-1);
		 return browsers;
    }
	 /**
	  * Any 'command not found' text gives -29; otherwise 'SEC_ERROR_BAD_DATABASE' gives -30; any
	  * other text returns status unchanged.
	  */
	 public int getStatusForErrorMsg(String errmsg, int status)
	 {
		 if(errmsg.contains("pk12util: command not found")|| errmsg.contains("command not found"))
		 {
			 status = PKIBROWSERDEPLOY__COMMAND_FAIL_NSS_NOTAVAILABLE;
		 }
		 else if(errmsg.contains("SEC_ERROR_BAD_DATABASE"))
		 {
			 status = PKIBROWSERDEPLOY_COMMAND_FAIL_SEC_ERROR_BAD_DATABASE;
		 }
		 return status;
	 }
	/**
	 * Turns a local Windows path into an administrative-share UNC path, e.g. 'C:\Users\a' on
	 * 'host1' becomes '\\host1\C$\Users\a'; every ':' becomes '$' and every '*' is dropped.
	 */
	public String getPathForRemoteFile_windows(String path, String serverName)
	{
		path = path.replace(":", "$");//No I18N
		path = path.replace("*", "");//No I18N
		path = "\\\\" + serverName + "\\" + path;//No I18N
		return path;
	}
	/**
	 * Puts a backslash before each space, e.g. 'Application Support' becomes 'Application\
	 * Support'; the backslash is doubled in the replacement because replaceAll treats a single one
	 * as an escape.
	 */
	public String getPathAfterEscapingSpaces(String path)
	{
		return path.replaceAll(" ","\\\\ ");//No	I18N
	} 
	/**
	 * On Windows, runs 'echo %APPDATA%' remotely so the path uses the remote user's AppData, then
	 * makes it a UNC path reachable from here. Linux and Mac get a $HOME path for the remote shell
	 * to expand; other types get an empty string.
	 */
	public String get_firefoxProfileIni_path(String serverType, String serverName) throws IOException
	{
		String profile_path = "";
		switch (serverType)
		{
			case "Windows":
				List<String> findRemoteAppdata = new ArrayList<>();
				findRemoteAppdata.add("echo");//No I18N
				findRemoteAppdata.add("%APPDATA%");//No I18N
				
				ProcessBuilder builder = PKIRemoteCommandExecutor.generateRemoteExecutionCommand(serverName, null, null, findRemoteAppdata);
				HashMap appdataMap = ProcessUtil.execProcess(builder);
				// Trimmed so the line break ending the echo output does not enter the path.
				String win_appdataPath = (String) appdataMap.get("result");//No I18N
				profile_path = getProfilesIniFolderPath(serverType,win_appdataPath.trim());//No I18N
				profile_path = getPathForRemoteFile_windows(profile_path,serverName);
				break;
			case "Linux":
				profile_path = getProfilesIniFolderPath(serverType,null);
				break;
			case "Mac":
				profile_path = getProfilesIniFolderPath(serverType,null);
				break;
		}
		return profile_path;
	}
	/**
	 * Returns the full path of profiles.ini, not its folder. The Windows branch joins with
	 * File.separator, the separator of the machine running this code. The Mac path already has its
	 * space escaped for a shell.
	 */
	public String getProfilesIniFolderPath(String serverType, String win_appdata_path) throws IOException
	{
		switch (serverType)
		{
			case "Windows":
				return win_appdata_path+File.separator+"Mozilla"+File.separator+"Firefox"+File.separator+"profiles.ini";//No I18N
			case "Linux":
				return "$HOME/.mozilla/firefox/profiles.ini";//No I18N
			case "Mac":    
				  return "$HOME/Library/Application\\ Support/Firefox/profiles.ini";
			default:
				return "";
		}
	}


	/**
	 * Takes the last path segment as the profile name, splitting on backslash when serverType is
	 * 'Windows' in any case and on '/' otherwise; e.g. 'C:\p\Profiles\x.default' gives
	 * 'x.default'. A trailing separator is ignored because split drops trailing empty strings.
	 */
	public String getProfileNameGivenProfilePath(final String path, String serverType)
	{
		String ff_profile_name = "";
		if ("Windows".equalsIgnoreCase(serverType))
		{
			String[] profileName = path.split("\\\\");//No I18N            		
			ff_profile_name = profileName[profileName.length - 1];
		}
		else
		{
			String[] profileName = path.split("/");//No I18N            		
			ff_profile_name = profileName[profileName.length - 1];
		}
		return ff_profile_name;
	}
}
