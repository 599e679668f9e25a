package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The columns that hold secrets the product encrypts, as table.column to table, and the users' own
 * key stores, for re-encrypting them under a new key or encryption class.
 */
public class KeyRotationUtils {

    private static Hashtable<String, String> columns(String... tableColumns) {
        Hashtable<String, String> columns = new Hashtable<>();
        for (String tableColumn : tableColumns) {
            columns.put(tableColumn, tableColumn.substring(0, tableColumn.indexOf('.')));
        }
        return columns;
    }

    /** Text columns under the product key; a user's key in Ptrx_PersonalSettings is one of them. */
    public static Hashtable<String, String> setEncryptedColumns() {
        return columns("Ptrx_ProxySettings.PASSWORD", "Ptrx_PersonalSettings.UNPACKKEY");
    }

    /** Binary columns under the product key: none in this build. */
    public static Hashtable<String, String> setEncryptedBlobColumns() {
        return columns();
    }

    /** Columns of users' personal data, keyed by USERID: none in this build. */
    public static Hashtable<String, String> setPersonalEncryptedColumns() {
        return columns();
    }

    /** The key store of each user who keeps one (storage type OwnKeyStore), readable under the current key. */
    public static Hashtable<Long, String> setUsersOwnKeyStore() throws Exception {
        Hashtable<Long, String> keyStores = new Hashtable<>();
        Iterator it = PersistenceHandler.getObjects("Ptrx_PersonalSettings", "STORAGETYPE", "OwnKeyStore").getRows("Ptrx_PersonalSettings");
        while (it.hasNext()) {
            Long userId = (Long) ((Row) it.next()).get("USERID");
            keyStores.put(userId, PMPAPI.getInstance().getPMPED().decryptPassword(PersistenceHandler.getUnpackKey(userId)));
        }
        return keyStores;
    }
}
