/*
 * Walks SetupWizardScreen, opened from the Setup Wizard button in Settings, through its three
 * steps: owner, webhook, and a Yes/No patch-notification choice. It checks the resulting config
 * both in memory and in galrarel.json. clear presses backspace a fixed number of times, and at
 * looks for a step label in the screen text.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 30: the Setup wizard, with issue 7.2 (Back and Skip each in their own place). */
class SetupWizardTest {

    // Centred on (427,240): Back (312..392), Next (437..537), Skip (542..612) at y 300..322; Yes/No at y 260..282.
    static final String BACK = "352 311", NEXT = "487 311", SKIP = "577 311", NO = "464 271";

    @BeforeAll
    static void start() throws Exception {
        // Starts with setupComplete false, so the first test can see it flip to true.
        ModHarness.start("\"setupComplete\":false");
    }

    static void open() {
        class_310.method_1551().method_1507(null);
        ModHarness.run("/galrarel settings", "wait 20");
        ModHarness.await(() -> ModHarness.screen() instanceof SettingsScreen, "the Settings screen");
        ModHarness.run("click 155 443");
        assertTrue(ModHarness.screen() instanceof SetupWizardScreen);
    }

    static void clear(int n) {
        for (int i = 0; i < n; i++) ModHarness.run("key BACKSPACE");
    }

    static boolean at(String step) {
        return ModHarness.screenText().contains(step);
    }

    static JsonObject savedConfig() throws Exception {
        return JsonParser.parseString(Files.readString(ModHarness.configDir.resolve("galrarel.json"))).getAsJsonObject();
    }

    @Test
    void savesOwnerWebhookAndPatchChoiceThenFinishes() throws Exception {
        assertFalse(GalraRelClient.config.setupComplete);
        open();
        ModHarness.run("key ENTER");                          // Enter moves on with the step's field focused
        // 32 backspaces empty the owner field; the longer webhook field gets 200.
        clear(32);
        ModHarness.run("type ShopOwner", "key ENTER");
        assertTrue(at("Step 2 of 3"));
        clear(200);
        // Next moves to step 3. There, No sets patchUpdateNotifications to false and leads to the
        // final page, whose Next closes the wizard.
        ModHarness.run("type http://127.0.0.1:1/webhook/new", "click " + NEXT);
        ModHarness.run("click " + NO);
        assertTrue(at("You're all set!"));
        ModHarness.run("click " + NEXT);
        assertNull(ModHarness.screen());

        // The owner goes into both watchedOwner and the first PW. The webhook goes into both that
        // PW and the top-level webhookUrl.
        JsonObject cfg = savedConfig();
        assertEquals("ShopOwner", cfg.get("watchedOwner").getAsString());
        JsonObject pw = cfg.getAsJsonArray("pws").get(0).getAsJsonObject();
        assertEquals("ShopOwner", pw.get("ownerName").getAsString());
        assertEquals("http://127.0.0.1:1/webhook/new", pw.get("webhookUrl").getAsString());
        assertEquals("http://127.0.0.1:1/webhook/new", cfg.get("webhookUrl").getAsString());
        assertEquals(ModHarness.api.baseUrl(), cfg.get("apiUrl").getAsString());
        assertFalse(cfg.get("patchUpdateNotifications").getAsBoolean());
        assertTrue(cfg.get("setupComplete").getAsBoolean());
    }

    @Test
    void backAndSkipLeaveTheWebhookUnsavedAndStepsNeedTheirChoice() throws Exception {
        open();
        // Compares against whatever the config holds now, since the test order is not fixed and
        // the other test may already have changed it.
        String owner = GalraRelClient.config.watchedOwner, webhook = GalraRelClient.config.webhookUrl;
        ModHarness.run("key ENTER");
        clear(32);
        ModHarness.run("key ENTER");                          // a blank owner saves nothing
        assertTrue(at("Step 2 of 3"));
        assertEquals(owner, GalraRelClient.config.watchedOwner);
        clear(200);
        ModHarness.run("type http://127.0.0.1:1/webhook/back");
        assertTrue(at("webhook/back"));
        // Back returns to step 1 without saving the typed webhook. Next then Skip passes step 2
        // and reaches step 3 with webhookUrl unchanged.
        ModHarness.run("click " + BACK);
        assertTrue(at("Step 1 of 3"));
        ModHarness.run("click " + NEXT, "click " + SKIP);
        assertTrue(at("Step 3 of 3"));
        assertEquals(webhook, GalraRelClient.config.webhookUrl);
        ModHarness.run("key ENTER", "key ESC");                // step 3 needs Yes/No; Esc never leaves
        assertTrue(at("Step 3 of 3"));
    }
}
