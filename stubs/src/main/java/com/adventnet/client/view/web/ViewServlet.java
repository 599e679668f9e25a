/*
 * Stand-in for the maker's client view framework: serves a view by name at /view/<name>, for a
 * logged-in user. conf/views.xml names each view's class: a controller, whose JSON model is the
 * answer, or, for a view with a table (and columns) or an sql query, the class that narrows the
 * query or fills in its ${NAME} variables; its rows are then rendered cell by cell through the
 * view's transformer. The answer of a table view holds the query it ran and the rendered cells.
 */
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.CSRTableController;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.SqlViewController;
import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(ViewServlet.class.getName());
    private final Map<String, Element> views = new HashMap<>();

    @Override
    public void init() throws ServletException {
        try {
            File file = new File(System.getProperty("server.home"), "conf/views.xml");
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("view");
            for (int i = 0; i < list.getLength(); i++) {
                Element view = (Element) list.item(i);
                views.put(view.getAttribute("name"), view);
            }
        } catch (Exception e) {
            throw new ServletException("Cannot read conf/views.xml", e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        Element view = views.get(name);
        response.setContentType("application/json;charset=UTF-8");
        JSONObject answer;
        if (view == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            answer = new JSONObject().put("error", "No view named " + name);
        } else {
            ViewContext ctx = new ViewContext(name, request, view);
            try {
                Object controller = Class.forName(view.getAttribute("controller")).getConstructor().newInstance();
                if (ctx.getConfiguration("columns") == null) {
                    ((DefaultViewController) controller).updateViewModel(ctx);
                    answer = ((DefaultViewController) controller).getModelAsJSON(ctx);
                } else {
                    answer = rows(ctx, view, controller);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "View " + name + " failed", e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                answer = new JSONObject().put("error", String.valueOf(e));
            }
        }
        response.getWriter().write(answer.toString());
    }

    private static JSONObject rows(ViewContext ctx, Element view, Object controller) throws Exception {
        String[] columns = ctx.getConfiguration("columns").split(",");
        String table = ctx.getConfiguration("table");
        String sql;
        if (table != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable(table));
            for (String column : columns) {
                query.addSelectColumn(Column.getColumn(table, column));
            }
            ((CSRTableController) controller).setCriteria(query, ctx);
            sql = RelationalAPI.getInstance().getSelectSQL(query);
        } else if (controller instanceof TableRetrieverAction) {
            sql = ((TableRetrieverAction) controller).getSQLString(ctx);
        } else {
            sql = ((SqlViewController) controller).getSQLString(ctx);
        }
        String transformerClass = ctx.getConfiguration("transformer");
        DefaultTransformer transformer = transformerClass == null ? new DefaultTransformer()
                : (DefaultTransformer) Class.forName(transformerClass).getConstructor().newInstance();
        Map<String, Properties> props = new HashMap<>();
        NodeList propList = view.getElementsByTagName("prop");
        for (int i = 0; i < propList.getLength(); i++) {
            Element prop = (Element) propList.item(i);
            props.computeIfAbsent(((Element) prop.getParentNode()).getAttribute("name"), k -> new Properties())
                    .setProperty(prop.getAttribute("name"), prop.getAttribute("value"));
        }
        JSONArray rows = new JSONArray();
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection c = api.getConnection(); DataSet ds = api.executeQuery(sql, c)) {
            while (ds.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= ds.getColumnCount(); i++) {
                    row.put(ds.getColumnName(i), ds.getValue(i));
                }
                JSONObject cells = new JSONObject();
                for (String column : columns) {
                    TableTransformerContext cell = new TableTransformerContext(ctx, column, row, props.getOrDefault(column, new Properties()));
                    transformer.renderCell(cell);
                    if (!cell.getRenderedAttributes().containsKey("VALUE")) {
                        new DefaultTransformer().renderCell(cell);
                    }
                    cells.put(column, new JSONObject(cell.getRenderedAttributes()));
                }
                rows.put(cells);
            }
        }
        return new JSONObject().put("viewName", ctx.getModel().getViewName()).put("query", sql).put("rows", rows);
    }
}
