/*
 * Stand-in for the maker's metadata framework: a custom data type, built on a base type or
 * rendered by its own SQL generator.
 */
package com.adventnet.db.persistence.metadata;

import com.adventnet.ds.query.Column;

public interface DataTypeDefinition {
    String getBaseType();

    DTSQLGenerator getDTSQLGenerator(String dbType);

    interface DTSQLGenerator {
        String getDTSpecificEncryptionString(Column column, String value);

        String getDTSpecificDecryptionString(Column column, String value);
    }
}
