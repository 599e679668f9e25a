/*
 * Stand-in for the update manager's view of a patch's inf.xml: version, product, region,
 * validator and one UpdateData per context.
 */
package com.adventnet.tools.update;

import java.util.Hashtable;

public class XmlData {
    String patchVersion;
    String productName;
    String productVersion;
    String region;
    String validator;
    boolean hotSwappable;
    final Hashtable<String, UpdateData> contexts = new Hashtable<>();
    String firstContext;

    public String getPatchVersion() {
        return patchVersion;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getRegion() {
        return region;
    }

    public String getPatchValidator() {
        return validator;
    }

    public Hashtable<String, UpdateData> getContextTable() {
        return contexts;
    }

    /** The context named, else the first one of the file. */
    public String resolveContext(String name) {
        return contexts.containsKey(name) ? name : firstContext;
    }

    public Object[] getPreInstallClasses() {
        return contexts.get(firstContext).getPreInstallArray();
    }

    public Object[] getPostInstallClasses() {
        return contexts.get(firstContext).getPostInstallArray();
    }
}
