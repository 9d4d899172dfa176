/*
 * Runs a five-step first-time setup screen that fills in the shared GalraRelClient.config and
 * saves it as the user moves forward. All widgets are created once in method_25426 and kept for
 * the screen's life, while the step counter alone decides which of them updateStep shows and which
 * page the render method draws. The Next, Yes/No, Skip and Enter actions all pass through nextStep
 * or skipStep, which store the current page's input and then advance. The screen closes itself
 * only from step 4, after marking setup complete.
 */
package com.galrarel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * First-time setup wizard.
 *
 * Steps:
 *  0 — Welcome
 *  1 — Shop owner name
 *  2 — Discord webhook URL and Role API URL (optional, skip allowed)
 *  3 — Patch update notifications (Yes/No)
 *  4 — Done — "Start Playing"
 */
@Environment(EnvType.CLIENT)
public class SetupWizardScreen extends class_437 {

    private static final int COL_BG      = 0xFF1A1A2E;
    private static final int COL_PANEL   = 0xFF252535;
    private static final int COL_BORDER  = 0xFF4455AA;
    private static final int COL_TEXT    = 0xFFE0E0E0;
    private static final int COL_DIM     = 0xFF8888AA;
    private static final int COL_ACCENT  = 0xFF4A90D9;

    /**
     * Runs from 0 to 4. It only changes by one at a time through nextStep, skipStep and prevStep,
     * and each of these calls updateStep afterwards so widget visibility matches the new value.
     */
    private int step = 0;
    /**
     * Counts only the three input pages (steps 1 to 3), not the welcome or done pages. The
     * progress dots use step - 1 as their index.
     */
    private static final int TOTAL_STEPS = 3;

    // Text fields
    private class_342 ownerField;
    private class_342 webhookField;
    private class_342 apiUrlField;

    // Navigation buttons
    private class_4185 nextBtn;
    private class_4185 skipBtn;
    private class_4185 backBtn;

    // null = no choice yet
    private Boolean patchNotifsChoice = null;

    public SetupWizardScreen() {
        super(class_2561.method_43470("GalraRel Setup"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The owner field, the webhook field and the Yes/No buttons share positions around this
        // centre. This works because updateStep never shows widgets from two different steps at
        // once.
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;

        // Owner name field
        ownerField = new class_342(field_22793, cx - 120, cy - 10, 240, 20,
                class_2561.method_43470("Your username"));
        ownerField.method_1880(32);
        class_310 mc = class_310.method_1551();
        // Prefill priority is the logged-in player's name, then the first pws entry's owner, then
        // watchedOwner, unless it is still the "YourNameHere" placeholder. If none applies, the
        // field starts empty.
        if (mc.field_1724 != null)
            ownerField.method_1852(mc.field_1724.method_5477().getString());
        else if (!GalraRelClient.config.pws.isEmpty())
            ownerField.method_1852(GalraRelClient.config.pws.get(0).ownerName);
        else if (!GalraRelClient.config.watchedOwner.equals("YourNameHere"))
            ownerField.method_1852(GalraRelClient.config.watchedOwner);
        // All three text fields start hidden. The updateStep call at the end of this method
        // reveals the ones that belong to the current step.
        ownerField.method_1862(false);
        method_37063(ownerField);

        // Webhook URL field
        webhookField = new class_342(field_22793, cx - 180, cy - 10, 360, 20,
                class_2561.method_43470("Discord webhook URL"));
        webhookField.method_1880(512);
        // The first pws entry's webhook takes precedence over the global one. This mirrors
        // nextStep, which writes step 2's value to both places.
        webhookField.method_1852(!GalraRelClient.config.pws.isEmpty()
                ? GalraRelClient.config.pws.get(0).webhookUrl
                : GalraRelClient.config.webhookUrl);
        webhookField.method_47404(class_2561.method_43470("§8https://discord.com/api/webhooks/..."));
        webhookField.method_1862(false);
        method_37063(webhookField);

        // API URL field
        apiUrlField = new class_342(field_22793, cx - 180, cy + 20, 360, 20,
                class_2561.method_43470("Role API URL"));
        apiUrlField.method_1880(128);
        apiUrlField.method_1852(GalraRelClient.config.apiUrl != null
                ? GalraRelClient.config.apiUrl : "");
        apiUrlField.method_47404(class_2561.method_43470("§8https://your-api.railway.app (optional)"));
        apiUrlField.method_1862(false);
        method_37063(apiUrlField);

        // Navigation buttons
        nextBtn = class_4185.method_46430(class_2561.method_43470("Next →"), b -> nextStep())
                .method_46434(cx + 10, cy + 60, 100, 22).method_46431();
        method_37063(nextBtn);

        skipBtn = class_4185.method_46430(class_2561.method_43470("Skip"), b -> skipStep())
                .method_46434(cx + 115, cy + 60, 70, 22).method_46431();
        method_37063(skipBtn);

        backBtn = class_4185.method_46430(class_2561.method_43470("← Back"), b -> prevStep())
                .method_46434(cx - 115, cy + 60, 80, 22).method_46431();
        backBtn.field_22764 = false;
        method_37063(backBtn);

        // Yes/No buttons for patch notifications step
        class_4185 yesBtn = class_4185.method_46430(class_2561.method_43470("§aYes"), b -> {
            patchNotifsChoice = true;
            nextStep();
        }).method_46434(cx - 60, cy + 20, 55, 22).method_46431();
        yesBtn.field_22764 = false;
        method_37063(yesBtn);

        class_4185 noBtn = class_4185.method_46430(class_2561.method_43470("§cNo"), b -> {
            patchNotifsChoice = false;
            nextStep();
        }).method_46434(cx + 10, cy + 20, 55, 22).method_46431();
        noBtn.field_22764 = false;
        method_37063(noBtn);

        // Must come last, because it touches every field and button assigned above.
        updateStep();
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Painted first so that the panel, the text and finally the widgets drawn by super are
        // layered on top of it in that order.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xFF0D0D1A);
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int pw = 440, ph = 220;
        // The panel is centred, for example on a 480x270 screen px = 240 - 220 = 20 and py = 135 -
        // 110 = 25.
        int px = cx - pw / 2, py = cy - ph / 2;

        // Panel
        ctx.method_25294(px, py, px + pw, py + ph, COL_PANEL);
        ctx.method_49601(px, py, pw, ph, COL_BORDER);

        // Title bar
        ctx.method_25294(px, py, px + pw, py + 32, 0xFF1E1E3A);
        ctx.method_49601(px, py, pw, 32, COL_BORDER);

        // Step indicator dots
        for (int i = 0; i < TOTAL_STEPS; i++) {
            // Each dot is 8 px wide on a 20 px pitch starting at cx - 20. On step 2, dot 1 is
            // accent-coloured, dot 0 is green and dot 2 is grey. Step 0 shows all grey and step 4
            // shows all three green.
            int col = (i == step - 1) ? COL_ACCENT
                    : (i < step - 1) ? 0xFF446644
                    : 0xFF333355;
            ctx.method_25294(cx - 20 + i * 20, py + 12, cx - 12 + i * 20, py + 20, col);
        }

        ctx.method_27534(field_22793,
                class_2561.method_43470("§b§lGalraRel §7— §fFirst Time Setup"),
                cx, py + 6, COL_TEXT);

        // Any step value outside 0 to 4 draws no page text, only the frame and dots.
        switch (step) {
            case 0 -> drawWelcome(ctx, cx, cy);
            case 1 -> drawOwnerStep(ctx, cx, cy);
            case 2 -> drawWebhookStep(ctx, cx, cy);
            case 3 -> drawNotifStep(ctx, cx, cy);
            case 4 -> drawDone(ctx, cx, cy);
        }

        // Called after the custom drawing so the visible text fields and buttons appear above the
        // panel.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void drawWelcome(class_332 ctx, int cx, int cy) {
        ctx.method_27534(field_22793,
                class_2561.method_43470("§fWelcome to GalraRel!"), cx, cy - 50, COL_TEXT);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7This wizard will help you get set up in just"), cx, cy - 32, COL_DIM);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7a couple of steps. You can change these"), cx, cy - 22, COL_DIM);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7settings any time from the settings screen."), cx, cy - 12, COL_DIM);
    }

    private void drawOwnerStep(class_332 ctx, int cx, int cy) {
        ctx.method_27534(field_22793,
                class_2561.method_43470("§fStep 1 of 3 — Your shop owner name"), cx, cy - 55, COL_TEXT);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7This is the name on line 1 of your shop signs."), cx, cy - 38, COL_DIM);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7Usually your Minecraft username."), cx, cy - 28, COL_DIM);
    }

    private void drawWebhookStep(class_332 ctx, int cx, int cy) {
        ctx.method_27534(field_22793,
                class_2561.method_43470("§fStep 2 of 3 — Discord alerts (optional)"), cx, cy - 55, COL_TEXT);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7Paste your Discord webhook URL to receive"), cx, cy - 38, COL_DIM);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7low stock alerts. Leave blank to skip."), cx, cy - 28, COL_DIM);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§8Role API URL (optional — for multi-user setups)"), cx, cy + 10, COL_DIM);
    }

    private void drawNotifStep(class_332 ctx, int cx, int cy) {
        ctx.method_27534(field_22793,
                class_2561.method_43470("§fStep 3 of 3 — Update notifications"), cx, cy - 55, COL_TEXT);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7Would you like to be notified of §fpatch updates"), cx, cy - 35, COL_DIM);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7in chat? §8(e.g. v1.0.0 → v1.0.1)"), cx, cy - 25, COL_DIM);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§8Major updates will always be shown regardless."), cx, cy - 10, 0xFF666688);
        if (patchNotifsChoice != null) {
            ctx.method_27534(field_22793,
                    class_2561.method_43470(patchNotifsChoice ? "§aSelected: Yes" : "§cSelected: No"),
                    cx, cy + 48, COL_DIM);
        }
    }

    private void drawDone(class_332 ctx, int cx, int cy) {
        ctx.method_27534(field_22793,
                class_2561.method_43470("§a§lYou're all set!"), cx, cy - 40, 0xFF44FF44);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7Press §fV §7to scan your shops"), cx, cy - 20, COL_DIM);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7Press §fM §7to open the zone map"), cx, cy - 10, COL_DIM);
        ctx.method_27534(field_22793,
                class_2561.method_43470("§7Open §fSettings §7any time to change your config"), cx, cy, COL_DIM);
    }

    private void nextStep() {
        // An empty or blank owner name leaves the config untouched but still advances. The first
        // pws entry is created on demand, or renamed if it exists, so that it always carries the
        // owner name.
        if (step == 1) {
            String owner = ownerField.method_1882().trim();
            if (!owner.isEmpty()) {
                GalraRelClient.config.watchedOwner = owner;
                if (GalraRelClient.config.pws.isEmpty()) {
                    GalraRelClient.config.pws.add(
                            new GalraRelConfig.PwEntry(owner, owner, ""));
                } else {
                    GalraRelClient.config.pws.get(0).ownerName   = owner;
                    GalraRelClient.config.pws.get(0).displayName = owner;
                }
                GalraRelClient.config.save();
            }
        } else if (step == 2) {
            // The trimmed webhook is written even when empty, which clears any earlier value. The
            // first pws entry is updated only if one exists, for example when step 1 was left
            // blank on a fresh config.
            String webhook = webhookField.method_1882().trim();
            String apiUrl  = apiUrlField.method_1882().trim();
            GalraRelClient.config.webhookUrl = webhook;
            if (!GalraRelClient.config.pws.isEmpty())
                GalraRelClient.config.pws.get(0).webhookUrl = webhook;
            GalraRelClient.config.apiUrl = apiUrl.isEmpty() ? "" : apiUrl;
            GalraRelClient.config.save();
        } else if (step == 3) {
            // Default to true if no choice was made
            GalraRelClient.config.patchUpdateNotifications = (patchNotifsChoice == null) ? true : patchNotifsChoice;
            GalraRelClient.config.save();
        } else if (step == 4) {
            GalraRelClient.config.setupComplete = true;
            GalraRelClient.config.save();
            method_25419();
            return;
        }
        step++;
        updateStep();
    }

    /**
     * Advances without reading any field, so nothing typed on this page is saved. The Skip button
     * is visible only on step 2, and the step 4 branch duplicates nextStep's completion path.
     */
    private void skipStep() {
        if (step == 4) {
            GalraRelClient.config.setupComplete = true;
            GalraRelClient.config.save();
            method_25419();
            return;
        }
        step++;
        updateStep();
    }

    private void prevStep() {
        // Step 0 stays at 0. updateStep still runs, which is harmless because the state does not
        // change.
        if (step > 0) step--;
        updateStep();
    }

    private void updateStep() {
        ownerField.method_1862(step == 1);
        webhookField.method_1862(step == 2);
        apiUrlField.method_1862(step == 2);
        // Back is shown on steps 1 to 3. It is hidden on the welcome page, where there is nothing
        // before it, and on the done page, where settings are already saved.
        backBtn.field_22764  = step > 0 && step < 4;
        skipBtn.field_22764  = (step == 2);
        // Show Yes/No buttons only on notif step
        for (class_364 child : method_25396()) {
            if (child instanceof class_4185 btn) {
                String msg = btn.method_25369().getString();
                if (msg.contains("Yes") || msg.contains("No")) {
                    btn.field_22764 = (step == 3);
                }
            }
        }
        nextBtn.field_22764 = (step != 3); // hide Next on notif step — use Yes/No instead
        // Step 3 has no label case because Next is hidden there. Step 4 reuses the same button,
        // whose click then completes setup.
        switch (step) {
            case 0 -> nextBtn.method_25355(class_2561.method_43470("Get Started →"));
            case 1 -> nextBtn.method_25355(class_2561.method_43470("Next →"));
            case 2 -> nextBtn.method_25355(class_2561.method_43470("Next →"));
            case 4 -> nextBtn.method_25355(class_2561.method_43470("§aStart Playing"));
        }
        // Focusing the text field on entry lets the user type immediately without clicking it
        // first.
        if (step == 1) { ownerField.method_25365(true); method_25395(ownerField); }
        if (step == 2) { webhookField.method_25365(true); method_25395(webhookField); }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Enter acts as Next, except on step 3 where an explicit Yes/No choice is required.
        if (keyCode == GLFW.GLFW_KEY_ENTER && step != 3) { nextStep(); return true; } // Enter — except on notif step (needs Yes/No)
        // Escape is consumed without being passed to the base handler, so this key never
        // leaves the wizard.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) return true; // disallow Escape
        // Every other key goes to the base handler, which passes typing into the focused text
        // field.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * The screen itself calls method_25419 only from the step 4 branches of nextStep and skipStep.
     * Combined with the Escape handling above, finishing the wizard is the path this class
     * provides for leaving it.
     */
    @Override
    public boolean method_25422() { return false; }
}
