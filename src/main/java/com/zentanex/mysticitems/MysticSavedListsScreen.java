/*
 * Shows a paged list of the saved tracker or upgrade list names from MysticCatalogData, with a
 * load button and a two-step delete button on each row. The screen keeps no mutable state of its
 * own. Paging and delete confirmation work by building a new instance with a different page or
 * pendingDelete and making it the current screen, and init then rebuilds every widget from those
 * fields. Loading returns to the parent only when the data call reports success, and Back and
 * close also return to the parent.
 */
package com.zentanex.mysticitems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MysticSavedListsScreen extends Screen {
    /**
     * Vertical step between rows; the buttons are 20 tall, which leaves a 4-pixel gap.
     */
    private static final int ROW_H = 24;
    /**
     * LOAD_W + GAP + DELETE_W = 226 + 4 + 68 = 298, which matches panelW, so each row spans the
     * panel exactly.
     */
    private static final int LOAD_W = 226;
    private static final int DELETE_W = 68;
    private static final int GAP = 4;

    private final Screen parent;
    private final MysticCatalogData data;
    private final boolean upgrades;
    /**
     * The requested page may lie past the last page; init clamps it once the list size is known.
     */
    private final int page;
    /**
     * Name of the row whose Delete button has already been clicked once, so that its button now
     * reads Confirm.
     */
    private final String pendingDelete;

    /**
     * Public entry point: first page, nothing awaiting confirmation.
     */
    public MysticSavedListsScreen(Screen parent, MysticCatalogData data, boolean upgrades) {
        this(parent, data, upgrades, 0, "");
    }

    private MysticSavedListsScreen(Screen parent, MysticCatalogData data, boolean upgrades, int page, String pendingDelete) {
        super(Component.literal(upgrades ? "Saved Upgrade Lists" : "Saved Tracker Lists"));
        this.parent = parent;
        this.data = data;
        this.upgrades = upgrades;
        this.page = Math.max(0, page);
        // Null is normalized so the equals call in init cannot throw.
        this.pendingDelete = pendingDelete == null ? "" : pendingDelete;
    }

    @Override
    protected void init() {
        List<String> names = upgrades ? data.savedUpgradeNames() : data.savedTrackerNames();
        // Rows per page follow the screen height, clamped to 3..10; e.g. height 348 gives
        // (348-108)/24 = 10, and height 200 gives 92/24 = 3.
        int pageSize = Math.max(3, Math.min(10, (height - 108) / ROW_H));
        // Zero-based last page; e.g. 25 names with pageSize 10 give 24/10 = 2, so pages 0..2. An
        // empty list gives 0, so the label reads Page 1 / 1.
        int maxPage = names.isEmpty() ? 0 : (names.size() - 1) / pageSize;
        // Also covers a list that shrank after a delete and left the stored page past the end.
        int currentPage = Math.min(page, maxPage);
        int panelW = 298;
        int left = width / 2 - panelW / 2;
        int top = 32;

        Button titleButton = Button.builder(Component.literal((upgrades ? "Saved Upgrade Lists" : "Saved Tracker Lists") + " [" + data.serverDisplayName() + "]"), button -> {})
            .bounds(left, 8, panelW, 20)
            .build();
        // Disabled buttons serve as plain labels here and below.
        titleButton.active = false;
        addRenderableWidget(titleButton);

        if (names.isEmpty()) {
            Button empty = Button.builder(Component.literal("No saved lists"), button -> {})
                .bounds(left, top, panelW, 20)
                .build();
            empty.active = false;
            addRenderableWidget(empty);
        } else {
            int start = currentPage * pageSize;
            int end = Math.min(names.size(), start + pageSize);
            for (int i = start; i < end; i++) {
                String name = names.get(i);
                // Row position counts from the first row shown on this page, not from the start of
                // the list.
                int y = top + (i - start) * ROW_H;
                addRenderableWidget(Button.builder(Component.literal(name), button -> {
                    boolean loaded = upgrades
                        ? data.loadUpgrade(name)
                        : data.loadTracker(name);
                    // On a failed load the screen stays open unchanged.
                    if (loaded) {
                        Minecraft.getInstance().setScreen(parent);
                    }
                }).bounds(left, y, LOAD_W, 20).build());

                // Captured when the row is built, so a click on another row's Delete moves the
                // pending name to that row.
                boolean confirming = pendingDelete.equals(name);
                addRenderableWidget(Button.builder(Component.literal(confirming ? "Confirm" : "Delete"), button -> {
                    if (!confirming) {
                        // First click only reopens this page with the name marked pending; nothing
                        // is deleted yet.
                        Minecraft.getInstance().setScreen(new MysticSavedListsScreen(parent, data, upgrades, currentPage, name));
                        return;
                    }
                    if (upgrades) {
                        data.deleteUpgradeSave(name);
                    } else {
                        data.deleteTrackerSave(name);
                    }
                    // Reopens with nothing pending; if the delete emptied the last page, init
                    // clamps back to the new last page.
                    Minecraft.getInstance().setScreen(new MysticSavedListsScreen(parent, data, upgrades, currentPage, ""));
                }).bounds(left + LOAD_W + GAP, y, DELETE_W, 20).build());
            }
        }

        int footerY = height - 28;
        // Paging clears pendingDelete so a confirmation never carries over to another page.
        Button prev = Button.builder(Component.literal("< Prev"), button -> Minecraft.getInstance().setScreen(new MysticSavedListsScreen(parent, data, upgrades, Math.max(0, currentPage - 1), "")))
            .bounds(left, footerY, 72, 20)
            .build();
        prev.active = currentPage > 0;
        addRenderableWidget(prev);
        Button pageLabel = Button.builder(Component.literal("Page " + (currentPage + 1) + " / " + (maxPage + 1)), button -> {})
            .bounds(left + 76, footerY, 90, 20)
            .build();
        pageLabel.active = false;
        addRenderableWidget(pageLabel);
        Button next = Button.builder(Component.literal("Next >"), button -> Minecraft.getInstance().setScreen(new MysticSavedListsScreen(parent, data, upgrades, Math.min(maxPage, currentPage + 1), "")))
            .bounds(left + 170, footerY, 72, 20)
            .build();
        next.active = currentPage < maxPage;
        addRenderableWidget(next);
        // Right-aligned to the panel edge: left + 298 - 48.
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> Minecraft.getInstance().setScreen(parent)).bounds(left + panelW - 48, footerY, 48, 20).build());
    }

    @Override
    public void onClose() {
        // Closing goes back to the parent rather than leaving the screen stack empty.
        Minecraft.getInstance().setScreen(parent);
    }
}
