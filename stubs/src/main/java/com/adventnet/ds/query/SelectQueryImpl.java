/*
 * Stand-in for the maker's query framework: the SelectQuery kept as plain lists.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, Cloneable {
    private final Table baseTable;
    private List<Column> selectColumns = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();
    private List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join join : joins) {
            tables.add(join.getReferencedTable());
        }
        return tables;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumns(List<Column> columns) {
        selectColumns.addAll(columns);
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumns(List<SortColumn> sortColumns) {
        this.sortColumns.addAll(sortColumns);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public Object clone() {
        SelectQueryImpl copy = new SelectQueryImpl(baseTable);
        copy.selectColumns = new ArrayList<>(selectColumns);
        copy.joins = new ArrayList<>(joins);
        copy.sortColumns = new ArrayList<>(sortColumns);
        copy.criteria = criteria;
        copy.range = range;
        copy.distinct = distinct;
        return copy;
    }

    private GroupByClause groupBy;

    public void setGroupByClause(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }

    public GroupByClause getGroupByClause() {
        return groupBy;
    }
}
