package com.zalvavio.nirvana.nAdminAPI;

import static org.junit.Assert.assertEquals;

import com.zalvavio.foundation.configuration.fConfigObject;

import org.junit.Test;

/**
 * A configuration group as the admin API shows it, updated from the configuration object the
 * realm reports, without a realm.
 */
public class nConfigGroupTest
{
    private static fConfigObject reported(String aValue) throws Exception
    {
        fConfigObject obj = new fConfigObject();
        obj.addKeyValuePair("Banner", aValue, "text shown", null, fConfigObject.fConfig_STRING,
                fConfigObject.fConfig_NO_MIN, fConfigObject.fConfig_NO_MAX);
        return obj;
    }

    /**
     * A string value the realm changed only in letter case is what the entry shows afterwards.
     */
    @Test
    public void aValueChangedOnlyInCaseIsShown() throws Exception
    {
        nConfigGroup group = new nConfigGroup(reported("welcome"));
        group.update(reported("Welcome"));
        assertEquals("Welcome", group.find("Banner").getValue());
    }
}
