package com.calvodex.pkiop.resourceGroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.api.impl.SSHImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Groups of SSH keys (PKI_KeysGroup), used to rotate or report on many keys at once.
 */
public class KeysGroupManagement extends GroupManagement
{
    private static final KeysGroupManagement inst = new KeysGroupManagement();

    private KeysGroupManagement()
    {
        super("PKI_KeysGroup", "KEYS_GROUP", "KG_DESCRIPTION", "KEY_ID", "SELECTEDKEYS");
    }

    public static KeysGroupManagement getInstance()
    {
        return inst;
    }

    /** tmap: LoginId, UserName, KEYS_GROUP_NAME, KG_DESCRIPTION, SELECTEDKEYS, IS_EDIT_VIEW (and KEYS_GROUP_ID). */
    public HashMap addKeysGroup(HashMap tmap) throws Exception
    {
        return add(tmap);
    }

    public void exeAddKeysGroup(ApiRequestParams params) throws Exception
    {
        addFromRequest(params);
    }

    public void exeDeleteKeysGroup(ApiRequestParams params) throws Exception
    {
        delete(params);
    }

    public HashMap getKeysGroupList(String loginName) throws Exception
    {
        return list(loginName);
    }

    /** {KEYS_GROUP_NAME, KG_DESCRIPTION, Keys: [{KeyID, KeyName}]} of the group. */
    public HashMap getKeysGroupKeysList(String groupId, ApiRequestParams params) throws Exception
    {
        HashMap map = details(groupId);
        ArrayList keys = keys(SSHUtil.getInstance().getKeysGroupCriteria(groupId));
        map.remove("SELECTEDKEYS");
        map.put("Keys", keys);
        return map;
    }

    /** The group with its keys as Selected and the other keys as Listed, for editing. */
    public HashMap editView(String groupId, String loginName) throws Exception
    {
        HashMap map = details(groupId);
        map.putAll(SSHImpl.getInstance().getSelectedKeysList((String) map.remove("SELECTEDKEYS")));
        return map;
    }

    /** Sends the keys whose name contains searchtext: {Keys: [{KeyID, KeyName}]}. */
    public void getMatchingKeysList(ApiRequestParams params) throws Exception
    {
        String text = params.request.getParameter("searchtext");
        Criteria criteria = text == null || text.isEmpty() ? null : new Criteria(new Column("PKI_SSHPrivPubKeys", "KEYNAME"), text, QueryConstants.CONTAINS);
        ArrayList keys = keys(criteria);
        HashMap map = new HashMap();
        map.put("Keys", keys);
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    /** [{KeyID, KeyName}] of the keys the API user sees that meet the criteria. */
    private static ArrayList keys(Criteria criteria) throws Exception
    {
        ArrayList keys = new ArrayList();
        for (Iterator it = SSHUtil.getInstance().getSSHKeysListDO(criteria, PKIApiAuthentication.getInstance().getLoginName()).getRows("PKI_SSHPrivPubKeys"); it.hasNext();) {
            Row row = (Row) it.next();
            HashMap key = new HashMap();
            key.put("KeyID", row.get("PRIVATEKEYID"));
            key.put("KeyName", row.get("KEYNAME"));
            keys.add(key);
        }
        return keys;
    }
}
