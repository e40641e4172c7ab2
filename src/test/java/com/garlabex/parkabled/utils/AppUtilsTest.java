/*
 * Tests AppUtils' token expiry arithmetic, and the validity checks that read expiries back from
 * SharedPreferences. Robolectric's application provides a working preferences store.
 */
package com.garlabex.parkabled.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void expiriesAreStoredWithTheirSafetyMargins() {
        long now = System.currentTimeMillis();
        // The results fit a 900 s margin. A lifetime of 1800 s gives 900 s from now, within 2 s of
        // tolerance, and 600 s gives a time 300 s in the past.
        assertEquals(now + 900 * 1000L, AppUtils.computeAccessTokenExpiry(1800), 2000);
        assertTrue(AppUtils.computeAccessTokenExpiry(600) < now);
        // A lifetime of 30 days is stored as about 29, which is one day taken off after rounding
        // to whole days.
        assertEquals(29, Math.round((AppUtils.computeRefreshTokenExpiry("30") - now) / (double) DAY));
    }

    @Test
    public void aTokenIsValidOnlyBeforeItsExpiry() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("tokens", Context.MODE_PRIVATE);
        // An empty store, with no expiry saved yet, counts as invalid.
        assertFalse(AppUtils.isAccessTokenValid(prefs));
        prefs.edit().putLong(Constants.ACCESS_TOKEN_EXPIRY, System.currentTimeMillis() + 60000).commit();
        assertTrue(AppUtils.isAccessTokenValid(prefs));
        prefs.edit().putLong(Constants.ACCESS_TOKEN_EXPIRY, System.currentTimeMillis() - 1).commit();
        assertFalse(AppUtils.isAccessTokenValid(prefs));
        // a refresh token of one day is already treated as expired
        prefs.edit().putLong(Constants.REFRESH_TOKEN_EXPIRY, AppUtils.computeRefreshTokenExpiry("1")).commit();
        assertFalse(AppUtils.isRefreshTokenValid(prefs));
    }
}
