package com.galrarel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 33 as the mod runs: Modrinth's newest in stubs/api/seed.json is 1.1.0, the mod's (fabric.mod.json) 1.0.0. */
class AutoUpdaterTest {

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
    }

    // a minor bump counts as major: toast and chat on join
    @Test
    void minorUpdateShowsToastAndChat() {
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await("[toast] §6GalraRel Update | §fMajor update available: §av1.1.0");
        ModHarness.await("§6[GalraRel] §aMajor update available: §fv1.1.0");
        ModHarness.await("§7Run §f/galrarel update §7to open the download page.");
    }
}
