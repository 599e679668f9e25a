package com.adventnet.passtrix.pam;

import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;

/**
 * The remote-connection module's view of a user's access.
 */
public class PAMConnector {
    public static final PAMAccess pamAccess = new PAMAccess();

    public static class PAMAccess {
        /** Remote connections are open to users whose role has the auto-logon feature. */
        public boolean isRemoteConnectAccessAllowed(Long userId) throws Exception {
            return PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("AutoLogon").roleName);
        }
    }
}
