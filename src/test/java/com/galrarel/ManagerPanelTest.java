/*
 * Drives the manager panel screen, opened with the B key, as a manager of two PWs. Each action is
 * checked both on screen and through the ApiServer's HTTP endpoints. The setup gives the manager a
 * second manager role, for North Shop, so the panel has a PW to switch to. Buttons are found by
 * their drawn text through clickText, and loads and saves are awaited through drawn text.
 * Restockers, theme categories and the theme lock live on the server for the whole JVM, so the
 * lock is reset in a finally block.
 */
package com.galrarel;

import static com.galrarel.ModHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagerPanelTest {

    /**
     * The manager's id, the same as the first part of ModHarness.MANAGER.
     */
    static final String MAX = "b0b0b0b0-0000-4000-8000-000000000002";

    @BeforeAll
    static void startAsManagerOfTwoPws() throws Exception {
        start();
        http("POST", "/player/" + MAX + "/additional_role", "{\"pw\":\"North Shop\",\"role\":\"manager\"}");
        run("join " + MANAGER);
        await("Logged in as");
    }

    static void openPanel() {
        // Closes any screen left open so the panel opened by B starts fresh.
        closeScreen();
        run("key B", "tick");
        assertTrue(screen() instanceof ManagerPanelScreen);
    }

    static String restockers(String pw) throws Exception {
        // PW names go into the path with spaces encoded as %20; the result is the status code
        // followed by the body.
        return http("GET", "/pw/" + pw.replace(" ", "%20") + "/restockers", null);
    }

    @Test
    void addsEditsAndRemovesRestockersAndSwitchesPw() throws Exception {
        openPanel();
        awaitDrawn("◆ RestockerRae");

        // Issue 7.3: the Add button is reached where its label is drawn.
        clickText("+ Add Restocker");
        // The fixed click focuses the name field that opens under the Add button, and ENTER
        // submits it.
        run("click 60 414", "type NewNia", "key ENTER");
        awaitDrawn("◆ NewNia");
        // A newly added restocker is stored with scan and scan_zone permissions.
        assertTrue(restockers("MyPW").contains("\"username\":\"NewNia\",\"permissions\":[\"scan\",\"scan_zone\"]"));

        // Issue 6.1: Save Permissions is a real PATCH.
        clickText("Edit Perms");
        awaitText("Editing permissions for: RestockerRae");
        // Toggling Scan All off and Create Zones on turns [scan, scan_zone] into [scan_zone,
        // create_zone] once saved.
        clickText("Scan All");
        clickText("Create Zones");
        clickText("Save Permissions");
        awaitText("Permissions saved!");
        assertTrue(restockers("MyPW").contains("\"username\":\"RestockerRae\",\"permissions\":[\"scan_zone\",\"create_zone\"]"));

        // A permission changed and then left with Back is discarded: the stored list below is
        // unchanged.
        clickText("Edit Perms");
        clickText("Set Owner");
        clickText("← Back");
        assertFalse(screenText().contains("Editing permissions"));
        assertTrue(restockers("MyPW").contains("[\"scan_zone\",\"create_zone\"]"));

        // Index 1 is the second Remove drawn, NewNia's row after RestockerRae's.
        clickText("Remove", 1, 0);
        awaitText("Removed: NewNia");
        assertFalse(restockers("MyPW").contains("NewNia"));

        // The PW switch is drawn again once the reload after the removal has ended.
        await(() -> !screenText().contains("◆ NewNia") && screenText().contains("North Shop"), "the reload");
        clickText("North Shop");
        // Clicking the PW name sets RoleManager's active PW at once; the restocker list then
        // reloads for it.
        assertEquals("North Shop", RoleManager.getActivePw());
        awaitText("No restockers yet");
        clickText("MyPW");
        awaitDrawn("◆ RestockerRae");
    }

    @Test
    void themesTabActivatesAndDeletesStylesUnlessLocked() throws Exception {
        String cat = http("POST", "/theme-categories", "{\"name\":\"Summer\",\"assigned_pws\":[\"MyPW\"]}");
        // Pulls the new category's id, of the form cat followed by digits, out of the POST answer.
        String id = cat.replaceAll(".*\"id\":\"(cat\\d+)\".*", "$1");
        http("POST", "/theme-categories/" + id + "/styles", "{\"name\":\"Sunny\",\"theme\":{\"accent\":-256},\"locked_to\":[]}");
        openPanel();
        clickText("Themes");
        awaitText("Summer");
        clickText("Activate");
        awaitText("Summer activated!");
        awaitText("● Active");
        clickText("Summer");
        clickText("Del");
        awaitText("Deleted.");
        assertFalse(http("GET", "/theme-categories", null).contains("Sunny"));

        // Issue 6.2: the lock is read from "locked".
        http("POST", "/pw/MyPW/theme-lock", "{\"locked\":true}");
        try {
            openPanel();
            awaitText("Theme locked by admin");
            // With the lock set, the tab clicked is the last Themes text drawn, and the panel must
            // show restockers and no theme category.
            clickText("Themes", -1, 0);
            awaitText("RestockerRae");
            assertFalse(screenText().contains("Summer"));
        } finally {
            http("POST", "/pw/MyPW/theme-lock", "{\"locked\":false}");
        }
    }

    @Test
    void addRefusals() {
        openPanel();
        clickText("+ Add Restocker");
        // ENTER with the field still empty is refused with a prompt; the next attempt names a
        // player who does not exist.
        run("key ENTER");
        awaitText("Enter a username.");
        clickText("+ Add Restocker");
        run("click 60 414", "type NoSuchPlayer", "key ENTER");
        awaitText("Player not found: NoSuchPlayer");
    }
}
