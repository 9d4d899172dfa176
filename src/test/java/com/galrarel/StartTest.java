package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startsThroughFabricModJsonAndRunsATypedCommand() throws Exception {
        ModHarness.start("\"watchedOwner\":\"Bob\"");
        ModHarness.run("/galrarel status");
        ModHarness.await("§7Owner: §fBob");
    }
}
