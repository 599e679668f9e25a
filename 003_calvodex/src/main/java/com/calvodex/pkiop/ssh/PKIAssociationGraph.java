package com.calvodex.pkiop.ssh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.pki.util.SSHUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The associations of a key with resources and users, and of a user with keys, as graphs: the key
 * (or user) and the nodes it is linked to.
 */
public class PKIAssociationGraph
{
    private static final PKIAssociationGraph inst = new PKIAssociationGraph();

    public static PKIAssociationGraph getInstance()
    {
        return inst;
    }

    /** {KeyName, Resources: [{ResourceID, ResourceName, Users: [{UserID, UserName}]}]} of the key. */
    public Map getKeyAssociationMapping(long keyId) throws Exception
    {
        LinkedHashMap<Object, HashMap> resources = new LinkedHashMap<>();
        for (Object o : SSHUtil.getInstance().getUserKeys(new Criteria(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"), keyId, QueryConstants.EQUAL))) {
            HashMap row = (HashMap) o;
            HashMap res = resources.computeIfAbsent(row.get("ResourceID"), k -> {
                HashMap r = new HashMap();
                r.put("ResourceID", row.get("ResourceID"));
                r.put("ResourceName", row.get("ResourceName"));
                r.put("Users", new ArrayList());
                return r;
            });
            HashMap user = new HashMap();
            user.put("UserID", row.get("UserID"));
            user.put("UserName", row.get("UserName"));
            ((ArrayList) res.get("Users")).add(user);
        }
        HashMap map = new HashMap();
        map.put("KeyName", SSHUtil.getInstance().getKeyNameForKeyId(keyId));
        map.put("Resources", new ArrayList(resources.values()));
        return map;
    }

    /** {UserName, ResourceName, Keys: [{KeyID, KeyName}]} of the resource user. */
    public Map getUserAssociationMapping(long userId) throws Exception
    {
        HashMap map = SSHUtil.getInstance().getResourceNameForUserId(userId);
        ArrayList keys = new ArrayList();
        for (Object o : (ArrayList) SSHUtil.getInstance().getKeyAssociatedToUser(userId).get("Keys")) {
            HashMap row = (HashMap) o;
            HashMap key = new HashMap();
            key.put("KeyID", row.get("KeyID"));
            key.put("KeyName", row.get("KeyName"));
            keys.add(key);
        }
        map.put("Keys", keys);
        return map;
    }
}
