package com.calvodex.pkiop.audit;

import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;

import javax.servlet.http.HttpServletRequest;

/**
 * Audits of the user's own session.
 */
public class PKIKeysAuditImpl
{
    private static final PKIKeysAuditImpl inst = new PKIKeysAuditImpl();

    public static PKIKeysAuditImpl getInstance()
    {
        return inst;
    }

    /** Records that the user opened the client, from the request's address. */
    public void populateUserLoginAudit(HttpServletRequest request, Long userId, String userName) throws Exception
    {
        AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.USER_LOGIN, "pki.user.login.success", userName + "::" + request.getRemoteAddr());
    }
}
