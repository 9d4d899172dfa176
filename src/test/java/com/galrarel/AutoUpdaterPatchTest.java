package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_310;

class AutoUpdaterPatchTest {

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("api.seed", Path.of(AutoUpdaterPatchTest.class.getResource("/seed-patch.json").toURI()).toString());
        ModHarness.start("\"patchUpdateNotifications\":false");
    }

    // Job 33: a patch update (1.0.1) is told in chat only while patchUpdateNotifications is on, never as a toast
    @Test
    void patchUpdateIsToldOnlyWhenPatchNotificationsAreOn() throws Exception {
        ModHarness.run("join " + ModHarness.ADMIN);
        Field notified = AutoUpdater.class.getDeclaredField("notified");
        notified.setAccessible(true);
        ModHarness.await(() -> {
            try { return notified.getBoolean(null); } catch (Exception e) { return false; }
        }, "the update notice");
        ModHarness.run("tick 2");
        assertTrue(ModHarness.output().stream().noneMatch(l -> l.contains("update available") || l.startsWith("[toast]")),
                String.valueOf(ModHarness.output()));

        GalraRelClient.config.patchUpdateNotifications = true;
        Method send = AutoUpdater.class.getDeclaredMethod("sendNotification", class_310.class);
        send.setAccessible(true);
        send.invoke(null, class_310.method_1551());
        ModHarness.await("§6[GalraRel] §7Patch update available: §fv1.0.1 §8(v1.0.0 → v1.0.1)");
        assertTrue(ModHarness.output().stream().noneMatch(l -> l.startsWith("[toast]")));
    }
}
