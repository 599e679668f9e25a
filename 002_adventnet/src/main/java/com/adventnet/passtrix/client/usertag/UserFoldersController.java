package com.adventnet.passtrix.client.usertag;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * The folders a user sorts accounts into (Ptrx_UserFolder) and the accounts in each
 * (Ptrx_UserFolderAccount).
 */
public class UserFoldersController {

    /** The outcome of an action, sent to the client as {"result": ...}. */
    public static class Result<T> {
        public T result;

        public void setResult(T result) {
            this.result = result;
        }

        public JSONObject toJSON() {
            return new JSONObject().put("result", result);
        }
    }

    public static class Actions {
        /**
         * The user's folders (id, name) with whether the accounts are in each (isMapped): for a bulk
         * choice all of them, else any of them.
         */
        public static Result<ArrayList<JSONObject>> listFoldersCreatedByUserWithAccountMappedStatus(Long userId, String[] accountIds, Boolean fromBulk) throws Exception {
            Set<String> accounts = new HashSet<>(Arrays.asList(accountIds == null ? new String[0] : accountIds));
            ArrayList<JSONObject> folders = new ArrayList<>();
            Iterator it = PersistenceHandler.getObjects("Ptrx_UserFolder", "USERID", userId).getRows("Ptrx_UserFolder");
            while (it.hasNext()) {
                Row folder = (Row) it.next();
                Set<String> inFolder = new HashSet<>();
                Iterator members = PersistenceHandler.getObjects("Ptrx_UserFolderAccount", "FOLDERID", folder.get("FOLDERID")).getRows("Ptrx_UserFolderAccount");
                while (members.hasNext()) {
                    inFolder.add(String.valueOf(((Row) members.next()).get("ACCOUNTID")));
                }
                boolean mapped = !accounts.isEmpty() && (fromBulk ? inFolder.containsAll(accounts) : accounts.stream().anyMatch(inFolder::contains));
                folders.add(new JSONObject().put("id", folder.get("FOLDERID")).put("name", folder.get("FOLDERNAME")).put("isMapped", mapped));
            }
            Result<ArrayList<JSONObject>> result = new Result<>();
            result.setResult(folders);
            return result;
        }

        /** The user's folder (id, name, accountCount); no result for a folder that is not the user's. */
        public static Result<JSONObject> getFolderInfo(Long userId, Long folderId) throws Exception {
            Row folder = PersistenceHandler.getObjects("Ptrx_UserFolder", new Criteria(Column.getColumn("Ptrx_UserFolder", "FOLDERID"), folderId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Ptrx_UserFolder", "USERID"), userId, QueryConstants.EQUAL))).getFirstRow("Ptrx_UserFolder");
            Result<JSONObject> result = new Result<>();
            if (folder != null) {
                result.setResult(new JSONObject().put("id", folderId).put("name", folder.get("FOLDERNAME"))
                        .put("accountCount", PersistenceHandler.getObjects("Ptrx_UserFolderAccount", "FOLDERID", folderId).size("Ptrx_UserFolderAccount")));
            }
            return result;
        }
    }
}
