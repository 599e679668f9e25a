/*
 * Stand-in for the persistence framework's personalities (named groups of tables fetched together,
 * kept in DominantTableConfig). This project's dictionaries define none; unloading clears the
 * loaded set.
 */
package com.adventnet.persistence.personality;

import java.util.HashSet;
import java.util.Set;

public class PersonalityConfigurationUtil {
    private static final Set<String> LOADED = new HashSet<>();

    public static void unloadAllPersonalities() {
        LOADED.clear();
    }
}
