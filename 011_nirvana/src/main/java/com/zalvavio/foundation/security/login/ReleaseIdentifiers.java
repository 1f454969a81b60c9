package com.zalvavio.foundation.security.login;

/**
 * The protocol releases a connection can speak, oldest first. The ordinal indexes the
 * serialization tables of the events, so new releases are only ever added at the end.
 */
public enum ReleaseIdentifiers
{
    R10_15_0_0;

    /** The newest release this build supports */
    public static final ReleaseIdentifiers HIGHEST_SUPPORT_RELEASE = R10_15_0_0;

    /**
     * @param aRelease the release to compare with
     * @return true if this release is the same as or newer than the given one
     */
    public boolean isReleaseGreatThanEqualTo(ReleaseIdentifiers aRelease)
    {
        return ordinal() >= aRelease.ordinal();
    }
}
