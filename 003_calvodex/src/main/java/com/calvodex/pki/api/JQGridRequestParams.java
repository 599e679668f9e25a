package com.calvodex.pki.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An API call from a paged grid: the page asked for, the rows per page and the sort order, from the
 * request parameters page, rows, sidx and sord.
 */
public class JQGridRequestParams extends ApiRequestParams
{
    public static class JQGridContext
    {
        public int pageNumber = 1;
        public int rowsPerPage = 10;
        public String sortColumn;
        public boolean ascending = true;
    }

    public JQGridContext ctx = new JQGridContext();

    public JQGridRequestParams(String apiName, HttpServletRequest request, HttpServletResponse response)
    {
        super(apiName, request, response);
        ctx.pageNumber = Integer.parseInt(request.getParameter("page"));
        String rows = request.getParameter("rows");
        ctx.rowsPerPage = rows == null ? ctx.rowsPerPage : Integer.parseInt(rows);
        ctx.sortColumn = request.getParameter("sidx");
        ctx.ascending = !"desc".equalsIgnoreCase(request.getParameter("sord"));
    }
}
