/*
 * Verifies at startup that the server's security configuration files have not been changed, by
 * hashing each file with SHA-256 and comparing the result with digests fixed in this class. Each
 * private check builds a path under the server home directory, digests the file or a jar entry,
 * and throws an Exception whose message is logged at SEVERE and printed to the console.
 * doSecurityChecks is the only public entry point. It runs the checks in a fixed order and picks
 * some of them according to the FeatureEditionMapper edition flags. The first failing check stops
 * the sequence.
 */
package com.adventnet.passtrix.security;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.ProductUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

public class PMPSecurityUtil {
	/**
	 * Receives the SEVERE message for each digest mismatch, just before the same text is printed
	 * to the console and thrown.
	 */
	private static Logger log = Logger.getLogger(PMPSecurityUtil.class.getName());
	// Expected SHA-256 digests of the shipped configuration files
	private static final String SHA256SUM_DIRECTBUILD_SECURITY_XML ="b9bbe6db82a139e3b9be733ed17adf8faaed36bb5fdedcbd76763f2b888b30a8";
	private static final String SHA256SUM_PPMBUILD_SECURITY_XML ="d669b1fe462fa5ffd45f9022dd54d7f8a9d274f862d5cf3761adced08402fb3a";
	private static final String SHA256SUM_DIRECTBUILD_SECURITY_PKI_XML ="b4d2948c74a13977142d39590f608b7e307e829f4bf639545ddc9dff05c6a7e0";
	private static final String SHA256SUM_PPMBUILD_SECURITY_PKI_XML ="a59fc72271a585228d5076cbb04922ab763a87ebde6019a24fc9a58b784a476b";
	/**
	 * The web-fragment digests each allow a single value, while every conf file allows either a
	 * DIRECTBUILD or a PPMBUILD digest.
	 */
	private static final String SHA256SUM_WEB_FRAGMENT_XML = "25cf5b9246bd23d8343690c60ee6086fbada43ef2277a4af9571d09b69623355";
	private static final String SHA256SUM_WEB_FRAGMENT_PAM_XML = "82a404d902cafe7067b50704995efa3679a9f91e2c768e6ec47bf30ac201914b";
	private static final String SHA256SUM_DIRECTBUILD_SECURITY_API_XML ="eb31703b8462bd220bb5731d8379bdc1a33d9bcf38a7db40221886281bd694b2";
	private static final String SHA256SUM_PPMBUILD_SECURITY_API_XML ="f296844e166829f352c2822ce5a87e2712da69a7c9c96180c47d2231f334b3e3";
	private static final String SHA256SUM_DIRECTBUILD_SECURITY_PAM_XML ="6a9d96a8dae5838492ea6f2a8488502b4685377668947a9359ab2c187a189b4e";
	private static final String SHA256SUM_PPMBUILD_SECURITY_PAM_XML ="4c1e64980ffa577606b4744d190a10ffd986a1ed9eeff32842cc36ffff1bacb2";
	private static final String SHA256SUM_DIRECTBUILD_SECURITY_AMP_XML ="a62682e2e518a4da5bb30d9d9b55e34fef47f9a4d09e85f45e1843460c95793d";
	private static final String SHA256SUM_PPMBUILD_SECURITY_AMP_XML ="12123c7fcde65d386ebd93e69190f19cda73ff203adcbe3526863797e8920c74";
	private static final String SHA256SUM_DIRECTBUILD_SECURITY_API_TEMPLATES_XML = "d7b60b953c40c74b530c9123e14df9c420c5b22ac71ee78196b79169d90b9b6f";
	private static final String SHA256SUM_PPMBUILD_SECURITY_API_TEMPLATES_XML = "61f91a11d14e07f0d7df33fbb6cd7be8df867921ec07f9e1a6816e2dc72e5c40";
	
	/**
	 * Despite the MD5 in its name, this checks conf/security.xml against the two SHA-256 constants
	 * above, using the same steps as the other file checks below.
	 */
	private static void doSecurityXMLMD5SumCheck() throws Exception {
		String homeDir = System.getProperty("server.dir");
		// "server.dir" takes precedence and "server.home" is only the fallback. If both are unset,
		// the concatenation produces a path starting with "null", which fails to open and is
		// reported as a missing file.
		homeDir = homeDir == null ? System.getProperty("server.home")
				: homeDir;
		String securityXMLPath = homeDir + File.separator + "conf"
				+ File.separator + "security.xml";
		InputStream fis = null;
		try {
			fis = new FileInputStream(securityXMLPath);
			
			// Reads the whole stream and returns the digest as lowercase hex, which matches the
			// format of the constants it is compared with.
			String secmd5 = DigestUtils.sha256Hex(fis);

			// The file is rejected only when it matches neither accepted digest, so either build's
			// copy passes.
			if (!secmd5.equals(SHA256SUM_DIRECTBUILD_SECURITY_XML)
					&& !secmd5.equals(SHA256SUM_PPMBUILD_SECURITY_XML)) {
				String errMsg = I18NUserUtil.getMsg(
						"java.PMPSecurityUtil.security_configuration_modified",
						new String[]{"Security.xml"});
				log.log(Level.SEVERE, errMsg);
				ConsoleOut.println(errMsg);
				// A plain Exception is not an IOException, so the catch below does not intercept
				// it. It propagates to the caller after the finally block closes the stream.
				throw new Exception(errMsg);
			}
		} catch (IOException e) {
			// Any IOException, whether from a missing file or a failed read during hashing, is
			// reported as the file not being available.
			ConsoleOut
					.println("security.xml file not available in "
							+ securityXMLPath);
			e.printStackTrace();
			throw new Exception("security.xml file not available in "
					+ securityXMLPath);
		} finally {
			// Runs on success, on a mismatch and on an I/O failure alike. safeClose tolerates the
			// null left when the file never opened.
			safeClose(fis);
		}
	}

	/**
	 * Applies the same open, digest, compare and close steps to conf/security-api.xml.
	 */
	private static void doSecurityAPIXMLMD5SumCheck() throws Exception {
		String homeDir = System.getProperty("server.dir");
		homeDir = homeDir == null ? System.getProperty("server.home")
				: homeDir;
		String securityXMLPath = homeDir + File.separator + "conf"
				+ File.separator + "security-api.xml";
		InputStream fis = null;
		try {
			fis = new FileInputStream(securityXMLPath);

			String secmd5 = DigestUtils.sha256Hex(fis);

			if (!secmd5.equals(SHA256SUM_DIRECTBUILD_SECURITY_API_XML)
					&& !secmd5.equals(SHA256SUM_PPMBUILD_SECURITY_API_XML)) {
				String errMsg = I18NUserUtil.getMsg(
						"java.PMPSecurityUtil.security_configuration_modified",
						new String[]{"Security-api.xml"});
				log.log(Level.SEVERE, errMsg);
				ConsoleOut.println(errMsg);
				throw new Exception(errMsg);
			}
		} catch (IOException e) {
			ConsoleOut.println("security-api.xml file not available in "
					+ securityXMLPath);
			e.printStackTrace();
			throw new Exception("security-api.xml file not available in "
					+ securityXMLPath);
		} finally {
			safeClose(fis);
		}

	}
	/**
	 * Applies the same steps to conf/security-pki.xml.
	 */
	private static void doSecurityPKIXMLMD5SumCheck() throws Exception {
		String homeDir = System.getProperty("server.dir");
		homeDir = homeDir == null ? System.getProperty("server.home")
				: homeDir;
		String securityXMLPath = homeDir + File.separator + "conf"
				+ File.separator + "security-pki.xml";
		InputStream fis = null;
		try {
			fis = new FileInputStream(securityXMLPath);

			String secmd5 = DigestUtils.sha256Hex(fis);
			

			if (!secmd5.equals(SHA256SUM_DIRECTBUILD_SECURITY_PKI_XML)
					&& !secmd5.equals(SHA256SUM_PPMBUILD_SECURITY_PKI_XML)) {
				String errMsg = I18NUserUtil.getMsg(
						"java.PMPSecurityUtil.security_configuration_modified",
						new String[]{"Security-pki.xml"});
				log.log(Level.SEVERE, errMsg);
				ConsoleOut.println(errMsg);
				throw new Exception(errMsg);
			}
		} catch (IOException e) {
			ConsoleOut.println("security-pki.xml file not available in "
					+ securityXMLPath);
			e.printStackTrace();
			throw new Exception("security-pki.xml file not available in "
					+ securityXMLPath);
		} finally {
			safeClose(fis);
		}
	}
	

	/**
	 * Checks the web-fragment.xml entries inside the PMPWebFragment.jar found in the webapp's
	 * WEB-INF/lib, whose folder name comes from ProductUtil.getHomeDirectory(). This is the
	 * variant used when isPAM is false.
	 */
	private static void doWebFragmentXMLMD5SumCheck() throws Exception {
		String homeDir = System.getProperty("server.dir");
		homeDir = homeDir == null ? System.getProperty("server.home")
				: homeDir;
		String jarFile = homeDir + File.separator + "webapps" + File.separator
				+ ProductUtil.getHomeDirectory() + File.separator + "WEB-INF"
				+ File.separator + "lib" + File.separator
				+ "PMPWebFragment.jar";
		JarFile jar = null;
		InputStream fis = null;
		String fileName = null;
		try {
			// Opening a jar that is absent or unreadable throws IOException, which is reported as
			// the jar not being available.
			jar = new JarFile(jarFile);
			Enumeration<JarEntry> enumEntries = jar.entries();
			while (enumEntries.hasMoreElements()) {
				JarEntry file = enumEntries.nextElement();
				fileName = file.getName();
				// Matching is by name suffix, so an entry in any folder qualifies and each
				// qualifying entry must match the digest. If no entry matches the suffix, the
				// check passes without hashing anything.
				if (fileName.endsWith("web-fragment.xml")) {
					// Each qualifying entry reassigns fis, and the finally block closes whichever
					// stream was assigned last.
					fis = jar.getInputStream(file); 

					String webfragmd5 = DigestUtils.sha256Hex(fis);
					
					if (!webfragmd5.equals(SHA256SUM_WEB_FRAGMENT_XML)) {
						String errMsg = I18NUserUtil
								.getMsg("java.PMPSecurityUtil.webfragmentxml_configuration_modified");
						log.log(Level.SEVERE, errMsg);
						ConsoleOut.println(errMsg);
						throw new Exception(errMsg);
					}
				}
			}
		} catch (IOException e) {
			ConsoleOut.println("PMPWebFragment.jar file not available in "
					+ jarFile);
			e.printStackTrace();
			throw new Exception("PMPWebFragment.jar file not available in "
					+ jarFile);
		} finally {
			safeClose(fis);
			safeClose(jar);
		}
	}

	/**
	 * Applies the same steps to conf/security-pam360.xml. It is called only when isPAM is true.
	 */
	private static void doSecurityPAMXMLMD5SumCheck() throws Exception {
		String homeDir = System.getProperty("server.dir");
		homeDir = homeDir == null ? System.getProperty("server.home")
				: homeDir;

		String securityXMLPath = homeDir + File.separator + "conf"
				+ File.separator + "security-pam360.xml";

		InputStream fis = null;
		try {
			fis = new FileInputStream(securityXMLPath);

			String secmd5 = DigestUtils.sha256Hex(fis);
			
			if (!secmd5.equals(SHA256SUM_DIRECTBUILD_SECURITY_PAM_XML) && !secmd5.equals(SHA256SUM_PPMBUILD_SECURITY_PAM_XML)) {
				String errMsg = I18NUserUtil.getMsg(
						"java.PMPSecurityUtil.security_configuration_modified",
						new String[]{"Security-pam360.xml"});
				log.log(Level.SEVERE, errMsg);
				ConsoleOut.println(errMsg);
				throw new Exception(errMsg);
			}
		} catch (IOException e) {
			ConsoleOut
					.println("security-pam360.xml file not available in "
							+ securityXMLPath);
			e.printStackTrace();
			throw new Exception(
					"security-pam360.xml file not available in "
							+ securityXMLPath);
		} finally {
			safeClose(fis);
		}
	}

	/**
	 * Applies the same steps to conf/security-amp.xml. It is called when isPAM or isRAMOnly is
	 * true.
	 */
	private static void doSecurityAMPXMLMD5SumCheck() throws Exception {
		String homeDir = System.getProperty("server.dir");
		homeDir = homeDir == null ? System.getProperty("server.home")
				: homeDir;

		String securityXMLPath = homeDir + File.separator + "conf"
				+ File.separator + "security-amp.xml";

		InputStream fis = null;
		try {
			fis = new FileInputStream(securityXMLPath);

			String secmd5 = DigestUtils.sha256Hex(fis);

			if (!secmd5.equals(SHA256SUM_DIRECTBUILD_SECURITY_AMP_XML) && !secmd5.equals(SHA256SUM_PPMBUILD_SECURITY_AMP_XML)) {
				String errMsg = I18NUserUtil.getMsg(
						"java.PMPSecurityUtil.security_configuration_modified",
						new String[]{"Security-amp.xml"});
				log.log(Level.SEVERE, errMsg);
				ConsoleOut.println(errMsg);
				throw new Exception(errMsg);
			}
		} catch (IOException e) {
			ConsoleOut
					.println("security-amp.xml file not available in "
							+ securityXMLPath);
			e.printStackTrace();
			throw new Exception(
					"security-amp.xml file not available in "
							+ securityXMLPath);
		} finally {
			safeClose(fis);
		}
	}
	
	/**
	 * Works the same way as the jar check above but compares against
	 * SHA256SUM_WEB_FRAGMENT_PAM_XML. doSecurityChecks runs it in place of the other jar check
	 * when isPAM is true.
	 */
	private static void doPAMWebFragmentXMLSHA256SumCheck() throws Exception {
		String homeDir = System.getProperty("server.dir");
		homeDir = homeDir == null ? System.getProperty("server.home"): homeDir;
		String jarFile = homeDir + File.separator + "webapps" + File.separator + ProductUtil.getHomeDirectory()  + File.separator 
				+ "WEB-INF" + File.separator + "lib" + File.separator + "PMPWebFragment.jar";
		JarFile jar = null;
		InputStream fis = null;
		String fileName = null;
		try {
			jar = new JarFile(jarFile);
			Enumeration<JarEntry> enumEntries = jar.entries();
			while (enumEntries.hasMoreElements()) {
				JarEntry file = enumEntries.nextElement();
				fileName = file.getName();
				if (fileName.endsWith("web-fragment.xml")) {
					fis = jar.getInputStream(file); 
					
					String webfragmd5 = DigestUtils.sha256Hex(fis);
					if (!webfragmd5.equals(SHA256SUM_WEB_FRAGMENT_PAM_XML)) {
						String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.webfragmentxml_configuration_modified");
						log.log(Level.SEVERE, errMsg);
						ConsoleOut.println(errMsg);
						throw new Exception(errMsg);
					}
				}
			}
		}
		catch (IOException e) {
			ConsoleOut.println("PMPWebFragment.jar file not available in " + jarFile);
			e.printStackTrace();
			throw new Exception("PMPWebFragment.jar file not available in " + jarFile);
		}
		finally {
			safeClose(fis);
			safeClose(jar);
		}
	}

	
	/**
	 * Applies the same steps to conf/security-api-templates.xml.
	 */
	private static void doSecurityAPITEMPLATESXMLMD5SumCheck() throws Exception {
		String homeDir = System.getProperty("server.dir");
		homeDir = homeDir == null ? System.getProperty("server.home") : homeDir;
		String securityXMLPath = homeDir + File.separator + "conf" + File.separator + "security-api-templates.xml";
		InputStream fis = null;
		try {
			fis = new FileInputStream(securityXMLPath);

			String secmd5 = DigestUtils.sha256Hex(fis);

			if (!secmd5.equals(SHA256SUM_DIRECTBUILD_SECURITY_API_TEMPLATES_XML)
					&& !secmd5.equals(SHA256SUM_PPMBUILD_SECURITY_API_TEMPLATES_XML)) {
				String errMsg = I18NUserUtil.getMsg("java.PMPSecurityUtil.security_configuration_modified",
						new String[]{"Security-api-templates.xml"});
				log.log(Level.SEVERE, errMsg);
				ConsoleOut.println(errMsg);
				throw new Exception(errMsg);
			}
		} catch (IOException e) {
			ConsoleOut.println("security-api-templates.xml file not available in " + securityXMLPath);
			e.printStackTrace();
			throw new Exception("security-api-templates.xml file not available in " + securityXMLPath);
		} finally {
			safeClose(fis);
		}

	}
	
	/**
	 * Closing errors are printed and swallowed so they cannot replace the mismatch or availability
	 * exception propagating from the calling try block.
	 */
	private static void safeClose(InputStream fis) {
		try {
			if (fis != null) {
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is the JarFile counterpart of the method above, with the same null skip and swallowing
	 * of close errors.
	 */
	private static void safeClose(JarFile jar) {
		try {
			if (jar != null) {
				jar.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Startup entry point that lets any check's Exception propagate to the caller. The
	 * security.xml, security-pki.xml, security-api.xml and security-api-templates.xml checks run
	 * in every edition. The jar check and the pam360/amp checks depend on the edition flags.
	 */
	public static void doSecurityChecks() throws Exception {
		doSecurityXMLMD5SumCheck();
		// Exactly one of the two web-fragment digests applies, since this branch and the isPAM
		// branch below test the same flag.
		if (!FeatureEditionMapper.isPAM()) {
			doWebFragmentXMLMD5SumCheck();
		}
		doSecurityPKIXMLMD5SumCheck();
		doSecurityAPIXMLMD5SumCheck();
		doSecurityAPITEMPLATESXMLMD5SumCheck();
		if (FeatureEditionMapper.isPAM()) {
			doPAMWebFragmentXMLSHA256SumCheck();
			doSecurityPAMXMLMD5SumCheck();
			doSecurityAMPXMLMD5SumCheck();
		}
		// Checks security-amp.xml for the isRAMOnly edition. If isPAM were also true, the file
		// would be hashed a second time with the same outcome.
		if (FeatureEditionMapper.isRAMOnly()) {
			doSecurityAMPXMLMD5SumCheck();
		}
	}
}
