package com.calvodex.pki.framework.server;

/**
 * The cloud account (zaaid) the current thread works for.
 */
public class KMPCloudThreadLocal
{
    private static final ThreadLocal<String> zaaid = new ThreadLocal<>();

    public static String getZaaid()
    {
        return zaaid.get();
    }

    public static void setZaaid(String value)
    {
        zaaid.set(value);
    }

    public static void clearAllThreadLocal()
    {
        zaaid.remove();
    }
}
