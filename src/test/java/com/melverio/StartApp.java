package com.melverio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part in starting the app: launches SplashActivity, follows it to MainActivity and
 * prints what that screen shows once the server's data is in. It expects the server stand-in to be
 * running. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = AppTestCase.next(splash, MainActivity.class);
        AppTestCase.waitFor(() -> AppTestCase.visibleTexts(main.getWindow().getDecorView()).size() > 9);
        System.out.println("=== Home screen ===");
        AppTestCase.visibleTexts(main.getWindow().getDecorView()).forEach(System.out::println);
    }
}
