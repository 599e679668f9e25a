/*
 * Stand-in for the update manager's patch validator contract: the class a patch's inf.xml names
 * decides whether the patch may be applied.
 */
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.XmlData;

public interface PatchValidator {
    boolean allowPatchUpgrade(XmlData xmlData);
}
