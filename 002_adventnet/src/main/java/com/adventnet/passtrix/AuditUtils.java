package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reading the audit trail and its operation types.
 */
public class AuditUtils {
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The id of the audit operation of that name; -1 when there is none. */
    public static Long getAuditOperationTypeId(String operationType) throws DataAccessException {
        Object id = PersistenceHandler.getObjects("Ptrx_AuditOperation", "OPERATIONTYPE", operationType).getFirstValue("Ptrx_AuditOperation", "OPERATIONID");
        return id == null ? -1L : (Long) id;
    }

    /**
     * Audit records, newest first, under "Details". AUDITTYPE RESOURCE or USER picks one trail;
     * DURATION TODAY, LAST_7_DAYS or LAST_30_DAYS, DATE (yyyy-MM-dd), or STARTTIME and ENDTIME
     * (epoch milliseconds) bound the time; AUDITID returns only newer records; STARTINDEX (from 1)
     * and LIMIT page them. Null (the caller's audit failure) when DATE is not such a date.
     */
    public static HashMap getAuditJson(Integer startIndex, Integer limit, String loginUser, String auditType, String duration,
            Long lastSyncedId, String date, Long startTime, Long endTime) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(MSPUtil.getAuditTableName()));
        query.addSelectColumn(Column.getColumn(MSPUtil.getAuditTableName(), "*"));
        Criteria criteria = null;
        if (auditType != null) {
            criteria = and(criteria, new Criteria(col("AUDITTYPE"), auditType, QueryConstants.EQUAL, false));
        }
        long now = System.currentTimeMillis();
        if ("TODAY".equalsIgnoreCase(duration)) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            long startOfDay = dayFormat.parse(dayFormat.format(new Date(now)), new ParsePosition(0)).getTime();
            criteria = and(criteria, new Criteria(col("AUDITTIME"), new Timestamp(startOfDay), QueryConstants.GREATER_EQUAL));
        } else if ("LAST_7_DAYS".equalsIgnoreCase(duration)) {
            criteria = and(criteria, new Criteria(col("AUDITTIME"), new Timestamp(now - 7 * DAY), QueryConstants.GREATER_EQUAL));
        } else if ("LAST_30_DAYS".equalsIgnoreCase(duration)) {
            criteria = and(criteria, new Criteria(col("AUDITTIME"), new Timestamp(now - 30 * DAY), QueryConstants.GREATER_EQUAL));
        }
        if (date != null) {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd").parse(date, new ParsePosition(0));
            if (parsed == null) {
                return null;
            }
            long day = parsed.getTime();
            criteria = and(criteria, new Criteria(col("AUDITTIME"), new Timestamp[]{new Timestamp(day), new Timestamp(day + DAY - 1)}, QueryConstants.BETWEEN));
        }
        if (startTime != null && endTime != null) {
            criteria = and(criteria, new Criteria(col("AUDITTIME"), new Timestamp[]{new Timestamp(startTime), new Timestamp(endTime)}, QueryConstants.BETWEEN));
        }
        if (lastSyncedId != null) {
            criteria = and(criteria, new Criteria(col("AUDITID"), lastSyncedId, QueryConstants.GREATER_THAN));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(col("AUDITID"), false));
        if (limit != null) {
            query.setRange(new Range(startIndex == null ? 1 : startIndex, limit));
        }
        List<Map<String, Object>> records = new ArrayList<>();
        Iterator it = PersistenceHandler.persistence.get(query).getRows(MSPUtil.getAuditTableName());
        while (it.hasNext()) {
            Map<String, Object> record = new LinkedHashMap<>(((Row) it.next()).getValues());
            Object time = record.get("AUDITTIME");
            record.put("AUDITTIME", time == null ? null : ((Timestamp) time).getTime());
            records.add(record);
        }
        HashMap result = new LinkedHashMap();
        result.put("Details", records);
        return result;
    }

    /** The login name of the user who created the discovery schedule of the task instance. */
    public static String getScheduleCreatedUserName(Long instanceId) throws DataAccessException {
        Object schTaskId = PersistenceHandler.getObjects("Ptrx_ResDiscoverySchedule", "INSTANCEID", instanceId).getFirstValue("Ptrx_ResDiscoverySchedule", "SCHTASKID");
        return schTaskId == null ? null : (String) PersistenceHandler.getObjects("Ptrx_SchResDiscoveryTask", "SCHTASKID", schTaskId).getFirstValue("Ptrx_SchResDiscoveryTask", "USERNAME");
    }

    /** That user's id; 0 when the user no longer exists. */
    public static Long getScheduleCreatedUserId(Long instanceId) throws DataAccessException {
        return PersistenceHandler.getUserId(getScheduleCreatedUserName(instanceId));
    }

    private static Column col(String name) {
        return Column.getColumn(MSPUtil.getAuditTableName(), name);
    }

    private static Criteria and(Criteria criteria, Criteria more) {
        return criteria == null ? more : criteria.and(more);
    }

    /**
     * The number (1-based, into AuditConstants.AUDIT_DATE_FORMAT) of the date format chosen for the
     * audit type's records (ResourceAudit, UserAudit, TaskAudit, RecordedSessionsAudit): the
     * <audit>_DATE_FORMAT setting, 1 when unset. Purged records keep the same format.
     */
    public static String getAuditPurgeDateFormat(String auditType, boolean forPurge) throws DataAccessException {
        Object format = PersistenceHandler.getObjects("Ptrx_Settings", "SETTINGNAME", auditType + "_DATE_FORMAT").getFirstValue("Ptrx_Settings", "SETTINGVALUE");
        return format == null ? "1" : (String) format;
    }
}
