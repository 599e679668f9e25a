/*
 * Supplies the product and brand names and the logo file name, taken from the first PKIRebrand row
 * where a column is set and from defaults otherwise.
 */
package com.calvodex.pki.api.impl;

import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;

import java.util.HashMap;

/**
 * The product's brand: the first row of PKIRebrand, else the default names.
 */
public class PKIRebrandUtil
{
    /** {productFullName, productName, brandPlusProductName, fileName}. */
    public static HashMap<String, String> getNewBrandName() throws Exception
    {
        HashMap<String, String> map = new HashMap<>();
        // A null criteria reads every PKIRebrand row; only the first is used, and an empty table
        // leaves row null.
        Row row = PKILookupUtil.getPersistence().get("PKIRebrand", (com.adventnet.ds.query.Criteria) null).getFirstRow("PKIRebrand");
        // Each field falls back on its own, so one unset column does not discard the others;
        // brandPlusProductName falls back to the full product name and fileName to logo.png.
        map.put("productFullName", row != null && row.get("PRODUCTFULLNAME") != null ? row.getString("PRODUCTFULLNAME") : PKIServerUtil.productFullName);
        map.put("productName", row != null && row.get("PRODUCTNAME") != null ? row.getString("PRODUCTNAME") : PKIServerUtil.productName);
        map.put("brandPlusProductName", row != null && row.get("BRANDPLUSPRODUCTNAME") != null ? row.getString("BRANDPLUSPRODUCTNAME") : PKIServerUtil.productFullName);
        map.put("fileName", row != null && row.get("FILENAME") != null ? row.getString("FILENAME") : "logo.png");
        return map;
    }
}
