package com.calvodex.pki.role;

/**
 * The features of the PKI client that roles grant, by the name client-config.json gives them.
 */
public class PKIRoles
{
    /** The user roles (AaaRole names). */
    public enum DefaultRoles
    {
        ADMINISTRATOR("Administrator"), OPERATOR("Operator");

        public final String roleName;

        DefaultRoles(String roleName)
        {
            this.roleName = roleName;
        }
    }

    public enum FeatureRole
    {
        GIVE_CREDENTIALS("give-credentials"), OPEN_CONNECTION("open-connection");

        public final String roleName;

        FeatureRole(String roleName)
        {
            this.roleName = roleName;
        }
    }
}
