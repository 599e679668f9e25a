package com.calvodex.pki.framework.util;

/**
 * The implementations of the PKI interfaces, loaded by name.
 */
public class PKIClassUtil
{
    private static PKIClassImplInterface linuxUtil;

    /** The SSH implementation of the Linux and Mac operations. */
    public static synchronized PKIClassImplInterface getLinuxUtilClass() throws Exception
    {
        if (linuxUtil == null) {
            linuxUtil = (PKIClassImplInterface) Class.forName("com.calvodex.pkiop.ssh.PKILinuxUtil").getDeclaredConstructor().newInstance();
        }
        return linuxUtil;
    }
}
