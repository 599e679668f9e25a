/*
 * Stand-in for the fail-over service's node table FOSNodeDetails (IP, BUILD_NUMBER, SERVING_TIME).
 */
package com.adventnet.persistence.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;

public class DBUtil {
    /** The node rows that hold the highest build number. */
    public static DataObject getMaxBuildNumberDO() throws DataAccessException {
        DataObject all = DataAccess.get("FOSNodeDetails", (Criteria) null);
        long max = Long.MIN_VALUE;
        for (Iterator it = all.getRows("FOSNodeDetails"); it.hasNext(); ) {
            max = Math.max(max, ((Number) ((Row) it.next()).get("BUILD_NUMBER")).longValue());
        }
        WritableDataObject result = new WritableDataObject();
        for (Iterator it = all.getRows("FOSNodeDetails"); it.hasNext(); ) {
            Row r = (Row) it.next();
            if (((Number) r.get("BUILD_NUMBER")).longValue() == max) {
                result.addRow(r);
            }
        }
        return result;
    }

    public static void updateBuildNumber(String ip, long buildNumber) throws DataAccessException {
        set(ip, "BUILD_NUMBER", buildNumber);
    }

    public static void updateServingTime(String ip) throws DataAccessException {
        set(ip, "SERVING_TIME", System.currentTimeMillis());
    }

    private static void set(String ip, String column, Object value) throws DataAccessException {
        Criteria c = new Criteria(Column.getColumn("FOSNodeDetails", "IP"), ip, QueryConstants.EQUAL);
        DataObject dobj = DataAccess.get("FOSNodeDetails", c);
        Row row = dobj.getRow("FOSNodeDetails");
        if (row == null) {
            row = new Row("FOSNodeDetails");
            row.set("IP", ip);
            row.set(column, value);
            dobj.addRow(row);
            DataAccess.add(dobj);
        } else {
            row.set(column, value);
            dobj.updateRow(row);
            DataAccess.update(dobj);
        }
    }
}
