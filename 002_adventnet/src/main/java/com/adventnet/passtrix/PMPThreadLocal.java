/*
 * Keeps request-scoped context in static ThreadLocal slots, so code on the same thread can read
 * what an earlier step set without passing it along. The context is a client-call flag,
 * organization id, MSP user and admin flags, an organization-filter skip, a custom string,
 * tree-state folders, the MSP manager query level and a map of custom variables. Every getter
 * returns null until its setter has run on that thread, except getMspManagerQueryLevel, which
 * falls back to ALL. Values stay on a pooled thread until one of the clear methods removes them.
 */
package com.adventnet.passtrix;

import java.util.HashMap;

/**
 * This class is used to hold per-thread details using thread local variables.
 */
public class PMPThreadLocal {

    private static ThreadLocal<String> isClientCall = new ThreadLocal<>();
    private static ThreadLocal<String> organizationId = new ThreadLocal<String>();
    private static ThreadLocal<String> isMSPUser = new ThreadLocal<String>();
    private static ThreadLocal<String> isMSPAdmin = new ThreadLocal<String>();
    private static ThreadLocal<String> skipOrganizationFilter = new ThreadLocal<String>();
    private static ThreadLocal<String> customString = new ThreadLocal<>();
    private static ThreadLocal<String> treeStateFolders = new ThreadLocal<String>();
    private static ThreadLocal<MSPConstants.MSPManagerQueryLevel> mspManagerQueryLevel = new ThreadLocal<>();
    /**
     * The map object itself is stored per thread, not copied, so a map passed to
     * setCustomVariables is the same object that setCustomVariablesElement later changes in place.
     */
    private static ThreadLocal<HashMap<String, String>> customVariables = new ThreadLocal<>();


    public static void setIsClientCall(String flag) {
        isClientCall.set(flag);
    }

    public static String getIsClientCall() {
        return isClientCall.get();
    }

    public static void setOrganization(String orgId) {
        organizationId.set(orgId);
    }

    public static String getOrganization() {
        return organizationId.get();
    }

    public static void setIsMSPAdmin(String mspAdminValue) {
        isMSPAdmin.set(mspAdminValue);
    }

    public static String getIsMSPAdmin() {
        return isMSPAdmin.get();
    }

    public static void setIsMSPUser(String mspUserVal) {
        isMSPUser.set(mspUserVal);
    }

    public static String getIsMSPUser() {
        return isMSPUser.get();
    }

    public static void setSkipOrganizationFilter(String flag) {
        skipOrganizationFilter.set(flag);
    }

    public static String getSkipOrganizationFilter() {
        return skipOrganizationFilter.get();
    }

    public static void setCustomString(String custStr){
        customString.set(custStr);
    }

    public static String getCustomString(){
        return customString.get();
    }

    public static void setCustomVariables(HashMap<String, String> customVariableMap) {
        customVariables.set(customVariableMap);
    }

    public static HashMap<String, String> getCustomVariables() {
        return customVariables.get();
    }

    /**
     * Creates the map lazily on the first element for this thread and then stores it; the store is
     * needed only in that first case, since an existing map is changed in place. Putting an
     * existing key overwrites its value.
     */
    public static void setCustomVariablesElement(String key, String value) {
        HashMap<String, String> customVariableMap = customVariables.get();
        if(customVariableMap == null) {
            customVariableMap = new HashMap<>();
        }
        customVariableMap.put(key, value);
        setCustomVariables(customVariableMap);
    }

    public static String getCustomVariablesElement(String key) {
        HashMap<String, String> cust = getCustomVariables();
        // Returns null both when the thread has no map and when the key is absent or mapped to
        // null, so callers cannot tell these cases apart.
        return (cust != null) ? cust.getOrDefault(key, null) : null;
    }

    public static void setTreeStateFolders(String flag) {
        treeStateFolders.set(flag);
    }

    public static String getTreeStateFolders() {
        return treeStateFolders.get();
    }

    /**
     * Removing on a thread with no map does nothing, and the map stays set even when it becomes
     * empty.
     */
    public static void removeCustomVariablesElement(String key) {
        HashMap<String, String> customVariableMap = customVariables.get();
        if(customVariableMap != null) {
            customVariableMap.remove(key);
        }
    }

    /**
     * Resets the per-thread context in one call; afterwards getMspManagerQueryLevel returns ALL
     * again and setCustomVariablesElement starts a fresh map.
     */
    public static void clearClientThreadSettings() {
        isClientCall.remove();
        organizationId.remove();
        isMSPUser.remove();
        isMSPAdmin.remove();
        skipOrganizationFilter.remove();
        mspManagerQueryLevel.remove();
        customString.remove();
        customVariables.remove();
    }

    public static void clearOrgIdFromThread() {
        organizationId.remove();
    }

    public static void clearCustomStingFromThread() {
        customString.remove();
    }

    public static void clearCustomVariablesFromThread() {
        customVariables.remove();
    }

    public static MSPConstants.MSPManagerQueryLevel getMspManagerQueryLevel() {
        MSPConstants.MSPManagerQueryLevel level = mspManagerQueryLevel.get();
        // An unset level reads as ALL, so callers never get null from this getter.
        return level == null ? MSPConstants.MSPManagerQueryLevel.ALL : level;
    }

    public static void setMspManagerQueryLevel(MSPConstants.MSPManagerQueryLevel mspManagerQueryLevel) {
        PMPThreadLocal.mspManagerQueryLevel.set(mspManagerQueryLevel);
    }
}
