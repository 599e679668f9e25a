/*
 * Stand-in for the maker's licence framework. No licence can be installed on this build, so it
 * answers as an installation without a licence: no licence type, no registered user, no
 * evaluation period.
 */
package com.adventnet.tools.prevalent;

public class Wield {
    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** "R" registered, "T" trial; null without a licence. */
    public String getUserType() {
        return null;
    }

    /** The evaluation expiry date, "never" for a perpetual licence; null without a licence. */
    public String getEvaluationExpiryDate() {
        return null;
    }

    public long getEvaluationDays() {
        return 0;
    }

    public String getUserName() {
        return null;
    }
}
