/*
 * Stand-in for the persistence framework's listener of data-dictionary migration: asked before
 * each table is created or altered; false means the listener did the change itself.
 */
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

public interface DDChangeListener {
    enum MigrationType {
        INSTALL, UNINSTALL
    }

    void setMigrationType(MigrationType type);

    boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception;

    boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception;
}
