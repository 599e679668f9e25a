package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.landingserver.LandingServerAPI;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pkiop.ssh.DissociateUserToPrivateKeyTask;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * REST module for SSH resource users and resources. Methods report outcome through a returned map
 * or string rather than by throwing.
 */
public class SSHImpl implements RESTApiModule {
    private static Logger logger = Logger.getLogger(SSHImpl.class.getName());

    /**
     * This method is used to delete resource users from database.
     *
     * @return map holding the Status and Message of the operation
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public HashMap deleteResourceUser(String user_ids, String res_ids[], boolean isDeleteWithoutDisassociation, String loginName) throws Exception {
        HashMap sendMap = new HashMap();
        HashMap lsMap = new HashMap();
        try {
            // The landing-server call filters the requested ids and returns the rest under "uids".
            // It may also return a "Message", which later turns an otherwise successful result
            // into "Failed".
            lsMap = LandingServerAPI.getInstance().excludeLSUidDelete(user_ids, loginName);
            String uids = lsMap.get("uids").toString();
            // Every id was filtered out, so there is nothing to delete. The landing-server message
            // is passed straight back.
            if (uids == null || uids.equals("")) {
                sendMap.put("Status", "Failed");
                sendMap.put("Message", lsMap.get("Message"));
                return sendMap;
            }
            // Each comma-separated entry must parse as a long. A bad entry throws into the outer
            // catch, which leaves the returned map empty.
            String user_id[] = uids.split(",");

            // Every remaining user starts at false. This map is handed to the shared
            // SSHConnectionUtil used by all tasks below.
            HashMap usermap = new HashMap();
            for (int i = 0; i < user_id.length; i++) {
                long userId = Long.parseLong(user_id[i]);
                usermap.put(userId, false);
            }
                       
            SelectQueryImpl query = new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "MAPPINGID"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "RESOURCEID"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "REUSERID"));
            query.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"));
            // Key mappings for all requested users. With no rows there are no keys to remove from
            // remote hosts.
            Criteria userCrit = new Criteria(new Column("PKI_SSHPrivPubMappings", "REUSERID"), user_id, 8);
            query.setCriteria(userCrit);
            DataObject dataObj = PKILookupUtil.getPersistence().get(query);
            // Rows are deleted directly when the caller skips disassociation or no key is mapped
            // to any user.
            if (isDeleteWithoutDisassociation || dataObj.isEmpty()) {
                String result = "";
                PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DELETE_RESOURCE_USER;
                HashMap auditMap = new HashMap();
                auditMap.put("userName", loginName);
                auditMap.put("operation", operation);
                try {
                    Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), user_id, 8);
                    DataObject data = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", criteria);
                    Iterator itr = data.getRows("PKI_SSHResourceToUserMapping");
                    // With no user-mapping rows nothing is deleted or audited, and the returned
                    // map stays empty.
                    if (itr.hasNext()) {
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            String resourceName = PKIClientUtil.getInstance().getResourceName((Long) row.get("RESOURCEID"));
                            // Builds the audit text, e.g. "root of resource host1,admin of
                            // resource host2".
                            result += String.valueOf((Object) row.get("USERNAME")) + " of resource " + resourceName;
                            if (itr.hasNext()) {
                                result += ",";
                            }
                        }
                        auditMap.put("key_params", result);
                        // The rows are read for the audit text before they are deleted.
                        PKILookupUtil.getPersistence().delete(criteria);
                        auditMap.put("reason", "resource.users.deletion.success");
                        AuditAPI.getInstance().populatePKIAudit(auditMap);
                        sendMap.put("Status", "Success");
                        // Rows were deleted, but the landing-server message still reports the
                        // request as "Failed".
                        if (lsMap.containsKey("Message")) {
                            sendMap.put("Status", "Failed");
                            sendMap.put("Message", lsMap.get("Message"));
                        } else {
                            sendMap.put("Message", I18N.getMsg("pki.deleteresourceusers.deleteOperationSuccess", new Object[0]));
                        }
                    }
                } catch (Exception ex) {
                    // A failed deletion is audited with the same operation and user as a
                    // successful one.
                    logger.log(Level.INFO, "Exception in deleteResourceUser:", ex);
                    auditMap.put("reason", "resource.users.deletion.failed");
                    AuditAPI.getInstance().populatePKIAudit(auditMap);
                    sendMap.put("Status", "Failed");
                    sendMap.put("Message", I18N.getMsg("pki.deleteresourceusers.deleteOperationfailed", new Object[0]));
                }
            } else {
                // Collect the comma separated private key ids of each user
                Iterator userItr = dataObj.getRows("PKI_SSHPrivPubMappings");
                // Groups key ids by user. For rows (user 7, key 3), (7, 5) and (9, 4) the result
                // is {7: "3,5", 9: "4"}.
                HashMap keyMap = new HashMap();
                while (userItr.hasNext()) {
                    Row keyUserRow = (Row) userItr.next();
                    long keyId = (Long) keyUserRow.get("PRIVATEKEYID");
                    long userId = (Long) keyUserRow.get("REUSERID");
                    String keyStr = "";
                    if (keyMap.containsKey(userId)) {
                        String innerStr = (String) keyMap.get(userId);
                        innerStr += "," + keyId;
                        keyMap.put(userId, innerStr);
                    } else {
                        keyStr = String.valueOf(keyId);
                        keyMap.put(userId, keyStr);
                    }
                }
                String keys_list = null;
                ArrayList<Long> users_list = null;
                // The count of distinct users with keys. Every task receives this same total.
                int totalUserCount = keyMap.size();
                ScheduledThreadPoolExecutor assoSCheduler = PKIClientUtil.getInstance().getAssoExecutor();
                int actCount = assoSCheduler.getActiveCount();
                // If five or more tasks are already active, the whole request is refused and no
                // task is scheduled.
                if (actCount < 0 || actCount >= 5) {
                    sendMap.put("Status", "Failed");
                    sendMap.put("Message", I18N.getMsg("pki.keydisassociation.alreadyOneProcessIsInProgress", new Object[0]));
                } else {

                    // One connection helper and user map are shared by all tasks of this request.
                    SSHConnectionUtil sshConObj = new SSHConnectionUtil();
                    sshConObj.userMap = usermap;
                    Iterator iterator = keyMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        try {
                            keys_list = (String) entry.getValue();
                            users_list = new ArrayList<Long>();
                            users_list.add(Long.valueOf(entry.getKey().toString()));
                            long userid = Long.parseLong(entry.getKey().toString());
                            // Only the first mapped resource of each user is used to find the host
                            // and port.
                            Criteria new_criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), userid, 0);
                            DataObject new_doi = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", new_criteria);
                            long res_id = (Long) new_doi.getFirstValue("PKI_SSHResourceToUserMapping", "RESOURCEID");
                            String host = PKIClientUtil.getInstance().getResourceName(res_id);
                            int port = PKIClientUtil.getInstance().getSSHResourcePort(res_id);
                            DissociateUserToPrivateKeyTask executor = new DissociateUserToPrivateKeyTask(host, port, keys_list, users_list, res_id, false, true, sshConObj, totalUserCount, res_ids, loginName, false);
                            assoSCheduler.execute(executor);
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception in deleteResourceUser", ex);
                        }
                    }

                    // "Success" here means the tasks were queued, not that they finished.
                    sendMap.put("Status", "Success");
                    if (lsMap.containsKey("Message")) {
                        sendMap.put("Status", "Failed");
                        sendMap.put("Message", lsMap.get("Message"));
                    } else {
                        sendMap.put("Message", I18N.getMsg("pki.deleteresourceusers.deleteOperationStarted", new Object[0]));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in deleteResourceUser:", ex);
        }
        return sendMap;
    }

    /**
     * Removes SSH data for the given resources. A resource of type "both" is kept and turned into
     * "ssl"; any other type is deleted. Returns the names of the resources found, comma separated.
     */
    public String deleteResourcesWithoutDisassociation(Object[] resids) throws Exception {
        String result = "";
        PKILookupUtil.getPersistence();
        Criteria criteria = null;
        DataObject dobj = null;
        ArrayList resIdsToBeDeleted = new ArrayList();
        criteria = new Criteria(new Column("SSHResourceInfo", "RESOURCEID"), resids, 8);
        dobj = PKILookupUtil.getPersistence().get("SSHResourceInfo", criteria);
        // A delete is issued only when matching rows exist.
        if (!dobj.isEmpty()) {
            PKILookupUtil.getPersistence().delete(criteria);
        }
        criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), resids, 8);
        dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", criteria);
        if (!dobj.isEmpty()) {
            PKILookupUtil.getPersistence().delete(criteria);
        }
        // Each resource is looked up on its own, because the type decides whether it is kept or
        // deleted.
        for (int i = 0; i < resids.length; i++) {
            criteria = new Criteria(new Column("Resources", "RESOURCEID"), resids[i], 0);
            dobj = PKILookupUtil.getPersistence().get("Resources", criteria);
            if (!dobj.isEmpty()) {
                result += dobj.getFirstValue("Resources", "RESOURCENAME").toString();
                if ((i + 1) < resids.length) {
                    result += ",";
                }
                String res_type = dobj.getFirstValue("Resources", "RESOURCETYPE").toString();
                // Keeping the row as "ssl" preserves the SSL side of a resource that served both.
                if (res_type.equals("both")) {
                    Row row = dobj.getFirstRow("Resources");
                    row.set("RESOURCETYPE", "ssl");
                    dobj.updateRow(row);
                    PKILookupUtil.getPersistence().update(dobj);
                } else {
                    resIdsToBeDeleted.add(resids[i]);
                }
            }
        }
        // Remaining resources are removed in one delete. The call is skipped when the list is
        // empty.
        if (resIdsToBeDeleted.size() != 0) {
            criteria = new Criteria(new Column("Resources", "RESOURCEID"), resIdsToBeDeleted.toArray(), 8);
            PKILookupUtil.getPersistence().delete(criteria);
        }
        return result;
    }

    /**
     * Returns "Selected", the resources mapped to the key, and "Listed", the ssh resources
     * filtered against the selected names. "Selected" is absent when the key has no mappings.
     * Returns null on any exception.
     */
    public HashMap getselectedresources(long key_id) {
        try {
            HashMap map = new HashMap();
            Criteria criteria = new Criteria(new Column("PKI_SSHPrivMappings", "PRIVATEKEYID"), key_id, 0);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_SSHPrivMappings"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivMappings", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivMappings", "PRIVATEKEYID"));
            queryImpl.addSelectColumn(new Column("Resources", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("Resources", "RESOURCENAME"));
            queryImpl.setCriteria(criteria);
            queryImpl.addJoin(new Join("PKI_SSHPrivMappings", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2));
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            // When the key has no mappings, res stays an empty array and the second query still
            // runs with it.
            String res[] = {};
            ArrayList list = new ArrayList();
            Iterator itr = null;
            if (!dobj.isEmpty()) {
                itr = dobj.getRows("Resources");
                int c = 0;
                int size = dobj.size("Resources");
                // Sized to the joined Resources rows so every name has a slot.
                res = new String[size];
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    res[c++] = (String) row.get("RESOURCENAME");
                    HashMap sel_map = new HashMap();
                    sel_map.put("ResourceName", row.get("RESOURCENAME"));
                    sel_map.put("ResourceId", row.get("RESOURCEID"));
                    list.add(sel_map);
                }
                map.put("Selected", list);
            }

            // The filter uses resource names, not ids, together with the "ssh" type condition.
            criteria = new Criteria(new Column("Resources", "RESOURCENAME"), res, 9);
            criteria = criteria.and(new Criteria(new Column("Resources", "RESOURCETYPE"), "ssh", 0));
            dobj = PKILookupUtil.getPersistence().get("Resources", criteria);
            itr = dobj.getRows("Resources");
            list = new ArrayList();
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                HashMap li_map = new HashMap();
                li_map.put("ResourceName", row.get("RESOURCENAME"));
                li_map.put("ResourceId", row.get("RESOURCEID"));
                list.add(li_map);
            }
            map.put("Listed", list);
            return map;
        } catch (Exception ex) {
            logger.log(Level.FINEST, "Exception in getselectedresources : ", ex);
            return null;
        }
    }
}
