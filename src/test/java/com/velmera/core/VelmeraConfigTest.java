/*
 * Feeds JSON extra blocks through VelmeraConfig.applyConfig and checks the static lookups built
 * from them: timeouts fall back from unit to format to default, and a unit's load-balance flag
 * overrides its format's either way.
 */
package com.velmera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.model.config.ConfigBean;
import com.velmera.utils.GsonUtils;

import org.junit.Test;

public class VelmeraConfigTest {

    private static void applyExtra(String extra) {
        // Wraps the given object under an 'extra' key so that it parses as a whole ConfigBean.
        VelmeraConfig.applyConfig(GsonUtils.fromJson("{'extra':" + extra + "}", ConfigBean.class));
    }

    @Test
    public void timeoutsComeFromTheUnitThenTheFormatThenTheDefault() {
        applyExtra("{'splash_timeout':5000,'unit_timeout':{'u1':7000}}");
        assertEquals(7000, VelmeraConfig.getTimeout(VelmeraAdFormat.APPOPEN, "u1"));
        assertEquals(5000, VelmeraConfig.getTimeout(VelmeraAdFormat.APPOPEN, "other"));
        // With no format the default is 6000, while the APPOPEN default is 3000, as the later
        // assertion shows.
        assertEquals(6000, VelmeraConfig.getTimeout(null, "other"));

        // An empty extra changes nothing; a non-empty one without the key restores the default
        // and keeps the per-unit map.
        applyExtra("{}");
        assertEquals(5000, VelmeraConfig.getTimeout(VelmeraAdFormat.APPOPEN, "other"));
        applyExtra("{'is_debug':'1'}");
        assertEquals(3000, VelmeraConfig.getTimeout(VelmeraAdFormat.APPOPEN, "other"));
        assertEquals(7000, VelmeraConfig.getTimeout(VelmeraAdFormat.APPOPEN, "u1"));
        assertTrue(VelmeraConfig.debugEnabled);
        // A string '1' turned debug on above; the number 2 turns it off again.
        applyExtra("{'is_debug':2}");
        assertFalse(VelmeraConfig.debugEnabled);
    }

    @Test
    public void aUnitsLoadBalanceFlagOverridesItsFormatsBothWays() {
        applyExtra("{'is_native_lb':1,'unit_lb':{'p_off':0,'p_on':1}}");
        assertTrue(VelmeraConfig.isLbEnabled(VelmeraAdFormat.NATIVE, "other"));
        assertFalse(VelmeraConfig.isLbEnabled(VelmeraAdFormat.NATIVE, "p_off"));
        // APPOPEN has no format flag here, yet the unit flag of 1 for p_on enables it.
        assertTrue(VelmeraConfig.isLbEnabled(VelmeraAdFormat.APPOPEN, "p_on"));
        assertFalse(VelmeraConfig.isLbEnabled(VelmeraAdFormat.APPOPEN, "other"));
    }
}
