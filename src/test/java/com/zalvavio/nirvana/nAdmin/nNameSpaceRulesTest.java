package com.zalvavio.nirvana.nAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/**
 * How a realm's mount point is placed in the namespace of the realms mounted above it.
 */
public class nNameSpaceRulesTest
{
    /**
     * A mount point that keeps a trailing slash is translated below the realm it lies under
     * without a "null" element.
     */
    @Test
    public void aMountPointEndingInASlashIsTranslated() throws Exception
    {
        nSecureRealm base = new nSecureRealm("r1", new String[] {"nsp://127.0.0.1:9001"});
        base.setMountPoint("x");
        nSecureRealm mounted = new nSecureRealm("r2", new String[] {"nsp://127.0.0.1:9002"});
        mounted.setMountPoint("x/y//");

        assertSame(base, nNameSpaceRules.translate(mounted, Arrays.asList(base).iterator()));
        assertEquals("/y", mounted.getMountPoint());
    }
}
