/*
 * Holds the state of one path discovery run. The constructor fixes what is scanned, setServerInfo
 * supplies the connection, and each file is reported through checkAndAddValidSSL or
 * addToDiscoveredList. Accepted certificates collect in validItems. Files without a storable
 * certificate wait in a buffer until flush writes them as PKI_DiscoveryStakeHolder rows; for a run
 * with file selection, flush also saves the selected files on the path record. The reporting
 * methods and flush share the instance lock, so a flush never runs while an item is being added.
 */
package com.calvodex.pki.discovery.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One discovery of the certificate files under a path of a Linux or Mac server or a load balancer
 * (lbType 0 Linux shell, 1 and 2 load balancer shells, 3 Citrix, 4 FortiGate; osType 0 load
 * balancer, 1 Linux, 2 Mac). The files' outcomes are kept per discovery (PKI_DiscoveryStakeHolder);
 * the valid certificates go into the inventory at the end.
 */
public class PKILinuxPathSSLDiscovery
{
    private static Logger logger = Logger.getLogger(PKILinuxPathSSLDiscovery.class.getName());
    public long discoveryAuditId;
    public Long pathInfoId;
    public String path;
    public int lbType;
    public int osType;
    public Long loginId;
    public String startedBy;
    public boolean byPassProxy;
    public boolean citrixvaultcheck;
    public String lbpasswordsservername;
    public String machineName;
    public String userName;
    public String password;
    public String keyContent;
    public String keyPassphrase;
    /**
     * The SSH port used when setServerInfo is never called.
     */
    public int port = 22;
    /**
     * The files picked by the user; flush stores them on the path record, joined by newlines.
     */
    public ArrayList<String> selectedFiles = new ArrayList<>();
    public Long scheduleId;
    public Long scheduleAuditId;
    public boolean isRediscovery;
    public boolean isWithFileSelection;
    public String cNameToRedisc;
    public String rediscKeyPass;
    public HashMap sslIdsToFileNamesMapping = new HashMap();
    /**
     * The certificates kept for the inventory; only checkAndAddValidSSL adds to this list, under
     * the instance lock.
     */
    public final List<PKILinuxPathSSLDiscoveryItem> validItems = new ArrayList<>();
    /**
     * Outcomes waiting for flush; the list is emptied on each flush.
     */
    private final List<PKILinuxPathSSLDiscoveryItem> unflushed = new ArrayList<>();

    public PKILinuxPathSSLDiscovery(long discoveryAuditId, Long pathInfoId, String path, int lbType, int osType, Long loginId, String startedBy, boolean byPassProxy, boolean citrixvaultcheck, String lbpasswordsservername)
    {
        this.discoveryAuditId = discoveryAuditId;
        this.pathInfoId = pathInfoId;
        this.path = path;
        this.lbType = lbType;
        this.osType = osType;
        this.loginId = loginId;
        this.startedBy = startedBy;
        this.byPassProxy = byPassProxy;
        this.citrixvaultcheck = citrixvaultcheck;
        this.lbpasswordsservername = lbpasswordsservername;
    }

    /**
     * Must run before getSSHClientAuthenticationCrentialList, which reads these fields.
     */
    public void setServerInfo(String machineName, String userName, String password, String keyContent, String keyPassphrase, int port)
    {
        this.machineName = machineName;
        this.userName = userName;
        this.password = password;
        this.keyContent = keyContent;
        this.keyPassphrase = keyPassphrase;
        this.port = port;
    }

    /** The SSH credential of the server: its key when one is kept, else its password. */
    public ArrayList getSSHClientAuthenticationCrentialList()
    {
        // A non-empty keyContent wins even when a password is also set; a null or empty key falls
        // back to the password.
        return keyContent != null && !keyContent.isEmpty() ? SSHConnectionUtil.generateCredentialList(userName, keyContent, keyPassphrase) : SSHConnectionUtil.generateCredentialList(userName, password);
    }

    /** The discovery's status (an audit message or SUCCESS/FAILURE). */
    public void setStatus(String status)
    {
        // Failures are logged and swallowed, so a status update never stops the discovery. An
        // unknown audit id changes nothing.
        try {
            DataObject dobj = PKILookupUtil.getPersistence().get("PKIDiscoveryAudit", new Criteria(new Column("PKIDiscoveryAudit", "DISCOVERYAUDITID"), discoveryAuditId, QueryConstants.EQUAL));
            Row row = dobj.getFirstRow("PKIDiscoveryAudit");
            if (row != null) {
                row.set("STATUS", status);
                dobj.updateRow(row);
                PKILookupUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Cannot set the discovery status", ex);
        }
    }

    /** Keeps the outcome of a file that gives no certificate to store (type as the item's). */
    public synchronized void addToDiscoveredList(PKILinuxPathSSLDiscoveryItem item, int type)
    {
        // The item is only buffered here; nothing reaches the database until flush.
        unflushed.add(item);
    }

    /** Marks a certificate new or stored already and keeps it for the inventory. */
    public synchronized void checkAndAddValidSSL(PKILinuxPathSSLDiscoveryItem item)
    {
        try {
            // Items without a chain keep the type they were built with.
            if (item.chain != null) {
                // The leaf certificate at index 0 supplies both the subject and the serial. The
                // serial is written as upper-case hex, so serial 255 becomes "FF".
                String cName = item.chain[0].getSubjectX500Principal().getName();
                String serial = item.chain[0].getSerialNumber().toString(16).toUpperCase();
                cName = com.calvodex.pki.discovery.SSLDiscovery.getInstance().getCommonName(cName);
                item.sslDuplicateType = PKIClientUtil.getInstance().getSSLCertId(cName, null, serial) != 0 ? PKILinuxPathSSLDiscoveryItem.STORED : PKILinuxPathSSLDiscoveryItem.NEW;
                if (item.sslDuplicateType == PKILinuxPathSSLDiscoveryItem.STORED) {
                    item.auditMessage = I18N.getMsg("pki.discovery.certificate.alreadyexists", cName);
                }
            }
        } catch (Exception ex) {
            // A failed lookup is logged and the item keeps its earlier type, so it is still kept
            // below.
            logger.log(Level.INFO, "Cannot look up the discovered certificate", ex);
        }
        // Keystores still waiting for their password are never put in the inventory list.
        if (item.sslDuplicateType != PKILinuxPathSSLDiscoveryItem.KEYSTORE) {
            validItems.add(item);
        }
    }

    /** Writes the outcomes kept since the last flush, and the files selected, to the database. */
    public synchronized void flush()
    {
        try {
            DataObject dobj = new WritableDataObject();
            // Each buffered item becomes one row. KEYSTORE items get status "KeyStore" and all
            // others get "Failure"; any keystore bytes are stored encrypted in FILE_CONTENT.
            for (PKILinuxPathSSLDiscoveryItem item : unflushed) {
                Row row = new Row("PKI_DiscoveryStakeHolder");
                row.set("DISCOVERYAUDITID", discoveryAuditId);
                row.set("NAME", item.fileName);
                row.set("STATUS", item.sslDuplicateType == PKILinuxPathSSLDiscoveryItem.KEYSTORE ? "KeyStore" : "Failure");
                row.set("MESSAGE", item.auditMessage);
                if (item.keyStore != null) {
                    row.set("FILE_CONTENT", KMPMgmtUtil.encryptCert(new ByteArrayInputStream(item.keyStore)));
                }
                dobj.addRow(row);
            }
            // The buffer is emptied before the write, so a later flush does not write the same
            // items again.
            unflushed.clear();
            // Rows are written only when there are some and the audit id is not -1; otherwise the
            // built rows are dropped.
            if (discoveryAuditId != -1L && !dobj.isEmpty()) {
                PKILookupUtil.getPersistence().add(dobj);
            }
            // Selected files are saved only for a run tied to a path record and started with file
            // selection. For example, ["a.pem", "b.crt"] is stored as "a.pem" and "b.crt" on
            // separate lines.
            if (pathInfoId != null && isWithFileSelection) {
                DataObject info = PKILookupUtil.getPersistence().get("PKI_LinuxPathInfo", new Criteria(new Column("PKI_LinuxPathInfo", "PATH_INFO_ID"), pathInfoId, QueryConstants.EQUAL));
                Row row = info.getFirstRow("PKI_LinuxPathInfo");
                if (row != null) {
                    row.set("SELECTED_FILES", String.join("\n", selectedFiles));
                    info.updateRow(row);
                    PKILookupUtil.getPersistence().update(info);
                }
            }
        } catch (Exception ex) {
            // Any failure, in either write, is logged and not rethrown.
            logger.log(Level.INFO, "Cannot store the discovered files", ex);
        }
    }

    /**
     * The shared failure answer: Status "Failed" with the localized message for the machine, or
     * the message key itself when the lookup fails.
     */
    private HashMap unsupported()
    {
        HashMap map = new HashMap();
        map.put("Status", "Failed");
        try {
            map.put("Message", I18N.getMsg("pki.discovery.lb.restapi.notavailable", machineName));
        } catch (Exception ex) {
            map.put("Message", "pki.discovery.lb.restapi.notavailable");
        }
        return map;
    }

    /** Citrix vault (lbType 3): its REST API is not reached from this server. */
    public HashMap citrixVaultData(String sessionId)
    {
        return unsupported();
    }

    /**
     * Unlike the other Citrix calls, this one answers an empty map with no Status.
     */
    public HashMap citrixVaultData(String fileName, String sessionId, boolean unused)
    {
        return new HashMap();
    }

    public HashMap citrixRESTAPIGetFileNames(String sessionId)
    {
        return unsupported();
    }

    public HashMap getCitrixFileInputStream(String fileName, String sessionId)
    {
        return unsupported();
    }

    /** FortiGate (lbType 4): its REST API is not reached from this server. */
    public HashMap fortigateRESTAPIGetFileNames()
    {
        return unsupported();
    }

    public HashMap fortigateFile(String fileName, boolean byPassProxy, HashMap certMap)
    {
        return unsupported();
    }
}
