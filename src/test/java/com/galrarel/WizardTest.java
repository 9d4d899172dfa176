/*
 * Starts the harness with setupComplete false and counts client ticks in and out of a world to
 * check when the setup wizard screen appears.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 5: the setup wizard opens 60 ticks after entering a world while setupComplete is false. */
class WizardTest {

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start("\"setupComplete\":false");
    }

    @Test
    void job5WizardOpensSixtyTicksInWorldCountdownPausedOutside() {
        class_310 client = class_310.method_1551();
        ModHarness.run("tick 100", "join " + ModHarness.ADMIN, "tick 30", "leave", "tick 100");
        assertNull(client.field_1755);
        ModHarness.run("join " + ModHarness.ADMIN, "tick 31");
        assertNull(client.field_1755);
        // Only 32 ticks pass after rejoining before the wizard shows, fewer than 60, so the first
        // visit's 30 ticks still counted.
        ModHarness.run("tick");
        assertInstanceOf(SetupWizardScreen.class, client.field_1755);
    }
}
