/*
 * Drives the admin panel end to end while logged in as the admin, using the harness commands
 * click, type, key and tick. Results are checked both on screen and by querying the API through
 * http. @BeforeAll logs in once and each test reopens the panel with openPanel, so the tests share
 * one session and any server data they leave behind.
 */
package com.galrarel;

import static com.galrarel.ModHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdminPanelTest {

    /**
     * Fixed ids used in the /role and /player request paths. NIA is the id the API gives the
     * player added by username in the players test.
     */
    static final String NIA = "d0d0d0d0-0000-4000-8000-000000000004";
    static final String RAE = "c0c0c0c0-0000-4000-8000-000000000003";

    @BeforeAll
    static void startAsAdmin() throws Exception {
        start();
        run("join " + ADMIN);
        await("Logged in as");
    }

    /**
     * Closes any open screen first so the N key opens a fresh panel. "North Shop" appearing shows
     * the PW list has loaded.
     */
    static void openPanel() {
        closeScreen();
        run("key N", "tick");
        assertTrue(screen() instanceof AdminPanelScreen);
        awaitText("North Shop");
    }

    @Test
    void pwsAddDeleteAndTheShopScreens() throws Exception {
        openPanel();
        clickText("+ Add PW");
        run("click 40 412", "type South Hall", "key ENTER");
        awaitText("PW South Hall created!");
        // The API is checked directly, so the test proves the server stored the PW and not just
        // that the screen reported it.
        assertTrue(http("GET", "/pws", null).contains("\"South Hall\""));
        // split returns one piece more than there are matches, so length 4 means three "Delete"
        // labels with some text after the last one; split drops a trailing empty piece.
        await(() -> screenText().split("Delete").length == 4, "three PW rows");
        clickText("Delete", 2, 0);
        awaitText("Deleted PW: South Hall");
        assertFalse(http("GET", "/pws", null).contains("South Hall"));

        clickText("Shops", -1, 0);
        // "Shops" opens a separate screen, and Esc from it has to return to the admin panel rather
        // than close everything.
        assertTrue(screen() instanceof ShopConsoleScreen);
        run("key ESC");
        assertTrue(screen() instanceof AdminPanelScreen);
        clickText("Shop Browser");
        assertTrue(screen() instanceof AdminShopBrowserScreen);
    }

    @Test
    void playersAddWithRoleExtraRoleRemoveAndPreview() throws Exception {
        openPanel();
        clickText("Players", -1, 0);
        clickText("+ Add Player");
        run("click 40 412", "type NewNia", "click 200 412", "type North Shop");
        clickText("Role: Restocker");
        clickText("Add", -1, 0);
        awaitText("Manager NewNia added!");
        // The first role added for a player becomes the main role, stored with its pw.
        assertTrue(http("GET", "/role/" + NIA, null).contains("\"role\":\"manager\",\"pw\":\"North Shop\""));

        awaitDrawn("NewNia");
        clickText("+ Add Player");
        // Adding the same player on a second PW keeps the main role and adds an entry to the extra
        // roles list, which the next assertion checks for both.
        run("click 40 412", "type NewNia", "click 200 412", "type MyPW");
        clickText("Add", -1, 0);
        awaitText("Added manager role on MyPW for NewNia");
        String role = http("GET", "/role/" + NIA, null);
        assertTrue(role.contains("\"role\":\"manager\",\"pw\":\"North Shop\"") && role.contains("{\"pw\":\"MyPW\",\"role\":\"manager\"}"), role);

        awaitText("+1");
        clickText("NewNia");
        awaitText("All roles for NewNia");
        clickText("Remove", 4, 0);
        awaitText("Removed role for MyPW");
        assertFalse(http("GET", "/role/" + NIA, null).contains("{\"pw\":\"MyPW\""));
        awaitDrawn("NewNia");
        clickText("Remove", 2, 0);
        awaitText("Removed NewNia");
        // Removing the last role leaves the player with role "none" rather than deleting the
        // record.
        assertTrue(http("GET", "/role/" + NIA, null).contains("\"role\":\"none\""));

        awaitDrawn("RestockerRae");
        clickText("Preview", 1, 0);
        // Preview switches RoleManager into impersonating a restocker and closes the panel, which
        // is why screen() is null. The stopreview command then brings back ADMIN.
        assertTrue(RoleManager.isImpersonating());
        assertEquals(RoleManager.Role.RESTOCKER, RoleManager.getRole());
        assertEquals(null, screen());
        run("/galrarel stopreview");
        assertFalse(RoleManager.isImpersonating());
        assertEquals(RoleManager.Role.ADMIN, RoleManager.getRole());
    }

    @Test
    void themesTabListsDeletesAndOpensTheStyleEditor() throws Exception {
        // The category and styles are created through the API before the panel opens. The regex
        // pulls an id of the form cat plus digits out of the "200 {...}" reply.
        String cat = http("POST", "/theme-categories", "{\"name\":\"Winter\",\"assigned_pws\":[\"MyPW\"]}");
        String id = cat.replaceAll(".*\"id\":\"(cat\\d+)\".*", "$1");
        http("POST", "/theme-categories/" + id + "/styles", "{\"name\":\"Frost\",\"theme\":{\"accent\":-256},\"locked_to\":[]}");
        http("POST", "/theme-categories/" + id + "/styles", "{\"name\":\"Snow\",\"theme\":{\"accent\":-1},\"locked_to\":[]}");
        openPanel();
        clickText("Themes", -1, 0);
        awaitText("Winter");
        awaitText("2 style(s)");
        clickText("Winter");
        // Deleting a style is checked twice: the count drops to 1, and the API no longer returns
        // the deleted style's name.
        clickText("Del", 1, 0);
        awaitText("1 style(s)");
        assertFalse(http("GET", "/theme-categories", null).contains("Frost"));
        clickText("Edit", -1, 0);
        assertTrue(screen() instanceof StyleEditorScreen);
        run("key ESC");
        openPanel();
        clickText("+ Add Category");
        assertTrue(screen() instanceof StyleEditorScreen);
        openPanel();
        clickText("Themes", -1, 0);
        awaitText("Winter");
        clickText("Delete", -1, 0);
        awaitText("No theme categories yet");
        // http returns the status followed by the body, so "200 {}" means no categories are left.
        assertEquals("200 {}", http("GET", "/theme-categories", null));
    }

    @Test
    void clientSetupEditsAppliesToAllAndPushes() throws Exception {
        openPanel();
        clickText("Client Setup");
        clickText("Configure");
        awaitText("RestockerRae");
        clickText("4400AA");
        // Six backspaces clear the six hex digits before the new value is typed.
        run("key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type 123456");
        awaitText("123456");
        clickText("Apply to All");
        awaitText("Copied colours from");
        clickText("Push All Colours to MyPW");
        awaitText("Pushed colours to");
        String players = http("GET", "/players?key=" + ADMIN_KEY, null);
        // 0xFF123456 is a negative int in Java, so the expected text holds -15584170 as a decimal
        // number.
        assertTrue(players.contains("\"username\":\"RestockerRae\",\"role\":\"restocker\",\"pw\":\"MyPW\",\"zoneColour\":" + 0xFF123456),
                players);
    }

    @Test
    void clientSetupLoadsARestockerWithUnsetColours() throws Exception {
        // Issue 18.22: a colour the server holds as null keeps its default; the stored ones still show.
        http("POST", "/player/" + RAE + "/colours", "{\"zoneColour\":" + 0xFF112233 + "}");
        openPanel();
        clickText("Client Setup");
        clickText("Configure");
        awaitText("#112233");
    }

    @Test
    void refusals() {
        openPanel();
        clickText("+ Add PW");
        run("key ENTER");
        awaitText("Enter a PW name.");
        clickText("+ Add Player");
        run("key ENTER");
        awaitText("Enter a username.");
        clickText("+ Add Player");
        run("click 40 412", "type Nobody", "key ENTER");
        awaitText("Player not found: Nobody");

        // The wrong key makes every admin request fail. The finally block restores the key so
        // later tests still work.
        String key = GalraRelClient.config.adminApiKey;
        GalraRelClient.config.adminApiKey = "wrong-key";
        try {
            clickText("+ Add PW");
            run("click 40 412", "type West Wing", "key ENTER");
            awaitText("Failed to create PW.");
            clickText("Delete");
            awaitText("Failed to delete PW (HTTP 403)");
            clickText("⟳ Refresh");
            clickText("Players", -1, 0);
            // With the key refused, the player list loads as empty rather than showing an error.
            awaitText("No players registered.");
        } finally {
            GalraRelClient.config.adminApiKey = key;
        }
    }
}
