/*
 * Stand-in for the persistence framework's concurrent module population (modules' data filled in
 * parallel at start), on when the persistence configuration ConcurrentModulePopulation says true.
 */
package com.adventnet.persistence;

public class ConcurrentStartupUtil {
    private static Boolean population;

    public static boolean isConcurrentModulesEnabled() {
        return population != null ? population : Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("ConcurrentModulePopulation"));
    }

    public static void setConcurrentModulePopulation(boolean enabled) {
        population = enabled;
    }
}
