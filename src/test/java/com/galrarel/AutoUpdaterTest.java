package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutoUpdaterTest {

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
    }

    // Job 33: Modrinth's newest 1.1.0 over the mod's 1.0.0 is a minor update: toast and chat on join
    @Test
    void minorUpdateShowsToastAndChat() {
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await("[toast] §6GalraRel Update | §fMajor update available: §av1.1.0");
        ModHarness.await("§6[GalraRel] §aMajor update available: §fv1.1.0");
        ModHarness.await("§7Run §f/galrarel update §7to open the download page.");
    }

    // Job 33: version comparison edges
    @Test
    void comparesVersions() throws Exception {
        Method isNewer = AutoUpdater.class.getDeclaredMethod("isNewer", String.class, String.class);
        Method isMajor = AutoUpdater.class.getDeclaredMethod("isMajor", String.class, String.class);
        isNewer.setAccessible(true);
        isMajor.setAccessible(true);
        String[][] newer = {
            {"1.0.1", "1.0.0", "true"}, {"1.0.0", "1.0.0", "false"}, {"0.9.9", "1.0.0", "false"},
            {"v1.2.0", "1.1.9", "true"}, {"1.2.3-beta", "1.2.3", "false"}, {"2.1", "2.0.5", "true"},
            {"1.10.0", "1.9.0", "true"}, {"abc", "0.0.1", "false"},
        };
        for (String[] c : newer)
            assertEquals(Boolean.parseBoolean(c[2]), isNewer.invoke(null, c[0], c[1]), "isNewer " + c[0] + " " + c[1]);
        String[][] major = {
            {"2.0.0", "1.9.9", "true"}, {"1.3.0", "1.2.9", "true"}, {"1.2.10", "1.2.9", "false"},
        };
        for (String[] c : major)
            assertEquals(Boolean.parseBoolean(c[2]), isMajor.invoke(null, c[0], c[1]), "isMajor " + c[0] + " " + c[1]);
    }
}
