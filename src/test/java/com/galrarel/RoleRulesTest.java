/*
 * Checks what RoleManager grants each kind of player. The test joins as each player in turn, runs
 * a scan, and encodes ten role and permission checks as a string of 1s and 0s.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RoleRulesTest {

    static final String NONE = "d0d0d0d0-0000-4000-8000-000000000004 NewNia";
    /**
     * Registered in start as a MyPW restocker with an empty permissions list. NONE gets no
     * registration at all.
     */
    static final String BARE_RESTOCKER = "e0e0e0e0-0000-4000-8000-000000000005 SpareSam";

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start("\"watchedOwner\":\"Bob\"");
        assertEquals("200", ModHarness.http("POST", "/restocker", "{\"uuid\":\"e0e0e0e0-0000-4000-8000-000000000005\","
                + "\"username\":\"SpareSam\",\"pw\":\"MyPW\",\"permissions\":[]}").substring(0, 3));
    }

    /** Joins, scans, and answers the checks in a fixed order: admin manager restocker scan scanZone create rename delete threshold owner. */
    static String checksFor(String who) {
        ModHarness.run("join " + who);
        ModHarness.await(RoleManager::isLoaded, "the role of " + who);
        ModHarness.output().clear();
        ModHarness.run("/galrarel scan");
        // Whether the scan ran is judged from the overlay lines. The assert requires exactly one
        // of the refusal and scanning messages, so a scan that prints neither or both fails.
        boolean refused = ModHarness.output().contains("[overlay] §c[GalraRel] You don't have permission to scan.");
        boolean scanned = ModHarness.output().contains("[overlay] §6[GalraRel] §7Scanning signs...");
        assertEquals(!refused, scanned, ModHarness.output().toString());
        boolean[] b = {RoleManager.isAdmin(), RoleManager.isManager(), RoleManager.isRestocker(), scanned,
                RoleManager.canScanZone(), RoleManager.canCreateZone(), RoleManager.canRenameZone(),
                RoleManager.canDeleteZone(), RoleManager.canSetThreshold(), RoleManager.canSetOwner()};
        StringBuilder s = new StringBuilder();
        for (boolean x : b) s.append(x ? '1' : '0');
        return s.toString();
    }

    @Test
    void eachRoleGetsItsPermissions() {
        assertEquals("1101111111", checksFor(ModHarness.ADMIN));
        assertEquals("0101111111", checksFor(ModHarness.MANAGER));
        // A restocker with permissions gets the restocker bit, scan and scanZone (0011100000). The
        // bare restocker keeps only the role bit, so it cannot even scan.
        assertEquals("0011100000", checksFor(ModHarness.RESTOCKER));
        assertEquals("0010000000", checksFor(BARE_RESTOCKER));
        assertEquals("0000000000", checksFor(NONE));
    }
}
