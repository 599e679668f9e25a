package com.adventnet.passtrix.client.controller;

import com.adventnet.passtrix.MSPUtil;

/**
 * The organization criteria of the user group views.
 */
public class AddUserGroupController {
    /**
     * For the view variable MSPCRITERIA_<table>: the table's rows of the thread's organization, as
     * an SQL condition on its id column; "(1 = 1)" for a table that is not kept per organization.
     */
    public static String getMSPCriteria(String variableName) {
        String table = variableName.substring("MSPCRITERIA_".length());
        String idColumn = MSPUtil.getInstance().getSegregatedTableNameVsId().get(table);
        if (idColumn == null) {
            return "(1 = 1)";
        }
        Long[] range = MSPUtil.getIdRangeForOrg(Long.valueOf(MSPUtil.getOrgIdFromThreadLocal()));
        return "(" + table + "." + idColumn + " BETWEEN " + range[0] + " AND " + range[1] + ")";
    }
}
