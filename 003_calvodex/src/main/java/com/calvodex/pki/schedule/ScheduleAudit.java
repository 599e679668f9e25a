package com.calvodex.pki.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;

/**
 * The audit of scheduled runs (PKIScheduleAudit).
 */
public class ScheduleAudit
{
    private static final ScheduleAudit inst = new ScheduleAudit();

    public static ScheduleAudit getInstance()
    {
        return inst;
    }

    public void setPKIScheduleAuditStatus(String status, Long scheduleAuditId) throws Exception
    {
        DataObject dobj = PKILookupUtil.getPersistence().get("PKIScheduleAudit", new Criteria(new Column("PKIScheduleAudit", "SCHEDULEAUDIT_ID"), scheduleAuditId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("PKIScheduleAudit");
        if (row != null) {
            row.set("STATUS", status);
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);
        }
    }
}
