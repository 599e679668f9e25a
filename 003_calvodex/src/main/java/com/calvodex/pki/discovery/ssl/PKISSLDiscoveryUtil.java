package com.calvodex.pki.discovery.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKILookupUtil;

import java.util.HashMap;

/**
 * The servers and paths of Linux path discoveries (PKI_LinuxPathInfo), kept for rediscovery and
 * schedules; passwords and key files are stored encrypted.
 */
public class PKISSLDiscoveryUtil
{
    private static final PKISSLDiscoveryUtil inst = new PKISSLDiscoveryUtil();

    public static PKISSLDiscoveryUtil getInstance()
    {
        return inst;
    }

    /** Keeps the server and path of a discovery (scheduleId when a schedule runs it): its id. */
    public Long addLinuxServerPathInfo(int osType, String serverName, String userName, int port, boolean isKey, String password, String keyFileName, String keyContent, String keyPassphrase, String path, Long scheduleId, int lbType) throws Exception
    {
        DataObject dobj = new WritableDataObject();
        Row row = new Row("PKI_LinuxPathInfo");
        row.set("OS_TYPE", osType);
        row.set("LB_TYPE", lbType);
        row.set("SERVERNAME", serverName);
        row.set("USERNAME", userName);
        row.set("PORT", port);
        row.set("IS_SSHKEY", isKey);
        row.set("PASSWORD", KMPMgmtUtil.encryptPassword(isKey ? keyPassphrase : password));
        row.set("KEYFILE_NAME", keyFileName);
        row.set("KEY_FILE", isKey ? KMPMgmtUtil.getEncryptedKeyStream(keyContent) : null);
        row.set("PATH", path);
        row.set("SCHEDULE_ID", scheduleId);
        row.set("CREATED_BY", PKIApiAuthentication.getInstance().getLoginName());
        dobj.addRow(row);
        PKILookupUtil.getPersistence().add(dobj);
        return (Long) row.get("PATH_INFO_ID");
    }

    /**
     * The kept server and path: SERVERNAME, USERNAME, PATH, PORT, PASSWORD (clear; the key's
     * passphrase for a key), LB_TYPE, IS_SSHKEY, KEYFILE_NAME, KEY_FILE (encrypted), OS_TYPE,
     * SELECTED_FILES (one per line), CREATED_BY; empty when there is none.
     */
    public HashMap linuxFileDiscInfo(long pathInfoId) throws Exception
    {
        Row row = PKILookupUtil.getPersistence().get("PKI_LinuxPathInfo", new Criteria(new Column("PKI_LinuxPathInfo", "PATH_INFO_ID"), pathInfoId, QueryConstants.EQUAL)).getFirstRow("PKI_LinuxPathInfo");
        HashMap map = new HashMap();
        if (row != null) {
            for (Object column : row.getColumns()) {
                map.put(column, row.get((String) column));
            }
            map.put("PASSWORD", KMPMgmtUtil.decryptPassword((String) row.get("PASSWORD")));
        }
        return map;
    }
}
