/*
 * Seeds Ptrx_Configuration with default values. The Ptrx_Configuration elements of
 * conf/seed-data.xml are parsed, each CONFKEY is queried, and only the missing keys are collected
 * and then inserted with one add.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The product's configurations (Ptrx_Configuration).
 */
public class ConfigurationUtil {

    /**
     * Adds the default configurations of conf/seed-data.xml that the database does not have yet,
     * as after an upgrade that brings new ones; existing values stay.
     */
    public static void addConfiguration() throws Exception {
        // The working directory is used when server.home is unset.
        File seed = Paths.get(System.getProperty("server.home", "."), "conf", "seed-data.xml").toFile();
        NodeList defaults = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed).getElementsByTagName("Ptrx_Configuration");
        DataObject added = new WritableDataObject();
        for (int i = 0; i < defaults.getLength(); i++) {
            Element e = (Element) defaults.item(i);
            Criteria key = new Criteria(Column.getColumn("Ptrx_Configuration", "CONFKEY"), e.getAttribute("CONFKEY"), QueryConstants.EQUAL);
            // One query per seed element; a key already in the table is left as it is. Rows are
            // only collected here, not written, so two seed elements with the same missing CONFKEY
            // both reach the batch.
            if (DataAccess.get("Ptrx_Configuration", key).isEmpty()) {
                Row row = new Row("Ptrx_Configuration");
                row.set("CONFKEY", e.getAttribute("CONFKEY"));
                row.set("CONFVALUE", e.getAttribute("CONFVALUE"));
                added.addRow(row);
            }
        }
        // No write happens when every default already exists.
        if (!added.isEmpty()) {
            DataAccess.add(added);
        }
    }
}
