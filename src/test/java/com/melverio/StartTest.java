/*
 * Launch tests: SplashActivity applies the language stored in the repository and finishes, then
 * MainActivity posts a registration to StubServer, which records each body in REGISTRATIONS. The
 * tests check the fields registered, that a stored active code is sent in place of the device's
 * address, and that an unreachable server ends in the error toast.
 */
package com.melverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;


import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import server.StubServer;

/**
 * The launcher opens the home screen in the stored language, which registers the device.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    @Test
    public void splashAppliesLanguageAndHomeRegistersTheDevice() {
        AppRepository.getInstance(RuntimeEnvironment.getApplication()).setLanguage("ar");
        // Count taken before launch, so the registration made by this test is the one at this
        // index and earlier ones are ignored.
        int registered = StubServer.REGISTRATIONS.size();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen finishes itself in setup, after switching the default locale.
        assertTrue(splash.isFinishing());
        assertEquals("ar", Locale.getDefault().getLanguage());
        next(splash, MainActivity.class);

        waitFor(() -> StubServer.REGISTRATIONS.size() > registered);
        JsonObject registration = StubServer.REGISTRATIONS.get(registered);
        assertEquals("020000000000", registration.get("mac").getAsString());
        assertEquals("25", registration.get("appVersion").getAsString());
        assertEquals(Build.VERSION.RELEASE, registration.get("androidVersion").getAsString());
    }

    @Test
    public void storedActiveCodeIsRegisteredInsteadOfTheMac() {
        // commit writes synchronously, so the code is stored before MainActivity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("active_code", "ABC123").commit();
        int registered = StubServer.REGISTRATIONS.size();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> StubServer.REGISTRATIONS.size() > registered);
        // The code goes in the mac field, replacing the address sent in the previous test.
        assertEquals("ABC123", StubServer.REGISTRATIONS.get(registered).get("mac").getAsString());
    }

    @Test
    public void unreachableServerShowsTheErrorToast() throws Exception {
        // Stopping the server makes the home screen's first request fail.
        StubServer.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String error = main.getString(R.string.error_unknown);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
