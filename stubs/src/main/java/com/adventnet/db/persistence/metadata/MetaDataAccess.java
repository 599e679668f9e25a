/*
 * Stand-in for the maker's metadata framework: loading a data dictionary (file or jar entry URL)
 * into the metadata, its module named by the dictionary.
 */
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.net.URL;

public class MetaDataAccess {
    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws MetaDataException {
        DataDictionary dd = ElementTransformer.getDataDictionary(url);
        for (TableDefinition td : dd.getTableDefinitions()) {
            MetaDataUtil.addTableDefinition(dd.getName(), td);
        }
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        return dd;
    }
}
