package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.organization.OrganizationUtil;

/**
 * The trash, Ptrx_Trash: what users deleted, kept until it is emptied.
 */
public class TrashHandler {

    /** Deletes every item in the trash: of all organizations, or of the organization on this thread. */
    public static void emptyTrash(boolean allOrganizations) throws Exception {
        OrganizationUtil.OrgFilterSkippedBlock empty = input -> PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_Trash", "TRASHID"), null, QueryConstants.NOT_EQUAL));
        if (allOrganizations) {
            OrganizationUtil.doThisWhileSkippingOrganizationFilter(empty);
        } else {
            empty.execute(null);
        }
    }
}
