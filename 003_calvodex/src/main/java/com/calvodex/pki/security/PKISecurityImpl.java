/*
 * Static checks applied before paths, passwords and tool locations go into commands, plus a cap on
 * a post-deployment timeout. Each check returns its argument unchanged when it passes and
 * otherwise throws a plain Exception carrying a message key, so callers can wrap a value inline.
 */
package com.calvodex.pki.security;

import java.util.logging.Logger;
import java.util.regex.Pattern;

public class PKISecurityImpl
{
	private static Logger logger = Logger.getLogger(PKISecurityImpl.class.getName());
	
	public static PKISecurityImpl getInstance() 
	{
		return new PKISecurityImpl();
	}

	public static String checkMatchesRCEPatternLinux(String inputStr) throws Exception
	{
		// Whole-string match: the lookaheads reject any '..' and any backslash followed by '/',
		// and every character must be listed or lie outside Basic Latin. An empty string fails
		// because the class needs at least one character.
		if(!java.util.regex.Pattern.matches("^(?!.*\\.\\.)(?!.*\\\\\\/)([0-9a-zA-Z_\\-\\.@\\?\\,\\:\\/\\!\\[\\{\\]\\}\\\\\\~\\#\\%\\^\\\\*\\(\\)\\+\\=\\P{InBasicLatin} ]+)$", inputStr))
		{
			throw new Exception(PKISecurityException.invalid_RCE_PATTERN_FOUND);
		}
		return inputStr;
	}
	
	public static String checkMatchesRCEPatternWindows(String inputStr) throws Exception
	{
		// Same whole-string rule as the Linux check. It also admits whitespace other than line
		// breaks, and characters outside Basic Latin.
		if(!java.util.regex.Pattern.matches("(?s)^(?!.*\\.\\.)([0-9a-zA-Z_\\-\\.@\\?\\,\\:\\/\\[\\{\\]\\}\\\\~\\%\\^\\*\\(\\)\\+\\=\\P{InBasicLatin}\\s&&[^\\r\\n]]+)$", inputStr))
		{
			throw new Exception(PKISecurityException.invalid_RCE_PATTERN_FOUND);
		}
		return inputStr;
	}
	
	public static String validateNSSToolPath(String inputStr) throws Exception
	{
		if (inputStr == null || inputStr.isEmpty()) 
		{
			throw new Exception(PKISecurityException.invalid_RCE_PATTERN_FOUND);
		}
		
		// Any one of these characters fails, including backslash, so a Windows path written with
		// backslashes is refused.
		if (inputStr.matches("(?s).*[;|&`'\"()\\\\<>!#~*?\\r\\n].*")) 
		{
			throw new Exception(PKISecurityException.invalid_RCE_PATTERN_FOUND);
		}
		
		if (inputStr.contains("$(") || inputStr.contains("`")) 
		{
			throw new Exception(PKISecurityException.invalid_RCE_PATTERN_FOUND);
		}
		
		return inputStr;
	}

	public static final int POST_DEPLOY_TIMEOUT_MAX_SECONDS = 1800;

	public static Integer checkPostDeployTimeout(Integer seconds) throws Exception
	{
		// Null and values up to 1800 inclusive pass; 1801 throws.
		if (seconds != null && seconds > POST_DEPLOY_TIMEOUT_MAX_SECONDS)
		{
			throw new Exception("post.deployment.timeout.exceeds.max");
		}
		return seconds;
	}

}
