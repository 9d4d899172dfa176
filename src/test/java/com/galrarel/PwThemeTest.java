/*
 * Exercises PwThemeScreen for the North Shop PW from the admin panel and checks the results
 * through the local API's theme and theme-lock endpoints. The admin joins once for the whole
 * class. Each test reopens the screen through openNorthShopTheme, picks options by their drawn
 * text and applies them. A successful apply is expected to return to AdminPanelScreen.
 */
package com.galrarel;

import static com.galrarel.ModHarness.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PwThemeTest {

    @BeforeAll
    static void startAsAdmin() throws Exception {
        start();
        run("join " + ADMIN);
        await("Logged in as");
    }

    /** Opens the PW theme screen from the North Shop row of the admin panel. */
    static void openNorthShopTheme() {
        closeScreen();
        run("key N", "tick");
        await(() -> screenText().contains("North Shop"), "PW list");
        // The second label drawn as Theme is the one clicked (the post-increment makes the test
        // true on the second match) and is taken as the North Shop row. The +3/+4 offset puts the
        // click inside the button.
        int themeButtons = 0;
        for (Drawn d : drawn()) {
            if (d.text().equals("Theme") && themeButtons++ == 1) {
                run("click " + (d.x() + 3) + " " + (d.y() + 4));
                break;
            }
        }
        assertTrue(screen() instanceof PwThemeScreen);
        // Waits for the loading text to disappear, whether the lock load succeeds or, as in the
        // last test, fails.
        await(() -> !screenText().contains("Checking lock state..."), "the lock state");
    }

    @Test
    void choosesPresetEdStyleAndLockThenAppliesToThePw() throws Exception {
        openNorthShopTheme();
        clickText("Purple");
        clickText("Elite Dangerous UI Style");
        clickText("Lock Theme");
        clickText("Apply to North Shop");
        await(() -> screen() instanceof AdminPanelScreen, "back to the admin panel");
        String theme = http("GET", "/pw/North%20Shop/theme", null);
        assertTrue(theme.contains("\"name\":\"Purple\"") && theme.contains("\"edStyle\":true"), theme);
        assertTrue(http("GET", "/pw/North%20Shop/theme-lock", null).contains("\"locked\":true"));

        // Reopened, the screen shows the lock; unticking it and applying unlocks the PW.
        openNorthShopTheme();
        assertTrue(screenText().contains("Theme UI is hidden from all non-admin players in this PW"));
        // Lock Theme acts as a toggle. Clicking it again on a locked PW unticks it, and applying
        // then stores locked false.
        clickText("Lock Theme");
        clickText("Apply to North Shop");
        await(() -> screen() instanceof AdminPanelScreen, "back to the admin panel");
        assertTrue(http("GET", "/pw/North%20Shop/theme-lock", null).contains("\"locked\":false"));
    }

    @Test
    void wrongAdminKeyKeepsTheScreenOpen() throws Exception {
        openNorthShopTheme();
        String key = GalraRelClient.config.adminApiKey;
        // The wrong key makes the push fail. The finally block puts the real key back so later
        // tests still authenticate.
        GalraRelClient.config.adminApiKey = "wrong-key";
        try {
            clickText("Coral");
            clickText("Apply to North Shop");
            awaitText("Failed to push theme.");
            assertTrue(screen() instanceof PwThemeScreen);
            assertTrue(!http("GET", "/pw/North%20Shop/theme", null).contains("Coral"));
        } finally {
            GalraRelClient.config.adminApiKey = key;
        }
        run("key ESC");
        assertTrue(screen() instanceof AdminPanelScreen);
    }

    @Test
    void applyLeavesALockThatFailedToLoadAsItIs() throws Exception {
        http("POST", "/pw/North%20Shop/theme-lock", "{\"locked\":true}");
        try {
            // failOnce makes the next GET of the lock fail, so the screen never learns the lock is
            // on. Applying must then leave the lock true rather than write false.
            api.failOnce.add("GET /pw/North%20Shop/theme-lock");
            openNorthShopTheme();
            clickText("Apply to North Shop");
            await(() -> screen() instanceof AdminPanelScreen, "back to the admin panel");
            assertTrue(http("GET", "/pw/North%20Shop/theme-lock", null).contains("\"locked\":true"));
        } finally {
            // Resets the lock so other tests start from an unlocked PW.
            http("POST", "/pw/North%20Shop/theme-lock", "{\"locked\":false}");
        }
    }
}
