/*
 * Resolves localized access-control template texts once, when the class loads, and exposes them as
 * constants that AccessControlTemplateUtil reads. Each template has three keys: a name, a _DES
 * description and a _MSG body. Every lookup goes through the I18NUserUtil helper, and any failure
 * is logged and the raw key is returned instead, so a missing message never stops the class from
 * loading. The product URL placeholder is swapped for the PAM one when the edition check reports
 * PAM.
 */
package com.adventnet.passtrix;

import com.adventnet.passtrix.edition.FeatureEditionMapper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AccessControlConstants {
	/**
	 * Must stay declared above the message constants: static fields initialize in textual order,
	 * and getI18NMsg logs through this logger while those constants are being set.
	 */
	private static Logger logger = Logger.getLogger(AccessControlConstants.class.getName());
	/**
	 * Holds a placeholder token, not a URL. The static block below replaces it when the edition is
	 * PAM, so after class loading it holds one of two tokens.
	 */
	public static String productUrl = "%PMP_URL%";
	static {
		if (FeatureEditionMapper.isPAM()) {
			productUrl = "%PAM360_URL%";
		}
	}

	/**
	 * Resolved once at class load, so a later change in the message source or locale does not
	 * change these values. Each group below is a template name, its _DES description and its _MSG
	 * body.
	 */
	public static final String ACCESSCONTROLTEMPLATE = getI18NMsg("java.AccessControlTemplateConstants.AccessControl_Template");
	public static final String PASSREQTEMPLATE = getI18NMsg("java.AccessControlTemplateConstants.Password_Request");
	public static final  String PASSREQDES = getI18NMsg("java.AccessControlTemplateConstants.Password_Request_DES");
	/**
	 * The _MSG bodies are the defaults that AccessControlTemplateUtil.getDefaultTemplateMsg maps
	 * to template ids 1 through 9, in the order they appear in this class.
	 */
	public static final  String PASSREQMESS =  getI18NMsg("java.AccessControlTemplateConstants.Password_Request_MSG");
	public static final  String PASSREQWITHREASTEMPLATE =  getI18NMsg("java.AccessControlTemplateConstants.Password_Request_With_Reason");
	public static final  String PASSREQWITHREASDES =  getI18NMsg("java.AccessControlTemplateConstants.Password_Request_With_Reason_DES");
	public static final  String PASSREQWITHREASMESS =  getI18NMsg("java.AccessControlTemplateConstants.Password_Request_With_Reason_MSG");	
	public static final  String PASSREQAUTOAPPROVALTEMPLATE =  getI18NMsg("java.AccessControlTemplateConstants.Password_Request_AutoApproval");
	public static final  String PASSREQAUTOAPPROVALDES =  getI18NMsg("java.AccessControlTemplateConstants.Password_Request_AutoApproval_DES");
	public static final  String PASSREQAUTOAPPROVALMESS =  getI18NMsg("java.AccessControlTemplateConstants.Password_Request_AutoApproval_MSG");
	
	public static final  String PASSREQAUTOAPPROVALHELPDESKTEMPLATE =  getI18NMsg("java.AccessControlTemplateConstants.Password_Request_AutoApproval_HelpDesk");
	public static final  String PASSREQAUTOAPPROVALHELPDESKDES =  getI18NMsg("java.AccessControlTemplateConstants.Password_Request_AutoApproval_HelpDesk_DES");
	public static final  String PASSREQAUTOAPPROVALHELPDESKMESS =  getI18NMsg("java.AccessControlTemplateConstants.Password_Request_AutoApproval_HelpDesk_MSG");
	
	public static final  String PASSCHKOUTNOWCASETEMPLATE =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Nowcase");
	public static final  String PASSCHKOUTNOWCASEDES =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Nowcase_DES");
	public static final  String PASSCHKOUTNOWCASEMESS =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Nowcase_MSG");
	
	public static final  String PASSCHKOUTNOWCASEUNTIMETEMPLATE =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Nowcase_UnlimitedTime");
	public static final  String PASSCHKOUTNOWCASEUNTIMEDES =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Nowcase_UnlimitedTime_DES");
	public static final  String PASSCHKOUTNOWCASEUNTIMEMESS =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Nowcase_UnlimitedTime_MSG");
	
	public static final  String PASSCHKOUTLATERCASEBEFTEMPLATE =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Latercase_Before");
	public static final  String PASSCHKOUTLATERCASEBEFDES =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Latercase_Before_DES");
	public static final  String PASSCHKOUTLATERCASEBEFMESS =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Latercase_Before_MSG");
	
	public static final  String PASSCHKOUTLATERCASEAFTTEMPLATE =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Latercase_After");
	public static final  String PASSCHKOUTLATERCASEAFTDES =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Latercase_After_DES");
	public static final  String PASSCHKOUTLATERCASEAFTMESS =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckOut_Latercase_After_MSG");
	
	public static final  String PASSCHKINTEMPLATE =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckIn");
	public static final  String PASSCHKINDES =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckIn_DES");
	public static final  String PASSCHKINMESS =  getI18NMsg("java.AccessControlTemplateConstants.Password_CheckIn_MSG");

	/**
	 * On any lookup error this returns the key itself, so a constant then holds the literal key
	 * text rather than null. Only the exception message is logged, with no stack trace.
	 */
	public static String getI18NMsg(String key) {
		try {
			return I18NUserUtil.getMsg(key);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage());
			return key;
		}
    }
    
     /**
      * Same fallback as the one-argument form; params are passed on for placeholder substitution.
      */
     public static String getI18NMsg(String key, Object[] params) {
		try {
			return I18NUserUtil.getMsg(key, params);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage());
			return key;
		}
    }
}
