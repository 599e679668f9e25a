package com.adventnet.passtrix.organization;

import com.adventnet.passtrix.MSPConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Organizations and the block of ids each owns: organization n holds the ids from
 * (n - 1) * ID_RANGE_SIZE + 1 to n * ID_RANGE_SIZE, so the MSP organization (1) holds the first block.
 */
public class OrganizationUtil {
    public static final long ID_RANGE_SIZE = 1_000_000_000_000L;
    private static final OrganizationUtil INSTANCE = new OrganizationUtil();

    public static OrganizationUtil getInstance() {
        return INSTANCE;
    }

    public static String getMSPOrgId() {
        return MSPConstants.MSPORGID.toString();
    }

    public static String getOrganizationName(Long orgId) throws DataAccessException {
        return (String) PersistenceHandler.getObjects("Ptrx_OrganizationDetails", "ORGANIZATIONID", orgId).getFirstValue("Ptrx_OrganizationDetails", "ORGANIZATIONNAME");
    }

    /** The organization's display name, its login URL name. */
    public static String getOrgDisplayName(String orgId) throws DataAccessException {
        return (String) PersistenceHandler.getObjects("Ptrx_OrganizationDetails", "ORGANIZATIONID", Long.valueOf(orgId)).getFirstValue("Ptrx_OrganizationDetails", "LOGINURL");
    }

    /** True for a user of the MSP organization, the one that manages the others. */
    public boolean isMSPUser(Long userId) {
        return MSPConstants.MSPORGID.equals(MSPUtil.getOrgIdForGivenId(userId));
    }

    public static Long[] getIdRange(Long orgId) {
        return new Long[]{(orgId - 1) * ID_RANGE_SIZE + 1, orgId * ID_RANGE_SIZE};
    }

    /** The organization whose agents use the key (Ptrx_OrgAgentKey); null for an unknown key. */
    public static String getOrgIdForAgentKey(String agentKey) {
        try {
            Object orgId = PersistenceHandler.getObjects("Ptrx_OrgAgentKey", "AGENTKEY", agentKey).getFirstValue("Ptrx_OrgAgentKey", "ORGANIZATIONID");
            return orgId == null ? null : orgId.toString();
        } catch (DataAccessException e) {
            return null;
        }
    }

    /** The key the organization's agents present; made at random the first time. */
    public static String getAgentKeyForOrgId(String orgId) throws DataAccessException {
        DataObject dobj = PersistenceHandler.getObjects("Ptrx_OrgAgentKey", "ORGANIZATIONID", Long.valueOf(orgId));
        if (dobj.isEmpty()) {
            Row row = new Row("Ptrx_OrgAgentKey");
            row.set("ORGANIZATIONID", Long.valueOf(orgId));
            row.set("AGENTKEY", new java.math.BigInteger(96, new java.security.SecureRandom()).toString(36));
            dobj.addRow(row);
            PersistenceHandler.update(dobj);
        }
        return (String) dobj.getFirstValue("Ptrx_OrgAgentKey", "AGENTKEY");
    }

    /** A piece of work that runs with the organization filter off. */
    public interface OrgFilterSkippedBlock {
        Object execute(Object input) throws Exception;
    }

    /** Runs the block with the organization filter skipped on this thread, then puts the flag back. */
    public static Object doThisWhileSkippingOrganizationFilter(OrgFilterSkippedBlock block) throws Exception {
        String previous = PMPThreadLocal.getSkipOrganizationFilter();
        PMPThreadLocal.setSkipOrganizationFilter("true");
        try {
            return block.execute(null);
        } finally {
            PMPThreadLocal.setSkipOrganizationFilter(previous);
        }
    }

    /** Organization id to its id range, for every organization in Ptrx_OrganizationDetails. */
    public HashMap<Long, Long[]> getOrganizationIdRange() throws Exception {
        HashMap<Long, Long[]> ranges = new HashMap<>();
        DataObject orgs = (DataObject) doThisWhileSkippingOrganizationFilter(input -> DataAccess.get("Ptrx_OrganizationDetails", null));
        Iterator it = orgs.getRows("Ptrx_OrganizationDetails");
        while (it.hasNext()) {
            Long orgId = (Long) ((Row) it.next()).get("ORGANIZATIONID");
            ranges.put(orgId, getIdRange(orgId));
        }
        return ranges;
    }

    /** The organization whose login URL name this is; null when there is none. */
    public Long getOrganizationId(String loginUrlName) throws DataAccessException {
        return (Long) PersistenceHandler.getObjects("Ptrx_OrganizationDetails", "LOGINURL", loginUrlName).getFirstValue("Ptrx_OrganizationDetails", "ORGANIZATIONID");
    }
}
