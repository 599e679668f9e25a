package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

/**
 * The scheduled password rotations, each of a resource group.
 */
public class PasswordRotationUtil {
    /** The resource group whose passwords the scheduled task rotates (Ptrx_ScheduleTask). */
    public static Long getResourceGroupID(Long instanceId) throws DataAccessException {
        return (Long) PersistenceHandler.getObjects("Ptrx_ScheduleTask", "INSTANCE_ID", instanceId).getFirstValue("Ptrx_ScheduleTask", "GROUPID");
    }
}
