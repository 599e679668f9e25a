package com.adventnet.passtrix.role;

import com.adventnet.passtrix.edition.FeatureEditionMapper;

/**
 * Roles of the product. A feature role is an AaaRole of that name, which user roles imply.
 */
public class Roles {

    public static class FeatureRole {
        public final String roleName;

        private FeatureRole(String roleName) {
            this.roleName = roleName;
        }

        public static FeatureRole get(String name) {
            return new FeatureRole(name);
        }

        /** True when the licensed edition includes this feature; false when that cannot be read. */
        public boolean isEditionSupported() {
            try {
                return FeatureEditionMapper.isFeatureInEdition(roleName);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
