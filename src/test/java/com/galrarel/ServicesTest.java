package com.galrarel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServicesTest {

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await("Logged in as");
    }

    // Job 18: a shop the API refuses is counted as failed in the submission's report to the player
    @Test
    void wrongAdminKeyShowsTheSubmissionFailure() {
        String key = GalraRelClient.config.adminApiKey;
        GalraRelClient.config.adminApiKey = "wrong-key";
        try {
            ModHarness.run("/galrarel startsubmit MyPW", "block 1 64 3 chest",
                    "sign 1 64 2 SellerSue|Selling 64|Redstone|$150.00 each", "load 0 0");
            ModHarness.await("[1 shop(s)]");
            ModHarness.run("/galrarel submitdone");
            ModHarness.await("§6[GalraRel] §aSubmission for §fMyPW §asent: §f0 §ashop(s) ok, §c1 failed");
        } finally {
            GalraRelClient.config.adminApiKey = key;
        }
    }
}
