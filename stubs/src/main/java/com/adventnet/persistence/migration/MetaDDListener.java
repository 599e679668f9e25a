/*
 * Stand-in for the persistence framework's listener of meta data-dictionary migration (the
 * framework's own tables): every change is left to the migration.
 */
package com.adventnet.persistence.migration;

public class MetaDDListener extends DefaultDDChangeListener {
}
