package com.calvodex.pki.ssl;

/**
 * Rediscovery of certificates already on record.
 */
public class PKICertificateRediscoveryUtil
{
    /** Seconds the server waits for an agent's domain rediscovery. */
    public static int agent_TIMEOUT_REDISC_DOMAIN = 300;
}
