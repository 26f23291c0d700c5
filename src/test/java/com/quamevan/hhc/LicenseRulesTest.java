/*
 * Checks the results of `LicenseManager` with no licence file present; results are compared as
 * string resource ids, AUTH for allowed and NONE for refused. Each test waits for the app's
 * start-up work first, and an in-line `Adapter` with a given serial stands in as the active
 * adapter where one is needed.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;

/** LicenseManager's rules, with no licence file anywhere (none is ever made). */
public class LicenseRulesTest extends AppTest {

    /**
     * The string resource id that `LicenseManager` returns when a check passes.
     */
    private static final int AUTH = R.string.license_manager_state_auth;
    /**
     * The string resource id returned when no licence allows the request.
     */
    private static final int NONE = R.string.license_manager_state_none;

    @Before
    public void waitInit() {
        // Start-up work must finish before licence checks run, so each test waits for it.
        ServerJobsTest.waitInit();
    }

    /** An adapter that names sn; it has no licence. */
    private static Adapter adapter(final String sn) {
        // Name and serial are both the given string, and connecting does nothing, so only the
        // serial matters to the checks.
        return new Adapter() {
            public String getName() { return sn; }
            public int getRssi() { return 0; }
            public String getSn() { return sn; }
            public String getVer() { return "1.0"; }
            public void connect(Context context) { }
        };
    }

    @Test
    public void ddOutsideProListNeedsNoLicence() {
        // A DD id outside the pro list is allowed even with no adapter and no licence.
        assertEquals(AUTH, LicenseManager.checkDdLicense("00E0A1"));
    }

    @Test
    public void proDdIsRefusedWithoutAdapterOrLicence() {
        // A pro DD is refused both with no active adapter and with an active adapter whose serial
        // has no licence.
        assertEquals(NONE, LicenseManager.checkDdLicense("0011B2"));
        Adapter.setActiveAdapter(adapter("WA0007"));
        assertEquals(NONE, LicenseManager.checkDdLicense("0037C5"));
    }

    @Test
    public void unknownSnHasNoLicenceAndNoFeature() {
        // A serial with no licence file, or an empty serial, has state NONE, and so does the
        // "remote" feature for it.
        assertEquals(NONE, LicenseManager.getLicenseState("WA0099"));
        assertEquals(NONE, LicenseManager.getLicenseState(""));
        assertEquals(NONE, LicenseManager.checkAdaperLicense("WA0099", "remote"));
    }
}
