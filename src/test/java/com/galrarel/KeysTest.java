package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 10: V scan, M map, N admin panel (admins only), B manager panel (managers only), H shop browser. */
class KeysTest {

    static final String NO_ROLE = "d0d0d0d0-0000-4000-8000-000000000004 NewNia";

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
    }

    static void joinAs(String player) {
        ModHarness.run("join " + player);
        ModHarness.await(RoleManager::isLoaded, "role of " + player);
        ModHarness.output().clear();
    }

    /** Presses the key with no screen open, runs a tick, returns the screen it opened and closes it. */
    static class_437 press(String key) {
        ModHarness.run("key " + key, "tick");
        class_437 screen = class_310.method_1551().field_1755;
        class_310.method_1551().method_1507(null);
        return screen;
    }

    @Test
    void job10KeysOpenTheirScreensForTheRightRoles() {
        joinAs(ModHarness.MANAGER);
        assertInstanceOf(MinimapScreen.class, press("M"));
        assertInstanceOf(ShopBrowserScreen.class, press("H"));
        assertInstanceOf(ManagerPanelScreen.class, press("B"));
        assertNull(press("N"));
        press("V");
        ModHarness.await("[overlay] §6[GalraRel] §7Scanning signs...");

        joinAs(ModHarness.ADMIN);
        assertInstanceOf(AdminPanelScreen.class, press("N"));

        joinAs(ModHarness.RESTOCKER);
        assertNull(press("B"));
        assertNull(press("N"));

        joinAs(NO_ROLE);
        assertNull(press("V"));
        assertEquals("[overlay] §c[GalraRel] You don't have permission to scan.", ModHarness.output().get(0));
    }
}
