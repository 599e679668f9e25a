/*
 * Stand-in for the maker's query framework: a WHERE condition, either one comparison of a column
 * with a value (comparators in QueryConstants) or two criteria joined by AND / OR. It is rendered to
 * SQL by the DB adapter's SQL generator and can also be matched against rows in memory.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria implements Cloneable, QueryConstants {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.operator = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public boolean isLeaf() {
        return operator == null;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    public String getOperator() {
        return operator;
    }

    /** Every leaf column of this criteria, left to right. */
    public List<Column> getColumns() {
        List<Column> columns = new ArrayList<>();
        collectColumns(columns);
        return columns;
    }

    private void collectColumns(List<Column> columns) {
        if (isLeaf()) {
            columns.add(column);
            if (value instanceof Column) {
                columns.add((Column) value);
            }
        } else {
            left.collectColumns(columns);
            right.collectColumns(columns);
        }
    }

    @Override
    public Criteria clone() {
        if (isLeaf()) {
            return new Criteria(column.clone(), value instanceof Column ? ((Column) value).clone() : value, comparator, caseSensitive);
        }
        return new Criteria(left.clone(), operator, right.clone());
    }

    @Override
    public String toString() {
        return render(new Renderer());
    }

    public String render(Renderer renderer) {
        if (!isLeaf()) {
            return "(" + left.render(renderer) + " " + operator + " " + right.render(renderer) + ")";
        }
        return "(" + renderer.leaf(this) + ")";
    }

    /** Turns a comparison into SQL text; the SQL generator overrides the column and value forms. */
    public static class Renderer {
        public String column(Column column) {
            return column.toString();
        }

        public String value(Object value, Column column) {
            if (value == null) {
                return "NULL";
            }
            if (value instanceof DerivedColumn) {
                return "(" + subQuery(((DerivedColumn) value).getSubQuery()) + ")";
            }
            if (value instanceof Column) {
                return column((Column) value);
            }
            if (value instanceof Number || value instanceof Boolean) {
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            }
            if (value instanceof java.util.Date) {
                return "'" + new java.sql.Timestamp(((java.util.Date) value).getTime()) + "'";
            }
            return "'" + value.toString().replace("'", "''") + "'";
        }

        /** The SQL of a sub-query, made by the configured SQL generator. */
        public String subQuery(SelectQuery query) {
            try {
                return com.adventnet.db.api.RelationalAPI.getInstance().getSelectSQL(query);
            } catch (QueryConstructionException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }

        protected String pattern(Object value, String prefix, String suffix, Column column) {
            String text = String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            return value(prefix + text + suffix, column);
        }

        public String leaf(Criteria c) {
            Column col = c.getColumn();
            Object v = c.getValue();
            String lhs = column(col);
            boolean lower = (!c.isCaseSensitive() || c.getComparator() == QueryConstants.EQUAL_IGNORE_CASE) && !(v instanceof Number) && !(v instanceof Column);
            if (lower) {
                lhs = "LOWER(" + lhs + ")";
                v = lowerCase(v);
            }
            switch (c.getComparator()) {
                case QueryConstants.EQUAL:
                case QueryConstants.EQUAL_IGNORE_CASE:
                    return v == null ? lhs + " IS NULL" : isMany(v) ? inList(lhs, "IN", v, col) : lhs + " = " + value(v, col);
                case QueryConstants.NOT_EQUAL:
                    return v == null ? lhs + " IS NOT NULL" : isMany(v) ? inList(lhs, "NOT IN", v, col) : lhs + " != " + value(v, col);
                case QueryConstants.LIKE:
                    return lhs + " LIKE " + value(String.valueOf(v).replace('*', '%'), col);
                case QueryConstants.NOT_LIKE:
                    return lhs + " NOT LIKE " + value(String.valueOf(v).replace('*', '%'), col);
                case QueryConstants.GREATER_EQUAL:
                    return lhs + " >= " + value(v, col);
                case QueryConstants.GREATER_THAN:
                    return lhs + " > " + value(v, col);
                case QueryConstants.LESS_EQUAL:
                    return lhs + " <= " + value(v, col);
                case QueryConstants.LESS_THAN:
                    return lhs + " < " + value(v, col);
                case QueryConstants.IN:
                    return inList(lhs, "IN", v, col);
                case QueryConstants.NOT_IN:
                    return inList(lhs, "NOT IN", v, col);
                case QueryConstants.STARTS_WITH:
                    return lhs + " LIKE " + pattern(v, "", "%", col);
                case QueryConstants.ENDS_WITH:
                    return lhs + " LIKE " + pattern(v, "%", "", col);
                case QueryConstants.CONTAINS:
                    return lhs + " LIKE " + pattern(v, "%", "%", col);
                case QueryConstants.NOT_CONTAINS:
                    return lhs + " NOT LIKE " + pattern(v, "%", "%", col);
                case QueryConstants.BETWEEN:
                case QueryConstants.NOT_BETWEEN:
                    List<Object> bounds = values(v);
                    return lhs + (c.getComparator() == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ")
                            + value(bounds.get(0), col) + " AND " + value(bounds.get(1), col);
                default:
                    throw new IllegalArgumentException("Unsupported comparator " + c.getComparator() + " in criteria on " + col);
            }
        }

        private String inList(String lhs, String op, Object v, Column col) {
            List<Object> items = values(v);
            if (items.isEmpty()) {
                return "IN".equals(op) ? "1 = 0" : "1 = 1";
            }
            StringBuilder sb = new StringBuilder(lhs).append(' ').append(op).append(" (");
            for (int i = 0; i < items.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(value(items.get(i), col));
            }
            return sb.append(')').toString();
        }
    }

    static boolean isMany(Object v) {
        return v instanceof Collection || (v != null && v.getClass().isArray() && !(v instanceof byte[]));
    }

    /** The items of an array or collection value, or the value alone. */
    public static List<Object> values(Object v) {
        List<Object> items = new ArrayList<>();
        if (v instanceof Collection) {
            items.addAll((Collection<?>) v);
        } else if (isMany(v)) {
            for (int i = 0; i < Array.getLength(v); i++) {
                items.add(Array.get(v, i));
            }
        } else {
            items.add(v);
        }
        return items;
    }

    private static Object lowerCase(Object v) {
        if (v instanceof String) {
            return ((String) v).toLowerCase();
        }
        if (isMany(v)) {
            List<Object> items = new ArrayList<>();
            for (Object o : values(v)) {
                items.add(o instanceof String ? ((String) o).toLowerCase() : o);
            }
            return items;
        }
        return v;
    }

    /** Matches this criteria against a row held in memory, with the same comparators as the SQL. */
    public boolean matches(Row row) {
        if (!isLeaf()) {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        Object expected = value instanceof Column ? row.get(((Column) value).getColumnName()) : value;
        if (!caseSensitive || comparator == QueryConstants.EQUAL_IGNORE_CASE) {
            actual = lowerCase(actual);
            expected = lowerCase(expected);
        }
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.EQUAL_IGNORE_CASE:
                return isMany(expected) ? contains(expected, actual) : same(actual, expected);
            case QueryConstants.NOT_EQUAL:
                return isMany(expected) ? actual != null && !contains(expected, actual) : expected == null ? actual != null : actual != null && !same(actual, expected);
            case QueryConstants.GREATER_EQUAL:
                return actual != null && compare(actual, expected) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && compare(actual, expected) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && compare(actual, expected) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && compare(actual, expected) < 0;
            case QueryConstants.IN:
                return contains(expected, actual);
            case QueryConstants.NOT_IN:
                return actual != null && !contains(expected, actual);
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
                boolean like = actual != null && actual.toString().matches(
                        ("\\Q" + String.valueOf(expected).replace('*', '%') + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
                return comparator == QueryConstants.LIKE ? like : actual != null && !like;
            case QueryConstants.STARTS_WITH:
                return actual != null && actual.toString().startsWith(String.valueOf(expected));
            case QueryConstants.ENDS_WITH:
                return actual != null && actual.toString().endsWith(String.valueOf(expected));
            case QueryConstants.CONTAINS:
                return actual != null && actual.toString().contains(String.valueOf(expected));
            case QueryConstants.NOT_CONTAINS:
                return actual != null && !actual.toString().contains(String.valueOf(expected));
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                List<Object> bounds = values(expected);
                boolean in = actual != null && compare(actual, bounds.get(0)) >= 0 && compare(actual, bounds.get(1)) <= 0;
                return comparator == QueryConstants.BETWEEN ? in : actual != null && !in;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator + " in criteria on " + column);
        }
    }

    private static boolean contains(Object many, Object actual) {
        for (Object o : values(many)) {
            if (same(actual, o)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Orders two values as the comparators do. */
    public static int compareValues(Object a, Object b) {
        return compare(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (b == null) {
            return 1;
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        BigDecimal x = number(a), y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.valueOf(a.toString()).compareTo(Boolean.valueOf(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
