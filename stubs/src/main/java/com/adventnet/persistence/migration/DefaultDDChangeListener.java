/*
 * Stand-in for the persistence framework's default data-dictionary migration listener: every
 * change is left to the migration.
 */
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

public class DefaultDDChangeListener implements DDChangeListener {
    protected MigrationType migrationType = MigrationType.INSTALL;

    @Override
    public void setMigrationType(MigrationType type) {
        migrationType = type;
    }

    @Override
    public boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception {
        return true;
    }

    @Override
    public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception {
        return true;
    }
}
