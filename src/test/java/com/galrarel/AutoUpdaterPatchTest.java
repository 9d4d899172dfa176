package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 33 as the mod runs, with the stand-in seeded from seed-patch.json: Modrinth's newest is 1.0.1, a patch over 1.0.0. */
class AutoUpdaterPatchTest {

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("api.seed", Path.of(AutoUpdaterPatchTest.class.getResource("/seed-patch.json").toURI()).toString());
        ModHarness.start();
    }

    // a patch update is told in chat (patchUpdateNotifications is on by default), never as a toast
    @Test
    void patchUpdateIsToldInChatOnly() {
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await("§6[GalraRel] §7Patch update available: §fv1.0.1 §8(v1.0.0 → v1.0.1)");
        ModHarness.await("§7Run §f/galrarel update §7to open the download page.");
        assertTrue(ModHarness.output().stream().noneMatch(l -> l.startsWith("[toast]")), String.valueOf(ModHarness.output()));
    }
}
