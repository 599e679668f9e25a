package com.adventnet.passtrix.pki;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The password manager's side of the key manager: the accounts of the password manager that stand
 * for the key manager's resource users.
 */
public class PKIDataProcessor {

    /**
     * {login name, password} of the password manager account of the resource user (the account of
     * that name on the resource of the same name); null when there is none.
     */
    public static String[] getPasswordForPKIAccount(long resUserId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSHResourceToUserMapping"));
        sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "*"));
        sq.addSelectColumn(new Column("Resources", "*"));
        sq.addJoin(new Join("PKI_SSHResourceToUserMapping", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), resUserId, QueryConstants.EQUAL));
        DataObject user = PersistenceHandler.persistence.get(sq);
        if (user.isEmpty()) {
            return null;
        }
        String userName = (String) user.getFirstValue("PKI_SSHResourceToUserMapping", "USERNAME");
        sq = new SelectQueryImpl(new Table("Ptrx_Account"));
        sq.addSelectColumn(new Column("Ptrx_Account", "*"));
        sq.addSelectColumn(new Column("Ptrx_Resource", "*"));
        sq.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("Ptrx_Resource", "RESOURCENAME"), user.getFirstValue("Resources", "RESOURCENAME"), QueryConstants.EQUAL)
                .and(new Criteria(new Column("Ptrx_Account", "LOGINNAME"), userName, QueryConstants.EQUAL)));
        Row account = PersistenceHandler.persistence.get(sq).getFirstRow("Ptrx_Account");
        if (account == null || account.get("PASSWDID") == null) {
            return null;
        }
        return new String[]{userName, PersistenceHandler.getPassword((Long) account.get("PASSWDID"))};
    }
}
