/*
 * Adds five movable, scrollable panels and a row of top buttons to the player's inventory screen.
 * It draws them in a scaled UI space and handles their clicks, drags, scrolls and typing itself.
 * All item lists, counts, open flags, scroll positions, saved panel positions and settings live in
 * the shared MysticCatalogData; this class reads it to draw and calls its mutators in response to
 * input. Per-screen state (text fields, z-order, drag offsets, whether the top row is expanded)
 * sits in weak maps keyed by the screen. Panel positions and the choice of panel under the pointer
 * use screen pixels, while everything inside a panel is laid out and hit-tested in UI units
 * (screen pixels divided by uiScale). Each panel's row math is repeated in the render, tooltip,
 * click, drag and scroll handlers, so a layout change must be made in all of them.
 */
package com.zentanex.mysticitems;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Holds no state of its own beyond the weak per-screen maps below; one instance serves every
 * inventory screen opened after register, and each screen gets its own fields, z-order and drag
 * state.
 */
public final class MysticInventoryOverlay {
    /**
     * Assumed size of the inventory background in pixels. inventoryX centres it, panelScreenX
     * places default panels beside it, and uiScale fits it plus two panels when no scale is
     * configured.
     */
    private static final int INVENTORY_W = 176;
    private static final int INVENTORY_H = 166;
    /**
     * Width of every panel in UI units. Row buttons and the scrollbar are placed by offsets from
     * the right edge, so with x as the panel's left edge the scrollbar sits at x+243 and the plus
     * button at x+224.
     */
    private static final int PANEL_W = 250;
    /**
     * Fixed heights for the SMALL and MEDIUM size settings; panelHeight caps both at the height
     * actually available, and LARGE uses all of it.
     */
    private static final int SMALL_PANEL_H = 166;
    private static final int MEDIUM_PANEL_H = 300;
    /**
     * Space kept free above the panels for the top button row. It is the default panel y and is
     * subtracted from the virtual height in panelHeight.
     */
    private static final int TOP_UI_CLEARANCE = 36;
    private static final int BOTTOM_MARGIN = 8;
    private static final int PAD = 10;
    /**
     * Distance from a panel's top to its first list row. The catalog needs more room for its
     * search box and three filter rows: the third row starts at 44 + 2*19 = 82 and ends at 99,
     * below 104.
     */
    private static final int HEADER_H = 104;
    /**
     * Tracker and upgrade lists start below the title and the name field / Save / Load / Clear row
     * at y+22, which is 18 high and ends at y+40.
     */
    private static final int MANAGED_HEADER_H = 46;
    private static final int SETS_HEADER_H = 26;
    private static final int CHESTS_HEADER_H = 26;
    /**
     * Vertical pitch of every list row. Row backgrounds fill ROW_H - 1 pixels, which leaves a
     * one-pixel gap between rows.
     */
    private static final int ROW_H = 22;
    private static final int ICON_SIZE = 16;
    private static final int SCROLLBAR_W = 4;
    /**
     * Lower bound for the scrollbar thumb so a very long list still leaves a grabbable thumb;
     * scrollbarThumbHeight applies it.
     */
    private static final int SCROLLBAR_MIN_THUMB_H = 18;
    /**
     * Geometry of the catalog filter grid: filter row r starts at panel y + 44 + r*19, with
     * 17-pixel buttons and a 2-pixel gap.
     */
    private static final int FILTER_START_Y = 44;
    private static final int FILTER_BUTTON_H = 17;
    private static final int FILTER_GAP = 2;
    /**
     * The Show/Hide mode button shares the third filter row. Its x offset of 168 starts just right
     * of OWNED, which spans offsets 124 to 166.
     */
    private static final int FILTER_MODE_X_OFFSET = 168;
    private static final int FILTER_MODE_W = 46;

    /**
     * One filter button: its row in the grid, x offset from panel x + 6, and width in UI units.
     */
    private record QuickFilterButton(MysticCatalogData.CatalogFilter filter, int row, int xOffset, int width) {}

    /**
     * The same list drives drawing in renderCatalogFilters and hit testing in mouseClick, so a
     * button's rectangle can only change in one place. No two entries overlap, so the order of the
     * list does not affect which filter a click toggles.
     */
    private static final List<QuickFilterButton> QUICK_FILTERS = List.of(
            new QuickFilterButton(MysticCatalogData.CatalogFilter.HEAD, 0, 0, 34),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.CHEST, 0, 36, 38),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.LEGS, 0, 76, 32),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.FEET, 0, 110, 32),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.WEAPONS, 0, 144, 56),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.TOOLS, 1, 0, 34),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.HOTBAR, 1, 36, 40),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.INVENTORY, 1, 78, 34),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.WINGS, 1, 114, 38),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.OFF_HAND, 1, 154, 56),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.INFINITE, 2, 0, 44),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.CYCLER, 2, 46, 40),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.MISC, 2, 88, 34),
            new QuickFilterButton(MysticCatalogData.CatalogFilter.OWNED, 2, 124, 42)
    );

    private static final int BG = 0xE6101014;
    private static final int BG_ROW = 0xCC202028;
    private static final int BG_ROW_HOVER = 0xEE30303C;
    private static final int BORDER = 0xFF666675;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int MUTED = 0xFFB5B5C0;
    private static final int ACCENT = 0xFF8ADFD1;

    /**
     * Shared model; every count, list, flag, scroll value and saved position is read from or
     * written to it.
     */
    private final MysticCatalogData data;
    /**
     * Weak keys let an entry vanish once its screen is no longer referenced elsewhere, so closed
     * inventory screens do not keep their fields alive through these maps.
     */
    private final WeakHashMap<Screen, EditBox> searchBoxes = new WeakHashMap<>();
    private final WeakHashMap<Screen, EditBox> trackerNameBoxes = new WeakHashMap<>();
    private final WeakHashMap<Screen, EditBox> upgradeNameBoxes = new WeakHashMap<>();
    /**
     * Whether the top button row shows all buttons or just the toggle; readers default to true
     * when no entry exists.
     */
    private final WeakHashMap<Screen, Boolean> topControlsExpanded = new WeakHashMap<>();
    /**
     * Drawing order of the panels per screen. The last name is drawn last and counts as the
     * topmost for clicks, tooltips and the accent outline.
     */
    private final WeakHashMap<Screen, List<String>> panelOrder = new WeakHashMap<>();
    /**
     * Each entry exists only while that panel's scrollbar is being dragged. It holds the distance
     * in UI units from the thumb's top to the pointer, so the thumb keeps its grip point while
     * moving.
     */
    private final WeakHashMap<Screen, Integer> catalogScrollbarDragOffsets = new WeakHashMap<>();
    private final WeakHashMap<Screen, Integer> trackerScrollbarDragOffsets = new WeakHashMap<>();
    private final WeakHashMap<Screen, Integer> upgradeScrollbarDragOffsets = new WeakHashMap<>();
    private final WeakHashMap<Screen, Integer> setScrollbarDragOffsets = new WeakHashMap<>();
    private final WeakHashMap<Screen, Integer> chestScrollbarDragOffsets = new WeakHashMap<>();
    /**
     * Present only while a panel is being dragged by its title bar; mouseRelease removes it.
     */
    private final WeakHashMap<Screen, PanelDrag> panelDrags = new WeakHashMap<>();

    /**
     * Which panel is moving and the pointer's offset from the panel's top-left corner, both in
     * screen pixels, so the panel stays at the same spot under the pointer.
     */
    private record PanelDrag(String panel, int offsetX, int offsetY) {}

    /**
     * Takes the shared model that every handler below reads and mutates.
     */
    public MysticInventoryOverlay(MysticCatalogData data) {
        this.data = data;
    }

    /**
     * Hooks every inventory screen as it is initialised. The per-screen events attach to that
     * screen instance only, so nothing here touches other screens.
     */
    public void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof InventoryScreen)) return;

            // Fields are created before the hooks so the first frame and first key press already
            // find them.
            installTextFields(client, screen);
            // The tooltip hook is registered after the overlay hook, so it runs after the panels
            // are drawn and starts its own stratum above them.
            ScreenEvents.afterExtract(screen).register(this::renderOverlay);
            ScreenEvents.afterExtract(screen).register(this::renderHoveredTooltip);
            // allowMouseClick decides whether a click reaches the inventory and handles panel
            // clicks itself. The beforeMouseClick hook still runs mouseClick for clicks that are
            // let through, which with no panel under the pointer only clears text-field focus.
            ScreenMouseEvents.allowMouseClick(screen).register(this::allowMouseClick);
            ScreenMouseEvents.beforeMouseClick(screen).register(this::mouseClick);
            ScreenMouseEvents.beforeMouseDrag(screen).register(this::mouseDrag);
            ScreenMouseEvents.beforeMouseRelease(screen).register(this::mouseRelease);
            ScreenMouseEvents.beforeMouseScroll(screen).register(this::mouseScroll);
            // Keyboard input goes to a focused panel text field first; see handleTextFieldKeyPress
            // for what reaches the screen.
            ScreenKeyboardEvents.allowKeyPress(screen).register(this::handleTextFieldKeyPress);
            ScreenKeyboardEvents.allowCharType(screen).register(this::handleTextFieldCharType);
        });
    }

    /**
     * Creates the search and two list-name fields at their panel positions and resets this
     * screen's z-order and top-row state. The fields are never added to the screen's widget list
     * here, so this class draws them, routes keys and characters to them, and sets their focus
     * itself.
     */
    private void installTextFields(Minecraft client, Screen screen) {
        topControlsExpanded.put(screen, true);
        // Every init starts from the same back-to-front order, so which panel was raised last does
        // not survive a re-init of the screen.
        panelOrder.put(screen, new ArrayList<>(List.of("catalog", "tracker", "upgrades", "sets", "chests")));

        int leftX = panelX(screen, "catalog");
        int catalogY = panelY(screen, "catalog");
        // The 234 x 18 rectangle at panel x+8, y+22 must match the hit test in mouseClick and the
        // positions set in syncPanelWidgets.
        EditBox search = new EditBox(client.font, leftX + 8, catalogY + 22, PANEL_W - 16, 18, Component.literal("Mystic item search"));
        search.setValue(data.searchText());
        search.setHint(Component.literal("Search tooltip text..."));
        // Every edit is pushed straight into data, so the next frame's visibleItems already
        // reflects the typed text.
        search.setResponder(data::setSearchText);
        search.visible = data.catalogOpen();
        search.setFocused(false);
        searchBoxes.put(screen, search);

        int trackerX = panelX(screen, "tracker");
        int trackerY = panelY(screen, "tracker");
        EditBox trackerName = new EditBox(client.font, trackerX + 8, trackerY + 22, 86, 18, Component.literal("Tracker name"));
        trackerName.setHint(Component.literal("List name"));
        String trackerActive = data.activeTrackerName();
        // The placeholder names are shown as an empty field so the hint appears instead. A blank
        // field cannot be saved, because mouseClick checks for that before calling saveTrackerAs.
        trackerName.setValue(trackerActive.equals("New tracker") || trackerActive.equals("Unsaved") ? "" : trackerActive);
        trackerName.visible = data.trackerOpen();
        trackerNameBoxes.put(screen, trackerName);

        int upgradeX = panelX(screen, "upgrades");
        int upgradeY = panelY(screen, "upgrades");
        EditBox upgradeName = new EditBox(client.font, upgradeX + 8, upgradeY + 22, 86, 18, Component.literal("Upgrade list name"));
        upgradeName.setHint(Component.literal("List name"));
        String upgradeActive = data.activeUpgradeName();
        // Same placeholder handling as the tracker field, with the upgrade list's own placeholder
        // name.
        upgradeName.setValue(upgradeActive.equals("New upgrades") || upgradeActive.equals("Unsaved") ? "" : upgradeActive);
        upgradeName.visible = data.upgradesOpen();
        upgradeNameBoxes.put(screen, upgradeName);
    }

    /**
     * Makes the search field's visibility follow the catalog's open flag. A hidden field also
     * loses focus, so reopening the catalog does not resume typing into it.
     */
    private void syncSearchBox(Screen screen) {
        EditBox search = searchBoxes.get(screen);
        if (search != null) {
            search.visible = data.catalogOpen();
            if (!search.visible) search.setFocused(false);
        }
    }

    /**
     * Same visibility and focus rule for the tracker and upgrade name fields, driven by their
     * panels' open flags.
     */
    private void syncManagedInputs(Screen screen) {
        EditBox trackerName = trackerNameBoxes.get(screen);
        if (trackerName != null) {
            trackerName.visible = data.trackerOpen();
            if (!trackerName.visible) trackerName.setFocused(false);
        }
        EditBox upgradeName = upgradeNameBoxes.get(screen);
        if (upgradeName != null) {
            upgradeName.visible = data.upgradesOpen();
            if (!upgradeName.visible) upgradeName.setFocused(false);
        }
    }

    /**
     * Moves the three fields to their panel's current UI position. It runs every frame and right
     * after a drag, size or scale change, because panels can move and the fields do not follow on
     * their own.
     */
    private void syncPanelWidgets(Screen screen) {
        EditBox search = searchBoxes.get(screen);
        if (search != null) {
            search.setX(panelX(screen, "catalog") + 8);
            search.setY(panelY(screen, "catalog") + 22);
        }

        EditBox trackerName = trackerNameBoxes.get(screen);
        if (trackerName != null) {
            trackerName.setX(panelX(screen, "tracker") + 8);
            trackerName.setY(panelY(screen, "tracker") + 22);
        }

        EditBox upgradeName = upgradeNameBoxes.get(screen);
        if (upgradeName != null) {
            upgradeName.setX(panelX(screen, "upgrades") + 8);
            upgradeName.setY(panelY(screen, "upgrades") + 22);
        }
    }

    /**
     * Draws all open panels back to front inside one scaled pose, then the top controls over them.
     * The pointer is converted to UI units first so hover tests line up with the scaled drawing.
     */
    private void renderOverlay(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, float tickProgress) {
        g.nextStratum();
        // Fields are repositioned before drawing so a panel moved this frame draws its field in
        // the new place.
        syncPanelWidgets(screen);
        float scale = uiScale(screen);
        int scaledMouseX = toUi(mouseX, scale);
        int scaledMouseY = toUi(mouseY, scale);

        // The scale is pushed and popped around all drawing so it does not leak into whatever is
        // drawn after this hook.
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        for (String panel : panelOrder(screen)) {
            // Closed panels keep their slot in the order but are neither drawn nor outlined.
            if (!panelOpen(panel)) continue;

            switch (panel) {
                case "catalog" -> {
                    renderCatalog(screen, g, scaledMouseX, scaledMouseY, panelX(screen, panel), panelY(screen, panel));
                    EditBox search = searchBoxes.get(screen);
                    if (search != null && search.visible) {
                        // Each field is drawn right after its own panel, so a panel in front also
                        // covers the fields of panels behind it.
                        search.extractRenderState(g, scaledMouseX, scaledMouseY, tickProgress);
                    }
                }
                case "tracker" -> {
                    renderTracker(screen, g, scaledMouseX, scaledMouseY, panelX(screen, panel), panelY(screen, panel));
                    EditBox trackerName = trackerNameBoxes.get(screen);
                    if (trackerName != null && trackerName.visible) {
                        trackerName.extractRenderState(g, scaledMouseX, scaledMouseY, tickProgress);
                    }
                }
                case "upgrades" -> {
                    renderUpgrades(screen, g, scaledMouseX, scaledMouseY, panelX(screen, panel), panelY(screen, panel));
                    EditBox upgradeName = upgradeNameBoxes.get(screen);
                    if (upgradeName != null && upgradeName.visible) {
                        upgradeName.extractRenderState(g, scaledMouseX, scaledMouseY, tickProgress);
                    }
                }
                case "sets" -> renderSets(screen, g, scaledMouseX, scaledMouseY, panelX(screen, panel), panelY(screen, panel));
                case "chests" -> renderChests(screen, g, scaledMouseX, scaledMouseY, panelX(screen, panel), panelY(screen, panel));
            }

            // Only the topmost open panel gets a two-pixel accent border. The inner outline is
            // skipped when the panel is 2 units high or less, where it would have no area.
            if (isFrontmostOpenPanel(screen, panel)) {
                int panelX = panelX(screen, panel);
                int panelY = panelY(screen, panel);
                int panelH = panelHeight(screen);
                g.outline(panelX, panelY, PANEL_W, panelH, ACCENT);
                if (panelH > 2) {
                    g.outline(panelX + 1, panelY + 1, PANEL_W - 2, panelH - 2, ACCENT);
                }
            }
        }
        // Top controls are drawn after every panel, so panels moved under them never hide the
        // buttons.
        renderTopControls(screen, g, scaledMouseX, scaledMouseY);
        g.pose().popMatrix();
    }

    /**
     * Returns the x of the first top button in UI units: the centre of the virtual width minus
     * 230. At width 854 and scale 1 it is 427 - 230 = 197, so the row spans 175 (toggle) to 679
     * (end of the lock button).
     */
    private int topControlStartX(Screen screen) {
        int virtualWidth = Math.max(1, (int) Math.floor(screen.width / uiScale(screen)));
        return virtualWidth / 2 - 240 + 10;
    }

    /**
     * Draws the expand toggle and, when expanded, eight labelled buttons and the lock. Each
     * rectangle must match handleTopControlClick and the 482-wide strip in overTopControls.
     */
    private void renderTopControls(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int startX = topControlStartX(screen);
        int y = 8;
        boolean expanded = topControlsExpanded.getOrDefault(screen, true);

        int toggleX = startX - 22;
        drawTopButton(screen, g, toggleX, y, 20, expanded ? "-" : "+", inside(mouseX, mouseY, toggleX, y, 20, 20));
        // A collapsed row shows only the toggle, which then reads "+".
        if (!expanded) return;

        drawTopButton(screen, g, startX, y, 52, "Catalog", inside(mouseX, mouseY, startX, y, 52, 20));
        drawTopButton(screen, g, startX + 54, y, 52, "Tracked", inside(mouseX, mouseY, startX + 54, y, 52, 20));
        drawTopButton(screen, g, startX + 108, y, 52, "Upgrades", inside(mouseX, mouseY, startX + 108, y, 52, 20));
        drawTopButton(screen, g, startX + 162, y, 46, "Sets", inside(mouseX, mouseY, startX + 162, y, 46, 20));
        drawTopButton(screen, g, startX + 210, y, 52, "Crates", inside(mouseX, mouseY, startX + 210, y, 52, 20));
        drawTopButton(screen, g, startX + 264, y, 60, data.collapsed() ? "Restore" : "Collapse", inside(mouseX, mouseY, startX + 264, y, 60, 20));
        drawTopButton(screen, g, startX + 326, y, 60, "Size: " + data.panelSizeShortLabel(), inside(mouseX, mouseY, startX + 326, y, 60, 20));
        drawTopButton(screen, g, startX + 388, y, 72, "Scale: " + data.uiScaleLabel(), inside(mouseX, mouseY, startX + 388, y, 72, 20));
        drawLockButton(g, startX + 462, y, data.windowPositionsLocked(), inside(mouseX, mouseY, startX + 462, y, 20, 20));
    }

    /**
     * Tests the pointer, in UI units, against the toggle and, when expanded, the whole 482-wide
     * button strip. Gaps between buttons count too, so a click there is still kept from the
     * inventory.
     */
    private boolean overTopControls(Screen screen, double mouseX, double mouseY) {
        float scale = uiScale(screen);
        int uiMouseX = toUi(mouseX, scale);
        int uiMouseY = toUi(mouseY, scale);
        int startX = topControlStartX(screen);
        int y = 8;
        boolean expanded = topControlsExpanded.getOrDefault(screen, true);
        if (inside(uiMouseX, uiMouseY, startX - 22, y, 20, 20)) return true;
        return expanded && inside(uiMouseX, uiMouseY, startX, y, 482, 20);
    }

    /**
     * Runs the action of the first top button whose rectangle holds the click. The rectangles
     * repeat those in renderTopControls, so both must change together.
     */
    private void handleTopControlClick(Screen screen, double mouseX, double mouseY) {
        float scale = uiScale(screen);
        int x = toUi(mouseX, scale);
        int y = toUi(mouseY, scale);
        int startX = topControlStartX(screen);
        int buttonY = 8;

        if (inside(x, y, startX - 22, buttonY, 20, 20)) {
            // The toggle only flips the row's expansion for this screen; it changes nothing in
            // data.
            topControlsExpanded.put(screen, !topControlsExpanded.getOrDefault(screen, true));
            return;
        }
        // Clicks on hidden buttons are ignored, though overTopControls has already swallowed them.
        if (!topControlsExpanded.getOrDefault(screen, true)) return;

        if (inside(x, y, startX, buttonY, 52, 20)) {
            data.toggleCatalog();
            // Opening a panel raises it to the front. Closing leaves the order unchanged, and the
            // closed panel is skipped wherever the order is read.
            if (data.catalogOpen()) bringPanelToFront(screen, "catalog");
            // The catalog toggle refreshes the search field and the two name fields, so focus and
            // visibility match the open flags that data now reports.
            syncSearchBox(screen);
            syncManagedInputs(screen);
        }
        else if (inside(x, y, startX + 54, buttonY, 52, 20)) {
            data.toggleTracker();
            if (data.trackerOpen()) bringPanelToFront(screen, "tracker");
            syncManagedInputs(screen);
        }
        else if (inside(x, y, startX + 108, buttonY, 52, 20)) {
            data.toggleUpgrades();
            if (data.upgradesOpen()) bringPanelToFront(screen, "upgrades");
            syncManagedInputs(screen);
        }
        else if (inside(x, y, startX + 162, buttonY, 46, 20)) {
            data.toggleSets();
            if (data.setsOpen()) bringPanelToFront(screen, "sets");
            syncManagedInputs(screen);
        }
        else if (inside(x, y, startX + 210, buttonY, 52, 20)) {
            data.toggleChests();
            if (data.chestsOpen()) bringPanelToFront(screen, "chests");
            syncManagedInputs(screen);
        }
        else if (inside(x, y, startX + 264, buttonY, 60, 20)) {
            // Collapse or restore can change several open flags, so all three fields are refreshed
            // afterwards.
            data.collapseOrRestore();
            syncSearchBox(screen);
            syncManagedInputs(screen);
        }
        else if (inside(x, y, startX + 326, buttonY, 60, 20)) {
            data.cyclePanelSize();
            // Size and scale changes alter panel height or UI units, so the fields are
            // repositioned now rather than on the next frame.
            syncPanelWidgets(screen);
        }
        else if (inside(x, y, startX + 388, buttonY, 72, 20)) {
            data.cycleUiScale();
            syncPanelWidgets(screen);
        }
        else if (inside(x, y, startX + 462, buttonY, 20, 20)) {
            // Toggle live panel dragging. Buttons/search/list selections remain clickable.
            data.toggleWindowPositionsLocked();
            // Dropping any drag in progress makes a switch to locked take effect at once instead
            // of at the next release.
            panelDrags.remove(screen);
        }
    }

    /**
     * Draws the catalog: title, filter grid, a page of item rows with owned counts, a footer and
     * the scrollbar. The list starts at HEADER_H below the panel top and its scrollbar stops 18
     * above the bottom, leaving room for the footer.
     */
    private void renderCatalog(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y) {
        int panelH = panelHeight(screen);
        drawPanel(g, x, y, PANEL_W, panelH);
        g.text(screen.getFont(), "Mystic Catalog [" + data.serverDisplayName() + "]", x + 8, y + 7, ACCENT, true);
        renderCatalogFilters(screen, g, mouseX, mouseY, x, y);

        // Already filtered by the search text and the active quick filters in data.
        List<MysticCatalogData.CatalogItem> items = data.visibleItems();
        int listTop = y + HEADER_H;
        int listBottom = y + panelH - 6;
        // With the SMALL height of 166 this gives (166 - 6 - 104) / 22 = 2 rows; with 300 it gives
        // 8. It is never less than 1, even on a tiny panel.
        int visibleRows = Math.max(1, (listBottom - listTop) / ROW_H);
        int maxScroll = Math.max(0, items.size() - visibleRows);
        // The stored scroll is clamped and written back, so when the list shrinks (for example
        // after typing a search) it cannot point past the end. The other handlers clamp again
        // without writing.
        int scroll = Math.min(data.catalogScroll(), maxScroll);
        if (scroll != data.catalogScroll()) data.setCatalogScroll(scroll);

        int end = Math.min(items.size(), scroll + visibleRows);
        for (int i = scroll; i < end; i++) {
            int row = i - scroll;
            int ry = listTop + row * ROW_H;
            MysticCatalogData.CatalogItem item = items.get(i);
            // Hover covers the whole row inset 4 units from both panel edges, the same area whose
            // click adds the item to the tracker.
            boolean hover = inside(mouseX, mouseY, x + 4, ry, PANEL_W - 8, ROW_H - 1);
            g.fill(x + 4, ry, x + PANEL_W - 4, ry + ROW_H - 1, hover ? BG_ROW_HOVER : BG_ROW);

            int iconX = x + 7;
            int iconY = ry + 3;
            ItemStack stack = item.iconStack();
            g.item(stack, iconX, iconY);

            boolean hasMaterials = data.hasUpgradeRequirements(item.key);
            String name = item.catalogDisplayName;
            // The name gets 130 units, or 100 when a Mats button has to fit to its right.
            int nameMax = hasMaterials ? 100 : 130;
            g.text(screen.getFont(), trimToWidth(screen, name, nameMax), iconX + ICON_SIZE + 4, ry + 4, TEXT, false);

            // Showcased items draw no chance text, and isBlank skips items whose chance text is
            // empty.
            String chance = item.showcased ? "" : item.chanceText;
            if (!chance.isBlank()) {
                g.text(screen.getFont(), chance, x + PANEL_W - 99, ry + 4, MUTED, false);
            }

            int matsX = x + PANEL_W - 96;
            if (hasMaterials) {
                // The Mats button appears only for items with upgrade requirements, and mouseClick
                // checks the same condition before acting on it.
                drawWideMiniButton(screen, g, matsX, ry + 2, 30, "Mats", inside(mouseX, mouseY, matsX, ry + 2, 30, 17));
            }

            // Minus spans x+191..207, the count is centred at x+215 and plus spans x+224..240,
            // leaving x+243 onward for the scrollbar.
            int count = data.owned(item.key);
            int minusX = x + PANEL_W - 59;
            int plusX = x + PANEL_W - 26;
            drawMiniButton(screen, g, minusX, ry + 2, "-", inside(mouseX, mouseY, minusX, ry + 2, 16, 17));
            g.centeredText(screen.getFont(), Integer.toString(count), x + PANEL_W - 35, ry + 6, TEXT);
            drawMiniButton(screen, g, plusX, ry + 2, "+", inside(mouseX, mouseY, plusX, ry + 2, 16, 17));
        }

        if (items.isEmpty()) {
            g.text(screen.getFont(), "No matching items.", x + 8, listTop + 8, MUTED, false);
        } else {
            // Range shown is 1-based and inclusive: scroll 0 with 8 rows of 40 items reads "1-8 /
            // 40".
            String footer = (scroll + 1) + "-" + end + " / " + items.size();
            g.text(screen.getFont(), footer, x + 8, y + panelH - 13, MUTED, false);
        }

        // The track ends at y + panelH - 18, above the footer; mouseClick and
        // updateCatalogScrollFromScrollbar use the same bottom.
        renderScrollbar(g, x, listTop, y + panelH - 18, items.size(), visibleRows, scroll);
    }

    /**
     * Draws each quick filter at its grid spot, highlighted when data reports it active, followed
     * by the mode button on the third row.
     */
    private void renderCatalogFilters(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y) {
        int baseX = x + 6;
        for (QuickFilterButton spec : QUICK_FILTERS) {
            int bx = baseX + spec.xOffset();
            int by = y + FILTER_START_Y + spec.row() * (FILTER_BUTTON_H + FILTER_GAP);
            boolean hover = inside(mouseX, mouseY, bx, by, spec.width(), FILTER_BUTTON_H);
            boolean active = data.catalogFilterActive(spec.filter());
            drawFilterButton(screen, g, bx, by, spec.width(), spec.filter().label(), active, hover);
        }

        int modeX = baseX + FILTER_MODE_X_OFFSET;
        int modeY = y + FILTER_START_Y + (FILTER_BUTTON_H + FILTER_GAP) * 2;
        boolean modeHover = inside(mouseX, mouseY, modeX, modeY, FILTER_MODE_W, FILTER_BUTTON_H);
        // The mode label shows Hide or Show from data.hideCatalogFilters; a click flips it through
        // toggleCatalogFilterMode.
        drawFilterModeButton(screen, g, modeX, modeY, FILTER_MODE_W, data.hideCatalogFilters() ? "Hide" : "Show", modeHover);
    }

    /**
     * Draws the active tracker list: title with the list name, Save/Load/Clear buttons, rows with
     * tracked quantities and minus/plus buttons, and a full-height scrollbar.
     */
    private void renderTracker(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y) {
        int panelH = panelHeight(screen);
        drawPanel(g, x, y, PANEL_W, panelH);
        g.text(screen.getFont(), "Tracked [" + data.serverDisplayName() + "]: " + data.activeTrackerName(), x + 8, y + 7, ACCENT, true);
        drawManagedButtons(screen, g, mouseX, mouseY, x, y);

        List<MysticCatalogData.TrackedItem> tracked = data.activeTrackedItems();
        int listTop = y + MANAGED_HEADER_H;
        int listBottom = y + panelH - 6;
        int visibleRows = Math.max(1, (listBottom - listTop) / ROW_H);
        int maxScroll = Math.max(0, tracked.size() - visibleRows);
        int scroll = Math.min(data.trackerScroll(), maxScroll);
        // Writes back a clamped scroll, as the catalog does, so the Clear button or a shorter
        // loaded list cannot leave it past the end.
        if (scroll != data.trackerScroll()) data.setTrackerScroll(scroll);

        int end = Math.min(tracked.size(), scroll + visibleRows);
        for (int i = scroll; i < end; i++) {
            int row = i - scroll;
            int ry = listTop + row * ROW_H;
            MysticCatalogData.TrackedItem trackedItem = tracked.get(i);
            MysticCatalogData.CatalogItem item = trackedItem.item();
            boolean hover = inside(mouseX, mouseY, x + 4, ry, PANEL_W - 8, ROW_H - 1);
            g.fill(x + 4, ry, x + PANEL_W - 4, ry + ROW_H - 1, hover ? BG_ROW_HOVER : BG_ROW);

            int iconX = x + 7;
            int iconY = ry + 3;
            g.item(item.iconStack(), iconX, iconY);
            // Tracker rows have no Mats button, so the name always gets 150 units.
            g.text(screen.getFont(), trimToWidth(screen, item.listDisplayName, 150), iconX + ICON_SIZE + 4, ry + 4, TEXT, false);

            int minusX = x + PANEL_W - 59;
            int plusX = x + PANEL_W - 26;
            drawMiniButton(screen, g, minusX, ry + 2, "-", inside(mouseX, mouseY, minusX, ry + 2, 16, 17));
            // The number shown is the tracked quantity, not the owned count; the buttons change it
            // through changeTracked in mouseClick.
            g.centeredText(screen.getFont(), Integer.toString(trackedItem.quantity()), x + PANEL_W - 35, ry + 6, TEXT);
            drawMiniButton(screen, g, plusX, ry + 2, "+", inside(mouseX, mouseY, plusX, ry + 2, 16, 17));
        }

        if (tracked.isEmpty()) {
            g.text(screen.getFont(), "Nothing tracked yet.", x + 8, listTop + 8, MUTED, false);
        }
        renderScrollbar(g, x, listTop, y + panelH - 6, tracked.size(), visibleRows, scroll);
    }

    /**
     * Draws the active upgrade list. Its rows come in three kinds: group headers with their own
     * fill, grouped materials indented with an owned count and a required amount, and other rows
     * with a quantity and minus/plus.
     */
    private void renderUpgrades(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y) {
        int panelH = panelHeight(screen);
        drawPanel(g, x, y, PANEL_W, panelH);
        g.text(screen.getFont(), "Upgrades [" + data.serverDisplayName() + "]: " + data.activeUpgradeName(), x + 8, y + 7, ACCENT, true);
        drawManagedButtons(screen, g, mouseX, mouseY, x, y);

        List<MysticCatalogData.TrackedItem> tracked = data.activeUpgradeItems();
        int listTop = y + MANAGED_HEADER_H;
        int listBottom = y + panelH - 6;
        int visibleRows = Math.max(1, (listBottom - listTop) / ROW_H);
        int maxScroll = Math.max(0, tracked.size() - visibleRows);
        int scroll = Math.min(data.upgradeScroll(), maxScroll);
        if (scroll != data.upgradeScroll()) data.setUpgradeScroll(scroll);

        int end = Math.min(tracked.size(), scroll + visibleRows);
        for (int i = scroll; i < end; i++) {
            int row = i - scroll;
            int ry = listTop + row * ROW_H;
            MysticCatalogData.TrackedItem trackedItem = tracked.get(i);
            MysticCatalogData.CatalogItem item = trackedItem.item();
            boolean hover = inside(mouseX, mouseY, x + 4, ry, PANEL_W - 8, ROW_H - 1);

            // Group headers keep their darker fill even when hovered, so they stay distinct from
            // the rows below them.
            int rowColor = trackedItem.groupHeader() ? 0xEE252536 : (hover ? BG_ROW_HOVER : BG_ROW);
            g.fill(x + 4, ry, x + PANEL_W - 4, ry + ROW_H - 1, rowColor);

            // Grouped materials are shifted 12 units right; the tooltip hit test in
            // renderHoveredTooltip applies the same indent.
            int indent = trackedItem.groupedMaterial() ? 12 : 0;
            int iconX = x + 7 + indent;
            int iconY = ry + 3;
            g.item(item.iconStack(), iconX, iconY);

            String label = item.listDisplayName;
            if (trackedItem.groupedMaterial()) label = "↳ " + label;

            // Material layout, with x the panel's left edge: minus at x+156..172, the owned count
            // centred at x+180, plus at x+188..204 and "of N" from x+208. mouseClick uses the same
            // minus and plus positions.
            if (trackedItem.groupedMaterial()) {
                int minusX = x + PANEL_W - 94;
                int haveCenterX = x + PANEL_W - 70;
                int plusX = x + PANEL_W - 62;
                int ofX = x + PANEL_W - 42;
                // The name loses 12 units of width to make up for the indent, so it still ends
                // before the minus button.
                g.text(screen.getFont(), trimToWidth(screen, label, 110 - indent), iconX + ICON_SIZE + 4, ry + 4, TEXT, false);
                drawMiniButton(screen, g, minusX, ry + 2, "-", inside(mouseX, mouseY, minusX, ry + 2, 16, 17));
                g.centeredText(screen.getFont(), Integer.toString(trackedItem.quantity()), haveCenterX, ry + 6, TEXT);
                drawMiniButton(screen, g, plusX, ry + 2, "+", inside(mouseX, mouseY, plusX, ry + 2, 16, 17));
                g.text(screen.getFont(), "of " + trackedItem.requiredQuantity(), ofX, ry + 4, MUTED, false);
            } else {
                // Headers and other rows name their item in the accent colour and use the standard
                // minus/plus spot.
                g.text(screen.getFont(), trimToWidth(screen, label, 150), iconX + ICON_SIZE + 4, ry + 4, ACCENT, false);

                int minusX = x + PANEL_W - 59;
                int plusX = x + PANEL_W - 26;
                drawMiniButton(screen, g, minusX, ry + 2, "-", inside(mouseX, mouseY, minusX, ry + 2, 16, 17));
                g.centeredText(screen.getFont(), Integer.toString(trackedItem.quantity()), x + PANEL_W - 35, ry + 6, TEXT);
                drawMiniButton(screen, g, plusX, ry + 2, "+", inside(mouseX, mouseY, plusX, ry + 2, 16, 17));
            }
        }

        if (tracked.isEmpty()) {
            g.text(screen.getFont(), "No upgrades tracked yet.", x + 8, listTop + 8, MUTED, false);
        }
        renderScrollbar(g, x, listTop, y + panelH - 6, tracked.size(), visibleRows, scroll);
    }

    /**
     * Draws set bonuses as collapsible groups: header rows show an expand marker, the group name
     * and a season tag, and item rows show the owned count as "xN" with no buttons.
     */
    private void renderSets(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y) {
        int panelH = panelHeight(screen);
        drawPanel(g, x, y, PANEL_W, panelH);
        g.text(screen.getFont(), "Sets [" + data.serverDisplayName() + "]", x + 8, y + 7, ACCENT, true);

        List<MysticCatalogData.SetRow> rows = data.setRows();
        int listTop = y + SETS_HEADER_H;
        int listBottom = y + panelH - 6;
        int visibleRows = Math.max(1, (listBottom - listTop) / ROW_H);
        int maxScroll = Math.max(0, rows.size() - visibleRows);
        int scroll = Math.min(data.setScroll(), maxScroll);
        if (scroll != data.setScroll()) data.setSetScroll(scroll);

        int end = Math.min(rows.size(), scroll + visibleRows);
        for (int i = scroll; i < end; i++) {
            int row = i - scroll;
            int ry = listTop + row * ROW_H;
            MysticCatalogData.SetRow setRow = rows.get(i);
            if (setRow.header()) {
                boolean hover = inside(mouseX, mouseY, x + 4, ry, PANEL_W - 8, ROW_H - 1);
                g.fill(x + 4, ry, x + PANEL_W - 4, ry + ROW_H - 1, hover ? BG_ROW_HOVER : 0xEE252536);
                // The marker only reflects setRow.expanded; clicking a header in mouseClick flips
                // it through toggleSetGroup.
                String marker = setRow.expanded() ? "▼ " : "▶ ";
                g.text(screen.getFont(), trimToWidth(screen, marker + setRow.crateName(), 174), x + 8, ry + 5, ACCENT, true);
                // A negative season means no tag is drawn; otherwise it is right-aligned 8 units
                // from the panel edge.
                if (setRow.season() >= 0) {
                    String season = "S" + setRow.season();
                    g.text(screen.getFont(), season, x + PANEL_W - 8 - screen.getFont().width(season), ry + 5, MUTED, false);
                }
            } else {
                MysticCatalogData.CatalogItem item = setRow.item();
                boolean hover = inside(mouseX, mouseY, x + 4, ry, PANEL_W - 8, ROW_H - 1);
                g.fill(x + 4, ry, x + PANEL_W - 4, ry + ROW_H - 1, hover ? BG_ROW_HOVER : BG_ROW);
                int iconX = x + 7;
                int iconY = ry + 3;
                g.item(item.iconStack(), iconX, iconY);
                g.text(screen.getFont(), trimToWidth(screen, item.listDisplayName, 164), iconX + ICON_SIZE + 4, ry + 4, TEXT, false);
                int count = data.owned(item.key);
                String owned = "x" + count;
                // Right-aligned by measuring the text, so wider counts grow leftward instead of
                // spilling out of the panel.
                g.text(screen.getFont(), owned, x + PANEL_W - 8 - screen.getFont().width(owned), ry + 4, MUTED, false);
            }
        }

        if (rows.isEmpty()) {
            g.text(screen.getFont(), "No explicit set bonuses found.", x + 8, listTop + 8, MUTED, false);
        }
        renderScrollbar(g, x, listTop, y + panelH - 6, rows.size(), visibleRows, scroll);
    }

    /**
     * Draws crate contents as collapsible groups. Item rows carry owned counts with minus/plus,
     * and upgrade rows are marked with an arrow and the accent colour.
     */
    private void renderChests(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y) {
        int panelH = panelHeight(screen);
        drawPanel(g, x, y, PANEL_W, panelH);
        g.text(screen.getFont(), "Crates [" + data.serverDisplayName() + "]", x + 8, y + 7, ACCENT, true);

        List<MysticCatalogData.ChestRow> rows = data.chestRows();
        int listTop = y + CHESTS_HEADER_H;
        int listBottom = y + panelH - 6;
        int visibleRows = Math.max(1, (listBottom - listTop) / ROW_H);
        int maxScroll = Math.max(0, rows.size() - visibleRows);
        int scroll = Math.min(data.chestScroll(), maxScroll);
        if (scroll != data.chestScroll()) data.setChestScroll(scroll);

        int end = Math.min(rows.size(), scroll + visibleRows);
        for (int i = scroll; i < end; i++) {
            int row = i - scroll;
            int ry = listTop + row * ROW_H;
            MysticCatalogData.ChestRow chestRow = rows.get(i);
            if (chestRow.header()) {
                boolean hover = inside(mouseX, mouseY, x + 4, ry, PANEL_W - 8, ROW_H - 1);
                g.fill(x + 4, ry, x + PANEL_W - 4, ry + ROW_H - 1, hover ? BG_ROW_HOVER : 0xEE252536);
                String marker = chestRow.expanded() ? "▼ " : "▶ ";
                g.text(screen.getFont(), trimToWidth(screen, marker + chestRow.chestName(), 174), x + 8, ry + 5, ACCENT, true);
                // Same season rule as the sets panel: a negative value hides the tag.
                if (chestRow.season() >= 0) {
                    String season = "S" + chestRow.season();
                    g.text(screen.getFont(), season, x + PANEL_W - 8 - screen.getFont().width(season), ry + 5, MUTED, false);
                }
            } else {
                MysticCatalogData.CatalogItem item = chestRow.item();
                boolean hover = inside(mouseX, mouseY, x + 4, ry, PANEL_W - 8, ROW_H - 1);
                g.fill(x + 4, ry, x + PANEL_W - 4, ry + ROW_H - 1, hover ? BG_ROW_HOVER : BG_ROW);
                int iconX = x + 7;
                int iconY = ry + 3;
                g.item(item.iconStack(), iconX, iconY);
                // Only the arrow prefix and colour differ for upgrade rows; their buttons change
                // the owned count like any other item.
                String label = chestRow.upgrade() ? "↳ " + item.listDisplayName : item.listDisplayName;
                g.text(screen.getFont(), trimToWidth(screen, label, 150), iconX + ICON_SIZE + 4, ry + 4, chestRow.upgrade() ? ACCENT : TEXT, false);
                int count = data.owned(item.key);
                int minusX = x + PANEL_W - 59;
                int plusX = x + PANEL_W - 26;
                drawMiniButton(screen, g, minusX, ry + 2, "-", inside(mouseX, mouseY, minusX, ry + 2, 16, 17));
                g.centeredText(screen.getFont(), Integer.toString(count), x + PANEL_W - 35, ry + 6, TEXT);
                drawMiniButton(screen, g, plusX, ry + 2, "+", inside(mouseX, mouseY, plusX, ry + 2, 16, 17));
            }
        }

        if (rows.isEmpty()) {
            g.text(screen.getFont(), "No crate items found.", x + 8, listTop + 8, MUTED, false);
        }
        renderScrollbar(g, x, listTop, y + panelH - 6, rows.size(), visibleRows, scroll);
    }

    /**
     * Draws Save at x+98..140, Load at x+144..186 and Clear at x+190..242 on the name field's row.
     * mouseClick tests these same rectangles for both managed panels.
     */
    private void drawManagedButtons(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y) {
        int saveX = x + 98;
        int loadX = x + 144;
        int clearX = x + 190;
        drawWideMiniButton(screen, g, saveX, y + 22, 42, "Save", inside(mouseX, mouseY, saveX, y + 22, 42, 18));
        drawWideMiniButton(screen, g, loadX, y + 22, 42, "Load", inside(mouseX, mouseY, loadX, y + 22, 42, 18));
        drawWideMiniButton(screen, g, clearX, y + 22, 52, "Clear", inside(mouseX, mouseY, clearX, y + 22, 52, 18));
    }

    /**
     * Finds the item whose icon is under the pointer in the topmost panel there and draws its
     * tooltip at the UI scale. Each block recomputes its panel's scroll and visible rows exactly
     * as the renderer does, so the rows tested line up with the rows on screen.
     */
    private void renderHoveredTooltip(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, float tickProgress) {
        float scale = uiScale(screen);
        int uiMouseX = toUi(mouseX, scale);
        int uiMouseY = toUi(mouseY, scale);
        // Panel choice uses screen pixels, so only the panel actually in front under the pointer
        // is searched.
        String hoverPanel = topPanelAt(screen, mouseX, mouseY);
        MysticCatalogData.CatalogItem hovered = null;
        if (data.catalogOpen() && "catalog".equals(hoverPanel)) {
            int x = panelX(screen, "catalog");
            int y = panelY(screen, "catalog");
            int panelH = panelHeight(screen);

            int listTop = y + HEADER_H;
            // panelH - 6 - HEADER_H equals the renderer's listBottom - listTop, so both code paths
            // get the same visible row count.
            int visibleRows = Math.max(1, (panelH - 6 - HEADER_H) / ROW_H);
            List<MysticCatalogData.CatalogItem> items = data.visibleItems();
            int scroll = Math.min(data.catalogScroll(), Math.max(0, items.size() - visibleRows));

            for (int row = 0; row < visibleRows; row++) {
                int index = scroll + row;
                if (index >= items.size()) break;
                int iconX = x + 7;
                int iconY = listTop + row * ROW_H + 3;
                // Only the 16 x 16 icon triggers a tooltip; hovering the name or buttons shows
                // nothing.
                if (inside(uiMouseX, uiMouseY, iconX, iconY, ICON_SIZE, ICON_SIZE)) {
                    hovered = items.get(index);
                    break;
                }
            }
        }
        if (hovered == null && data.trackerOpen() && "tracker".equals(hoverPanel)) {
            int x = panelX(screen, "tracker");
            int y = panelY(screen, "tracker");
            int panelH = panelHeight(screen);
            int listTop = y + MANAGED_HEADER_H;
            int visibleRows = Math.max(1, (panelH - 6 - MANAGED_HEADER_H) / ROW_H);
            List<MysticCatalogData.TrackedItem> tracked = data.activeTrackedItems();
            int scroll = Math.min(data.trackerScroll(), Math.max(0, tracked.size() - visibleRows));
            for (int row = 0; row < visibleRows; row++) {
                int index = scroll + row;
                if (index >= tracked.size()) break;
                MysticCatalogData.TrackedItem trackedItem = tracked.get(index);
                // The 12-unit indent of grouped materials is applied here too, or the hit box
                // would sit left of the drawn icon.
                int indent = trackedItem.groupedMaterial() ? 12 : 0;
                int iconX = x + 7 + indent;
                int iconY = listTop + row * ROW_H + 3;
                if (inside(uiMouseX, uiMouseY, iconX, iconY, ICON_SIZE, ICON_SIZE)) {
                    hovered = trackedItem.item();
                    break;
                }
            }
        }
        if (hovered == null && data.upgradesOpen() && "upgrades".equals(hoverPanel)) {
            int x = panelX(screen, "upgrades");
            int y = panelY(screen, "upgrades");
            int panelH = panelHeight(screen);
            int listTop = y + MANAGED_HEADER_H;
            int visibleRows = Math.max(1, (panelH - 6 - MANAGED_HEADER_H) / ROW_H);
            List<MysticCatalogData.TrackedItem> tracked = data.activeUpgradeItems();
            int scroll = Math.min(data.upgradeScroll(), Math.max(0, tracked.size() - visibleRows));
            for (int row = 0; row < visibleRows; row++) {
                int index = scroll + row;
                if (index >= tracked.size()) break;
                MysticCatalogData.TrackedItem trackedItem = tracked.get(index);
                int indent = trackedItem.groupedMaterial() ? 12 : 0;
                int iconX = x + 7 + indent;
                int iconY = listTop + row * ROW_H + 3;
                if (inside(uiMouseX, uiMouseY, iconX, iconY, ICON_SIZE, ICON_SIZE)) {
                    hovered = trackedItem.item();
                    break;
                }
            }
        }
        if (hovered == null && data.setsOpen() && "sets".equals(hoverPanel)) {
            int x = panelX(screen, "sets");
            int y = panelY(screen, "sets");
            int panelH = panelHeight(screen);
            int listTop = y + SETS_HEADER_H;
            int visibleRows = Math.max(1, (panelH - 6 - SETS_HEADER_H) / ROW_H);
            List<MysticCatalogData.SetRow> rows = data.setRows();
            int scroll = Math.min(data.setScroll(), Math.max(0, rows.size() - visibleRows));
            for (int row = 0; row < visibleRows; row++) {
                int index = scroll + row;
                if (index >= rows.size()) break;
                MysticCatalogData.SetRow setRow = rows.get(index);
                // Header rows and rows without an item have no icon to hover.
                if (setRow.header() || setRow.item() == null) continue;
                int iconX = x + 7;
                int iconY = listTop + row * ROW_H + 3;
                if (inside(uiMouseX, uiMouseY, iconX, iconY, ICON_SIZE, ICON_SIZE)) {
                    hovered = setRow.item();
                    break;
                }
            }
        }
        if (hovered == null && data.chestsOpen() && "chests".equals(hoverPanel)) {
            int x = panelX(screen, "chests");
            int y = panelY(screen, "chests");
            int panelH = panelHeight(screen);
            int listTop = y + CHESTS_HEADER_H;
            int visibleRows = Math.max(1, (panelH - 6 - CHESTS_HEADER_H) / ROW_H);
            List<MysticCatalogData.ChestRow> rows = data.chestRows();
            int scroll = Math.min(data.chestScroll(), Math.max(0, rows.size() - visibleRows));
            for (int row = 0; row < visibleRows; row++) {
                int index = scroll + row;
                if (index >= rows.size()) break;
                MysticCatalogData.ChestRow chestRow = rows.get(index);
                if (chestRow.header() || chestRow.item() == null) continue;
                int iconX = x + 7;
                int iconY = listTop + row * ROW_H + 3;
                if (inside(uiMouseX, uiMouseY, iconX, iconY, ICON_SIZE, ICON_SIZE)) {
                    hovered = chestRow.item();
                    break;
                }
            }
        }
        if (hovered == null) return;

        // Each tooltip component is turned into visual-order text and wrapped as a client tooltip
        // line.
        List<ClientTooltipComponent> lines = hovered.tooltipComponents().stream()
                .map(Component::getVisualOrderText)
                .map(ClientTooltipComponent::create)
                .toList();
        // An item without tooltip text draws nothing, not even an empty frame.
        if (lines.isEmpty()) return;

        g.nextStratum();
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        // The tooltip is drawn inside the scaled pose, so the positioner receives the screen size
        // divided by the scale. This keeps the default placement inside the same virtual area the
        // pointer coordinates live in.
        ClientTooltipPositioner scaledPositioner = (screenWidth, screenHeight, tooltipX, tooltipY, tooltipWidth, tooltipHeight) ->
                DefaultTooltipPositioner.INSTANCE.positionTooltip(
                        Math.max(1, (int) Math.floor(screenWidth / scale)),
                        Math.max(1, (int) Math.floor(screenHeight / scale)),
                        tooltipX,
                        tooltipY,
                        tooltipWidth,
                        tooltipHeight
                );
        g.tooltip(screen.getFont(), lines, uiMouseX, uiMouseY, scaledPositioner, null);
        g.pose().popMatrix();
    }

    /**
     * Returns the first visible, focused field in the order search, tracker, upgrade. mouseClick
     * focuses at most one, so the order only matters if focus is set elsewhere.
     */
    private EditBox focusedEditBox(Screen screen) {
        for (EditBox box : List.of(searchBoxes.get(screen), trackerNameBoxes.get(screen), upgradeNameBoxes.get(screen))) {
            if (box != null && box.visible && box.isFocused()) return box;
        }
        return null;
    }

    /**
     * While a field is focused, each key goes to it and false is returned, which stops the screen
     * from also acting on the key. Without a focused field the key passes through.
     */
    private boolean handleTextFieldKeyPress(Screen screen, KeyEvent event) {
        EditBox box = focusedEditBox(screen);
        if (box != null) {
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                // Let Escape reach the screen even while a text field is focused.
                return true;
            }
            box.keyPressed(event);
            return false;
        }

        return true;
    }

    /**
     * Typed characters follow the same rule: they go to the focused field and are withheld from
     * the screen, or pass through when no field is focused.
     */
    private boolean handleTextFieldCharType(Screen screen, CharacterEvent event) {
        EditBox box = focusedEditBox(screen);
        if (box != null) {
            box.charTyped(event);
            return false;
        }

        return true;
    }

    /**
     * Creates the default back-to-front order on first use, for screens that had no init entry.
     */
    private List<String> panelOrder(Screen screen) {
        return panelOrder.computeIfAbsent(screen, ignored -> new ArrayList<>(List.of("catalog", "tracker", "upgrades", "sets", "chests")));
    }

    /**
     * Moves a panel to the end of the order, making it topmost. Removing before adding keeps each
     * name in the list exactly once, and a null panel is ignored.
     */
    private void bringPanelToFront(Screen screen, String panel) {
        if (panel == null) return;
        List<String> order = panelOrder(screen);
        order.remove(panel);
        order.add(panel);
    }

    /**
     * Walks the order from the top and returns the first open panel whose scaled rectangle holds
     * the point, or null. Coordinates are screen pixels, and the panel size is scaled and rounded
     * to at least 1.
     */
    private String topPanelAt(Screen screen, double mouseX, double mouseY) {
        float scale = uiScale(screen);
        int w = Math.max(1, Math.round(PANEL_W * scale));
        int h = Math.max(1, Math.round(panelHeight(screen) * scale));
        List<String> order = panelOrder(screen);
        for (int i = order.size() - 1; i >= 0; i--) {
            String panel = order.get(i);
            if (panelOpen(panel) && inside(mouseX, mouseY, panelScreenX(screen, panel), panelScreenY(screen, panel), w, h)) {
                return panel;
            }
        }
        return null;
    }

    /**
     * Left-clicks on the top controls are handled and blocked; clicks that miss every panel go to
     * the inventory. A left click on a panel behind another one that lands off its title bar only
     * raises it; any other left click is handed to mouseClick. Every click over a panel is
     * withheld from the inventory, whatever the button.
     */
    private boolean allowMouseClick(Screen screen, MouseButtonEvent click) {
        if (!(screen instanceof InventoryScreen)) return true;
        if (overTopControls(screen, click.x(), click.y())) {
            // Top controls handle the click here and keep it from the inventory.
            if (click.button() == 0) handleTopControlClick(screen, click.x(), click.y());
            return false;
        }
        String panel = topPanelAt(screen, click.x(), click.y());
        // Clicks outside every panel reach the inventory slots unchanged.
        if (panel == null) return true;
        if (click.button() == 0) {
            boolean frontmost = isFrontmostOpenPanel(screen, panel);
            boolean titleBar = overPanelTitleBar(screen, panel, click.x(), click.y());
            if (!frontmost && !titleBar) {
                // A click on a panel behind another one only raises it.
                bringPanelToFront(screen, panel);
                return false;
            }
            // Returning false below keeps the inventory from acting on the same click that
            // mouseClick just handled.
            mouseClick(screen, click);
        }
        return false;
    }

    private boolean overMysticPanel(Screen screen, double mouseX, double mouseY) {
        return topPanelAt(screen, mouseX, mouseY) != null;
    }

    /**
     * True only when the given panel is the last open one in the order; closed panels above it are
     * skipped.
     */
    private boolean isFrontmostOpenPanel(Screen screen, String panel) {
        List<String> order = panelOrder(screen);
        for (int i = order.size() - 1; i >= 0; i--) {
            String candidate = order.get(i);
            if (!panelOpen(candidate)) continue;
            return candidate.equals(panel);
        }
        return false;
    }

    /**
     * The title bar is the top 20 UI units of the panel, scaled to screen pixels.
     */
    private boolean overPanelTitleBar(Screen screen, String panel, double mouseX, double mouseY) {
        float scale = uiScale(screen);
        int x = panelScreenX(screen, panel);
        int y = panelScreenY(screen, panel);
        int w = Math.max(1, Math.round(PANEL_W * scale));
        int h = Math.max(1, Math.round(20 * scale));
        return inside(mouseX, mouseY, x, y, w, h);
    }

    /**
     * On a title-bar click, raises the panel and, unless positions are locked, records the drag
     * offset in screen pixels. It returns true even when locked, so the click is used up and never
     * falls through to content under the title.
     */
    private boolean beginPanelDrag(Screen screen, int mouseX, int mouseY) {
        float scale = uiScale(screen);
        String panel = topPanelAt(screen, mouseX, mouseY);
        if (panel == null) return false;
        int x = panelScreenX(screen, panel);
        int y = panelScreenY(screen, panel);
        int w = Math.max(1, Math.round(PANEL_W * scale));
        int h = Math.max(1, Math.round(20 * scale));
        if (!inside(mouseX, mouseY, x, y, w, h)) return false;
        bringPanelToFront(screen, panel);
        if (!data.windowPositionsLocked()) panelDrags.put(screen, new PanelDrag(panel, mouseX - x, mouseY - y));
        return true;
    }

    /**
     * Maps a panel name to its open flag in data; any unknown name counts as closed.
     */
    private boolean panelOpen(String panel) {
        return switch (panel) {
            case "catalog" -> data.catalogOpen();
            case "tracker" -> data.trackerOpen();
            case "upgrades" -> data.upgradesOpen();
            case "sets" -> data.setsOpen();
            case "chests" -> data.chestsOpen();
            default -> false;
        };
    }

    /**
     * Handles a left click inside a panel. The steps run in a fixed order and each returns once it
     * acts: set field focus, start a title-bar drag, then the target panel's header buttons,
     * filters, scrollbar and rows. Only the topmost panel under the pointer gets content clicks.
     */
    private void mouseClick(Screen screen, MouseButtonEvent click) {
        if (!(screen instanceof InventoryScreen) || click.button() != 0) return;

        // Click coordinates are screen pixels; panel content is laid out in scaled UI units.
        int physicalMouseX = (int) click.x();
        int physicalMouseY = (int) click.y();
        float scale = uiScale(screen);
        int mouseX = toUi(physicalMouseX, scale);
        int mouseY = toUi(physicalMouseY, scale);

        int catalogX = panelX(screen, "catalog");
        int catalogY = panelY(screen, "catalog");
        int trackerX = panelX(screen, "tracker");
        int trackerY = panelY(screen, "tracker");
        int upgradeX = panelX(screen, "upgrades");
        int upgradeY = panelY(screen, "upgrades");

        // Pick the frontmost panel in screen space; content hit tests use UI space.
        String targetPanel = topPanelAt(screen, physicalMouseX, physicalMouseY);
        // A field counts as hit only when its panel is the target, so a field covered by another
        // panel cannot take focus.
        EditBox search = searchBoxes.get(screen);
        EditBox trackerName = trackerNameBoxes.get(screen);
        EditBox upgradeName = upgradeNameBoxes.get(screen);
        boolean hitSearch = "catalog".equals(targetPanel) && search != null && search.visible
                && inside(mouseX, mouseY, catalogX + 8, catalogY + 22, PANEL_W - 16, 18);
        boolean hitTrackerName = "tracker".equals(targetPanel) && trackerName != null && trackerName.visible
                && inside(mouseX, mouseY, trackerX + 8, trackerY + 22, 86, 18);
        boolean hitUpgradeName = "upgrades".equals(targetPanel) && upgradeName != null && upgradeName.visible
                && inside(mouseX, mouseY, upgradeX + 8, upgradeY + 22, 86, 18);

        // Every field's focus is set on each click, so at most one field ends up focused and a
        // click anywhere else in a panel unfocuses all three.
        if (search != null) search.setFocused(hitSearch);
        if (trackerName != null) trackerName.setFocused(hitTrackerName);
        if (upgradeName != null) upgradeName.setFocused(hitUpgradeName);
        // A click on a field only focuses it and does nothing else.
        if (hitSearch || hitTrackerName || hitUpgradeName) return;

        // The title bar is checked before any content, so a click there starts a drag or only
        // raises the panel.
        if (beginPanelDrag(screen, physicalMouseX, physicalMouseY)) return;

        if (data.trackerOpen() && "tracker".equals(targetPanel)) {
            int x = trackerX;
            int saveX = x + 98;
            int loadX = x + 144;
            int clearX = x + 190;
            if (inside(mouseX, mouseY, saveX, trackerY + 22, 42, 18)) {
                // A blank or whitespace-only name is not saved. After a successful save the field
                // shows the name that data reports as active.
                if (trackerName != null && !trackerName.getValue().trim().isBlank()
                        && data.saveTrackerAs(trackerName.getValue())) {
                    trackerName.setValue(data.activeTrackerName());
                }
                return;
            }
            if (inside(mouseX, mouseY, loadX, trackerY + 22, 42, 18)) {
                // Load opens the saved-lists screen with this one as parent; the boolean is false
                // for the tracker and true for the upgrades list.
                Minecraft.getInstance().setScreen(new MysticSavedListsScreen(screen, data, false));
                return;
            }
            if (inside(mouseX, mouseY, clearX, trackerY + 22, 52, 18)) {
                // Clearing also empties and unfocuses the name field, then resyncs field
                // visibility from data.
                data.clearTracker();
                if (trackerName != null) {
                    trackerName.setValue("");
                    trackerName.setFocused(false);
                }
                syncManagedInputs(screen);
                return;
            }
        }
        if (data.upgradesOpen() && "upgrades".equals(targetPanel)) {
            int x = upgradeX;
            int saveX = x + 98;
            int loadX = x + 144;
            int clearX = x + 190;
            if (inside(mouseX, mouseY, saveX, upgradeY + 22, 42, 18)) {
                if (upgradeName != null && !upgradeName.getValue().trim().isBlank()
                        && data.saveUpgradeAs(upgradeName.getValue())) {
                    upgradeName.setValue(data.activeUpgradeName());
                }
                return;
            }
            if (inside(mouseX, mouseY, loadX, upgradeY + 22, 42, 18)) {
                // Same as the tracker's Load, with true selecting the upgrade lists.
                Minecraft.getInstance().setScreen(new MysticSavedListsScreen(screen, data, true));
                return;
            }
            if (inside(mouseX, mouseY, clearX, upgradeY + 22, 52, 18)) {
                data.clearUpgrades();
                if (upgradeName != null) {
                    upgradeName.setValue("");
                    upgradeName.setFocused(false);
                }
                syncManagedInputs(screen);
                return;
            }
        }
        // Catalog clicks are tested in order: filter buttons, the mode button, the scrollbar, then
        // the row under the pointer.
        if (data.catalogOpen() && "catalog".equals(targetPanel)) {
            int x = catalogX;
            int baseX = x + 6;
            for (QuickFilterButton spec : QUICK_FILTERS) {
                int bx = baseX + spec.xOffset();
                int by = catalogY + FILTER_START_Y + spec.row() * (FILTER_BUTTON_H + FILTER_GAP);
                if (inside(mouseX, mouseY, bx, by, spec.width(), FILTER_BUTTON_H)) {
                    data.toggleCatalogFilter(spec.filter());
                    return;
                }
            }
            int modeX = baseX + FILTER_MODE_X_OFFSET;
            int modeY = catalogY + FILTER_START_Y + (FILTER_BUTTON_H + FILTER_GAP) * 2;
            if (inside(mouseX, mouseY, modeX, modeY, FILTER_MODE_W, FILTER_BUTTON_H)) {
                data.toggleCatalogFilterMode();
                return;
            }

            int panelH = panelHeight(screen);
            int listTop = catalogY + HEADER_H;
            List<MysticCatalogData.CatalogItem> items = data.visibleItems();
            int visibleRowsForBar = Math.max(1, (panelH - 6 - HEADER_H) / ROW_H);
            int maxScrollForBar = Math.max(0, items.size() - visibleRowsForBar);
            // The scrollbar exists only when the list overflows; otherwise its strip falls through
            // to the row buttons.
            if (maxScrollForBar > 0) {
                int trackTop = listTop;
                int trackBottom = catalogY + panelH - 18;
                int trackH = Math.max(1, trackBottom - trackTop);
                int thumbH = scrollbarThumbHeight(trackH, items.size(), visibleRowsForBar);
                int thumbTop = scrollbarThumbTop(trackTop, trackH, thumbH, Math.min(data.catalogScroll(), maxScrollForBar), maxScrollForBar);
                int barX = x + PANEL_W - SCROLLBAR_W - 3;
                if (inside(mouseX, mouseY, barX, trackTop, SCROLLBAR_W, trackH)) {
                    // Grabbing the thumb keeps the pointer's offset inside it; a click elsewhere
                    // on the track centres the thumb on the pointer, so the list jumps there.
                    int dragOffset = inside(mouseX, mouseY, barX, thumbTop, SCROLLBAR_W, thumbH) ? mouseY - thumbTop : thumbH / 2;
                    catalogScrollbarDragOffsets.put(screen, dragOffset);
                    updateCatalogScrollFromScrollbar(screen, mouseY, dragOffset);
                    return;
                }
            }

            int visibleRows = Math.max(1, (panelH - 6 - HEADER_H) / ROW_H);
            int scroll = Math.min(data.catalogScroll(), Math.max(0, items.size() - visibleRows));
            int row = (mouseY - listTop) / ROW_H;
            // The listTop check is needed because integer division rounds toward zero: a point 10
            // units above the list gives (-10) / 22 = 0 and would otherwise hit row 0.
            if (mouseY < listTop || row < 0 || row >= visibleRows) return;
            int index = scroll + row;
            if (index >= items.size()) return;
            int ry = listTop + row * ROW_H;
            MysticCatalogData.CatalogItem item = items.get(index);
            int matsX = x + PANEL_W - 96;
            int minusX = x + PANEL_W - 59;
            int plusX = x + PANEL_W - 26;
            // Mats is tested first and only for items that show it, adding the item's upgrade
            // requirements to the upgrade list.
            if (data.hasUpgradeRequirements(item.key) && inside(mouseX, mouseY, matsX, ry + 2, 30, 17)) {
                data.addUpgradeRequirements(item.key);
                syncManagedInputs(screen);
                return;
            }
            if (inside(mouseX, mouseY, minusX, ry + 2, 16, 17)) {
                data.changeOwned(item.key, -1);
                return;
            }
            if (inside(mouseX, mouseY, plusX, ry + 2, 16, 17)) {
                data.changeOwned(item.key, 1);
                return;
            }
            // Any other point in the row, including the name and chance text, adds the item to the
            // tracker.
            if (inside(mouseX, mouseY, x + 4, ry, PANEL_W - 8, ROW_H - 1)) {
                data.addToTracker(item.key);
                syncManagedInputs(screen);
            }
        }

        if (data.trackerOpen() && "tracker".equals(targetPanel)) {
            int x = trackerX;
            int listTop = trackerY + MANAGED_HEADER_H;
            int panelH = panelHeight(screen);
            List<MysticCatalogData.TrackedItem> tracked = data.activeTrackedItems();
            int visibleRows = Math.max(1, (panelH - 6 - MANAGED_HEADER_H) / ROW_H);
            int maxScroll = Math.max(0, tracked.size() - visibleRows);
            // The tracker scrollbar takes priority over rows; a track click records the drag and
            // scrolls at once.
            if (beginScrollbarDrag(screen, trackerScrollbarDragOffsets, mouseX, mouseY, x, listTop, trackerY + panelH - 6, tracked.size(), visibleRows, data.trackerScroll(), value -> data.setTrackerScroll(value))) return;
            int scroll = Math.min(data.trackerScroll(), maxScroll);
            int row = (mouseY - listTop) / ROW_H;
            if (mouseY < listTop || row < 0 || row >= visibleRows) return;
            int index = scroll + row;
            if (index >= tracked.size()) return;
            int ry = listTop + row * ROW_H;
            MysticCatalogData.CatalogItem item = tracked.get(index).item();
            int minusX = x + PANEL_W - 59;
            int plusX = x + PANEL_W - 26;
            if (inside(mouseX, mouseY, minusX, ry + 2, 16, 17)) {
                // Tracker buttons change the tracked quantity, not the owned count.
                data.changeTracked(item.key, -1);
                return;
            }
            if (inside(mouseX, mouseY, plusX, ry + 2, 16, 17)) {
                data.changeTracked(item.key, 1);
                return;
            }
        }

        if (data.upgradesOpen() && "upgrades".equals(targetPanel)) {
            int x = upgradeX;
            int listTop = upgradeY + MANAGED_HEADER_H;
            int panelH = panelHeight(screen);
            List<MysticCatalogData.TrackedItem> tracked = data.activeUpgradeItems();
            int visibleRows = Math.max(1, (panelH - 6 - MANAGED_HEADER_H) / ROW_H);
            int maxScroll = Math.max(0, tracked.size() - visibleRows);
            if (beginScrollbarDrag(screen, upgradeScrollbarDragOffsets, mouseX, mouseY, x, listTop, upgradeY + panelH - 6, tracked.size(), visibleRows, data.upgradeScroll(), value -> data.setUpgradeScroll(value))) return;
            int scroll = Math.min(data.upgradeScroll(), maxScroll);
            int row = (mouseY - listTop) / ROW_H;
            if (mouseY < listTop || row < 0 || row >= visibleRows) return;
            int index = scroll + row;
            if (index >= tracked.size()) return;
            int ry = listTop + row * ROW_H;
            MysticCatalogData.TrackedItem trackedItem = tracked.get(index);
            // Grouped materials change the owned count under their ownedKey; group headers change
            // the upgrade target of their item. The button positions match renderUpgrades.
            if (trackedItem.groupedMaterial()) {
                int minusX = x + PANEL_W - 94;
                int plusX = x + PANEL_W - 62;
                if (inside(mouseX, mouseY, minusX, ry + 2, 16, 17)) {
                    data.changeOwned(trackedItem.ownedKey(), -1);
                    return;
                }
                if (inside(mouseX, mouseY, plusX, ry + 2, 16, 17)) {
                    data.changeOwned(trackedItem.ownedKey(), 1);
                    return;
                }
            } else if (trackedItem.groupHeader()) {
                int minusX = x + PANEL_W - 59;
                int plusX = x + PANEL_W - 26;
                if (inside(mouseX, mouseY, minusX, ry + 2, 16, 17)) {
                    data.changeUpgradeTarget(trackedItem.item().key, -1);
                    return;
                }
                if (inside(mouseX, mouseY, plusX, ry + 2, 16, 17)) {
                    data.changeUpgradeTarget(trackedItem.item().key, 1);
                    return;
                }
            }
        }

        if (data.setsOpen() && "sets".equals(targetPanel)) {
            int x = panelX(screen, "sets");
            int setsY = panelY(screen, "sets");
            int listTop = setsY + SETS_HEADER_H;
            int panelH = panelHeight(screen);
            List<MysticCatalogData.SetRow> rows = data.setRows();
            int visibleRows = Math.max(1, (panelH - 6 - SETS_HEADER_H) / ROW_H);
            int maxScroll = Math.max(0, rows.size() - visibleRows);
            if (beginScrollbarDrag(screen, setScrollbarDragOffsets, mouseX, mouseY, x, listTop, setsY + panelH - 6, rows.size(), visibleRows, data.setScroll(), value -> data.setSetScroll(value))) return;
            int scroll = Math.min(data.setScroll(), maxScroll);
            int row = (mouseY - listTop) / ROW_H;
            if (mouseY < listTop || row < 0 || row >= visibleRows) return;
            int index = scroll + row;
            if (index >= rows.size()) return;
            MysticCatalogData.SetRow setRow = rows.get(index);
            // Clicking anywhere on a set header toggles its group; set item rows have no click
            // action.
            if (setRow.header() && inside(mouseX, mouseY, x + 4, listTop + row * ROW_H, PANEL_W - 8, ROW_H - 1)) {
                data.toggleSetGroup(setRow.groupKey());
            }
        }

        if (data.chestsOpen() && "chests".equals(targetPanel)) {
            int x = panelX(screen, "chests");
            int chestsY = panelY(screen, "chests");
            int listTop = chestsY + CHESTS_HEADER_H;
            int panelH = panelHeight(screen);
            List<MysticCatalogData.ChestRow> rows = data.chestRows();
            int visibleRows = Math.max(1, (panelH - 6 - CHESTS_HEADER_H) / ROW_H);
            int maxScroll = Math.max(0, rows.size() - visibleRows);
            if (beginScrollbarDrag(screen, chestScrollbarDragOffsets, mouseX, mouseY, x, listTop, chestsY + panelH - 6, rows.size(), visibleRows, data.chestScroll(), value -> data.setChestScroll(value))) return;
            int scroll = Math.min(data.chestScroll(), maxScroll);
            int row = (mouseY - listTop) / ROW_H;
            if (mouseY < listTop || row < 0 || row >= visibleRows) return;
            int index = scroll + row;
            if (index >= rows.size()) return;
            MysticCatalogData.ChestRow chestRow = rows.get(index);
            int ry = listTop + row * ROW_H;
            // A header click toggles the crate group. Item rows then handle minus/plus on the
            // owned count, and the null check skips rows with no item.
            if (chestRow.header() && inside(mouseX, mouseY, x + 4, ry, PANEL_W - 8, ROW_H - 1)) {
                data.toggleChestGroup(chestRow.groupKey());
                return;
            }
            if (chestRow.header() || chestRow.item() == null) return;
            int minusX = x + PANEL_W - 59;
            int plusX = x + PANEL_W - 26;
            if (inside(mouseX, mouseY, minusX, ry + 2, 16, 17)) {
                data.changeOwned(chestRow.item().key, -1);
                return;
            }
            if (inside(mouseX, mouseY, plusX, ry + 2, 16, 17)) {
                data.changeOwned(chestRow.item().key, 1);
            }
        }
    }

    /**
     * Shared scrollbar press for the tracker, upgrade, set and crate panels. It returns false when
     * the list does not overflow or the point misses the track. Otherwise it stores the drag
     * offset in the given map and jumps the scroll through the setter.
     */
    private boolean beginScrollbarDrag(Screen screen, WeakHashMap<Screen, Integer> dragOffsets, int mouseX, int mouseY,
                                       int panelX, int trackTop, int trackBottom, int itemCount, int visibleRows, int currentScroll, IntConsumer setter) {
        int maxScroll = Math.max(0, itemCount - visibleRows);
        if (maxScroll <= 0) return false;
        int trackH = Math.max(1, trackBottom - trackTop);
        int thumbH = scrollbarThumbHeight(trackH, itemCount, visibleRows);
        int thumbTop = scrollbarThumbTop(trackTop, trackH, thumbH, Math.min(currentScroll, maxScroll), maxScroll);
        // Matches renderScrollbar: a 4-wide bar 3 units in from the panel's right edge.
        int barX = panelX + PANEL_W - SCROLLBAR_W - 3;
        if (!inside(mouseX, mouseY, barX, trackTop, SCROLLBAR_W, trackH)) return false;
        int dragOffset = inside(mouseX, mouseY, barX, thumbTop, SCROLLBAR_W, thumbH) ? mouseY - thumbTop : thumbH / 2;
        dragOffsets.put(screen, dragOffset);
        updateScrollbarFromMouse(mouseY, dragOffset, trackTop, trackBottom, itemCount, visibleRows, setter);
        return true;
    }

    /**
     * Turns a pointer y into a scroll value. The thumb top is the pointer minus the grip offset,
     * clamped to the track, and its share of the travel is scaled to maxScroll. For example, a 178
     * track with a 36 thumb has 142 travel; a thumb top 71 below the track with 32 max scroll
     * gives round(0.5 * 32) = 16.
     */
    private static void updateScrollbarFromMouse(int mouseY, int dragOffset, int trackTop, int trackBottom,
                                                 int itemCount, int visibleRows, IntConsumer setter) {
        int maxScroll = Math.max(0, itemCount - visibleRows);
        // Without overflow the only valid scroll is 0, so it is written directly.
        if (maxScroll <= 0) {
            setter.accept(0);
            return;
        }
        int trackH = Math.max(1, trackBottom - trackTop);
        int thumbH = scrollbarThumbHeight(trackH, itemCount, visibleRows);
        int travel = Math.max(1, trackH - thumbH);
        int thumbTop = Math.max(trackTop, Math.min(trackTop + travel, mouseY - dragOffset));
        double ratio = (thumbTop - trackTop) / (double) travel;
        setter.accept(Math.max(0, Math.min(maxScroll, (int) Math.round(ratio * maxScroll))));
    }

    /**
     * Moves a dragged panel, or else updates the first scrollbar that has an active drag in the
     * order catalog, tracker, upgrades, sets, crates. Scrollbar drags keep working after the
     * pointer leaves the panel, because only the stored offsets are checked.
     */
    private void mouseDrag(Screen screen, MouseButtonEvent drag, double mouseDragX, double mouseDragY) {
        if (!(screen instanceof InventoryScreen) || drag.button() != 0) return;
        int physicalMouseX = (int) drag.x();
        int physicalMouseY = (int) drag.y();
        float scale = uiScale(screen);
        int mouseX = toUi(physicalMouseX, scale);
        int mouseY = toUi(physicalMouseY, scale);
        int panelH = panelHeight(screen);

        PanelDrag panelDrag = panelDrags.get(screen);
        if (panelDrag != null) {
            int scaledPanelW = Math.max(1, Math.round(PANEL_W * scale));
            int scaledPanelH = Math.max(1, Math.round(panelH * scale));
            // Keeps the panel 4 pixels inside every screen edge. Math.max(4, ...) gives a valid
            // range even when the screen is narrower than the panel, which then pins it at 4.
            int x = clamp(physicalMouseX - panelDrag.offsetX(), 4, Math.max(4, screen.width - scaledPanelW - 4));
            int y = clamp(physicalMouseY - panelDrag.offsetY(), 4, Math.max(4, screen.height - scaledPanelH - 4));
            // The position is updated in data on every move; it is persisted only once, on
            // release.
            data.setPanelPosition(panelDrag.panel(), x, y);
            syncPanelWidgets(screen);
            return;
        }

        Integer dragOffset = catalogScrollbarDragOffsets.get(screen);
        // A stored offset is ignored if its panel was closed during the drag.
        if (dragOffset != null && data.catalogOpen()) {
            updateCatalogScrollFromScrollbar(screen, mouseY, dragOffset);
            return;
        }

        dragOffset = trackerScrollbarDragOffsets.get(screen);
        if (dragOffset != null && data.trackerOpen()) {
            List<MysticCatalogData.TrackedItem> rows = data.activeTrackedItems();
            int visibleRows = Math.max(1, (panelH - 6 - MANAGED_HEADER_H) / ROW_H);
            int y = panelY(screen, "tracker");
            updateScrollbarFromMouse(mouseY, dragOffset, y + MANAGED_HEADER_H, y + panelH - 6, rows.size(), visibleRows, value -> data.setTrackerScroll(value));
            return;
        }

        dragOffset = upgradeScrollbarDragOffsets.get(screen);
        if (dragOffset != null && data.upgradesOpen()) {
            List<MysticCatalogData.TrackedItem> rows = data.activeUpgradeItems();
            int visibleRows = Math.max(1, (panelH - 6 - MANAGED_HEADER_H) / ROW_H);
            int y = panelY(screen, "upgrades");
            updateScrollbarFromMouse(mouseY, dragOffset, y + MANAGED_HEADER_H, y + panelH - 6, rows.size(), visibleRows, value -> data.setUpgradeScroll(value));
            return;
        }

        dragOffset = setScrollbarDragOffsets.get(screen);
        if (dragOffset != null && data.setsOpen()) {
            List<MysticCatalogData.SetRow> rows = data.setRows();
            int visibleRows = Math.max(1, (panelH - 6 - SETS_HEADER_H) / ROW_H);
            int y = panelY(screen, "sets");
            updateScrollbarFromMouse(mouseY, dragOffset, y + SETS_HEADER_H, y + panelH - 6, rows.size(), visibleRows, value -> data.setSetScroll(value));
            return;
        }

        dragOffset = chestScrollbarDragOffsets.get(screen);
        if (dragOffset != null && data.chestsOpen()) {
            List<MysticCatalogData.ChestRow> rows = data.chestRows();
            int visibleRows = Math.max(1, (panelH - 6 - CHESTS_HEADER_H) / ROW_H);
            int y = panelY(screen, "chests");
            updateScrollbarFromMouse(mouseY, dragOffset, y + CHESTS_HEADER_H, y + panelH - 6, rows.size(), visibleRows, value -> data.setChestScroll(value));
        }
    }

    /**
     * On left release, persists panel positions only if a panel drag was active, then ends every
     * scrollbar drag for this screen.
     */
    private void mouseRelease(Screen screen, MouseButtonEvent release) {
        if (release.button() != 0) return;
        if (panelDrags.remove(screen) != null) data.saveGlobalUi();
        catalogScrollbarDragOffsets.remove(screen);
        trackerScrollbarDragOffsets.remove(screen);
        upgradeScrollbarDragOffsets.remove(screen);
        setScrollbarDragOffsets.remove(screen);
        chestScrollbarDragOffsets.remove(screen);
    }

    /**
     * Catalog version of updateScrollbarFromMouse, with the track ending 18 above the bottom so it
     * matches the catalog's footer layout.
     */
    private void updateCatalogScrollFromScrollbar(Screen screen, int mouseY, int dragOffset) {
        if (!data.catalogOpen()) return;
        int x = panelX(screen, "catalog");
        int y = panelY(screen, "catalog");
        int panelH = panelHeight(screen);
        int listTop = y + HEADER_H;
        int trackTop = listTop;
        int trackBottom = y + panelH - 18;
        int trackH = Math.max(1, trackBottom - trackTop);
        List<MysticCatalogData.CatalogItem> items = data.visibleItems();
        int visibleRows = Math.max(1, (panelH - 6 - HEADER_H) / ROW_H);
        int maxScroll = Math.max(0, items.size() - visibleRows);
        if (maxScroll <= 0) {
            data.setCatalogScroll(0);
            return;
        }
        int thumbH = scrollbarThumbHeight(trackH, items.size(), visibleRows);
        int travel = Math.max(1, trackH - thumbH);
        int thumbTop = Math.max(trackTop, Math.min(trackTop + travel, mouseY - dragOffset));
        double ratio = (thumbTop - trackTop) / (double) travel;
        int scroll = (int) Math.round(ratio * maxScroll);
        data.setCatalogScroll(Math.max(0, Math.min(maxScroll, scroll)));
    }

    /**
     * Scrolls the topmost panel under the pointer by one row per event in the wheel's direction,
     * however large the amount is. The result is clamped to 0..maxScroll.
     */
    private void mouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!(screen instanceof InventoryScreen)) return;
        String targetPanel = topPanelAt(screen, mouseX, mouseY);
        if (targetPanel == null) return;
        float scale = uiScale(screen);
        // Divided without flooring, so the inside checks below compare fractional UI coordinates.
        mouseX /= scale;
        mouseY /= scale;
        // Scrolling up moves toward the top of the list, scrolling down reveals later rows.
        int direction = verticalAmount > 0 ? -1 : (verticalAmount < 0 ? 1 : 0);
        // Events with no vertical part, such as a pure sideways scroll, do nothing.
        if (direction == 0) return;

        if (data.catalogOpen() && "catalog".equals(targetPanel)) {
            int x = panelX(screen, "catalog");
            int panelY = panelY(screen, "catalog");
            int panelH = panelHeight(screen);
            if (inside(mouseX, mouseY, x, panelY, PANEL_W, panelH)) {
                List<MysticCatalogData.CatalogItem> items = data.visibleItems();
                int visibleRows = Math.max(1, (panelH - 6 - HEADER_H) / ROW_H);
                int max = Math.max(0, items.size() - visibleRows);
                data.setCatalogScroll(Math.max(0, Math.min(max, data.catalogScroll() + direction)));
                return;
            }
        }
        if (data.trackerOpen() && "tracker".equals(targetPanel)) {
            int x = panelX(screen, "tracker");
            int trackerY = panelY(screen, "tracker");
            int panelH = panelHeight(screen);
            if (inside(mouseX, mouseY, x, trackerY, PANEL_W, panelH)) {
                List<MysticCatalogData.TrackedItem> items = data.activeTrackedItems();
                int visibleRows = Math.max(1, (panelH - 6 - MANAGED_HEADER_H) / ROW_H);
                int max = Math.max(0, items.size() - visibleRows);
                data.setTrackerScroll(Math.max(0, Math.min(max, data.trackerScroll() + direction)));
                return;
            }
        }
        if (data.upgradesOpen() && "upgrades".equals(targetPanel)) {
            int x = panelX(screen, "upgrades");
            int upgradeY = panelY(screen, "upgrades");
            int panelH = panelHeight(screen);
            if (inside(mouseX, mouseY, x, upgradeY, PANEL_W, panelH)) {
                List<MysticCatalogData.TrackedItem> items = data.activeUpgradeItems();
                int visibleRows = Math.max(1, (panelH - 6 - MANAGED_HEADER_H) / ROW_H);
                int max = Math.max(0, items.size() - visibleRows);
                data.setUpgradeScroll(Math.max(0, Math.min(max, data.upgradeScroll() + direction)));
                return;
            }
        }
        if (data.setsOpen() && "sets".equals(targetPanel)) {
            int x = panelX(screen, "sets");
            int setsY = panelY(screen, "sets");
            int panelH = panelHeight(screen);
            if (inside(mouseX, mouseY, x, setsY, PANEL_W, panelH)) {
                List<MysticCatalogData.SetRow> rows = data.setRows();
                int visibleRows = Math.max(1, (panelH - 6 - SETS_HEADER_H) / ROW_H);
                int max = Math.max(0, rows.size() - visibleRows);
                data.setSetScroll(Math.max(0, Math.min(max, data.setScroll() + direction)));
            }
        }

        if (data.chestsOpen() && "chests".equals(targetPanel)) {
            int x = panelX(screen, "chests");
            int chestsY = panelY(screen, "chests");
            int panelH = panelHeight(screen);
            if (inside(mouseX, mouseY, x, chestsY, PANEL_W, panelH)) {
                List<MysticCatalogData.ChestRow> rows = data.chestRows();
                int visibleRows = Math.max(1, (panelH - 6 - CHESTS_HEADER_H) / ROW_H);
                int max = Math.max(0, rows.size() - visibleRows);
                data.setChestScroll(Math.max(0, Math.min(max, data.chestScroll() + direction)));
            }
        }
    }

    /**
     * Draws the track and thumb for any panel, only when the list overflows. The thumb's size and
     * place come from the same helpers the drag code uses, so the drawn and grabbable thumb always
     * agree.
     */
    private static void renderScrollbar(GuiGraphicsExtractor g, int panelX, int trackTop, int trackBottom,
                                        int itemCount, int visibleRows, int scroll) {
        int maxScroll = Math.max(0, itemCount - visibleRows);
        if (maxScroll <= 0) return;
        int trackH = Math.max(1, trackBottom - trackTop);
        int thumbH = scrollbarThumbHeight(trackH, itemCount, visibleRows);
        int thumbTop = scrollbarThumbTop(trackTop, trackH, thumbH, Math.min(scroll, maxScroll), maxScroll);
        int barX = panelX + PANEL_W - SCROLLBAR_W - 3;
        g.fill(barX, trackTop, barX + SCROLLBAR_W, trackTop + trackH, 0xFF24242C);
        g.fill(barX, thumbTop, barX + SCROLLBAR_W, thumbTop + thumbH, ACCENT);
    }

    /**
     * The thumb covers the visible share of the track. For example, 8 of 40 rows on a 178 track
     * gives round(178 * 0.2) = 36. It is at least 18 and at most trackH, though a track under 18
     * still gets 18. No overflow fills the track.
     */
    private static int scrollbarThumbHeight(int trackH, int itemCount, int visibleRows) {
        if (itemCount <= 0 || itemCount <= visibleRows) return trackH;
        int proportional = (int) Math.round(trackH * (visibleRows / (double) itemCount));
        return Math.max(SCROLLBAR_MIN_THUMB_H, Math.min(trackH, proportional));
    }

    /**
     * Places the thumb along the track in proportion to scroll / maxScroll. With 142 units of
     * travel, scroll 16 of 32 puts it 71 below trackTop. Travel is floored at zero when the thumb
     * is as tall as the track.
     */
    private static int scrollbarThumbTop(int trackTop, int trackH, int thumbH, int scroll, int maxScroll) {
        if (maxScroll <= 0) return trackTop;
        int travel = Math.max(0, trackH - thumbH);
        return trackTop + (int) Math.round(travel * (scroll / (double) maxScroll));
    }

    /**
     * Panel background with a one-pixel border, shared by all five panels.
     */
    private static void drawPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, BG);
        g.outline(x, y, w, h, BORDER);
    }

    /**
     * Top-row button, always 20 units high, with its label centred horizontally.
     */
    private static void drawTopButton(Screen screen, GuiGraphicsExtractor g, int x, int y, int width, String label, boolean hover) {
        g.fill(x, y, x + width, y + 20, hover ? BG_ROW_HOVER : 0xFF292933);
        g.outline(x, y, width, 20, BORDER);
        g.centeredText(screen.getFont(), label, x + width / 2, y + 6, TEXT);
    }

    /**
     * Draws the lock toggle. The body and keyhole are always drawn; the shackle is closed over the
     * body when locked and shifted up and right when unlocked. Locked also switches the border and
     * icon to the accent colour.
     */
    private static void drawLockButton(GuiGraphicsExtractor g, int x, int y, boolean locked, boolean hover) {
        int buttonFill = hover ? BG_ROW_HOVER : 0xFF292933;
        g.fill(x, y, x + 20, y + 20, buttonFill);
        g.outline(x, y, 20, 20, locked ? ACCENT : BORDER);

        int icon = locked ? ACCENT : TEXT;
        g.outline(x + 5, y + 9, 10, 7, icon);
        g.fill(x + 9, y + 11, x + 11, y + 13, icon);
        g.fill(x + 9, y + 13, x + 10, y + 15, icon);
        if (locked) {
            g.fill(x + 7, y + 5, x + 13, y + 6, icon);
            g.fill(x + 6, y + 6, x + 8, y + 10, icon);
            g.fill(x + 12, y + 6, x + 14, y + 10, icon);
        } else {
            g.fill(x + 9, y + 4, x + 14, y + 5, icon);
            g.fill(x + 13, y + 5, x + 15, y + 10, icon);
            g.fill(x + 8, y + 5, x + 10, y + 7, icon);
        }
    }

    /**
     * Square 16-wide variant used for the minus and plus buttons.
     */
    private static void drawMiniButton(Screen screen, GuiGraphicsExtractor g, int x, int y, String label, boolean hover) {
        drawWideMiniButton(screen, g, x, y, 16, label, hover);
    }


    /**
     * The 17-unit height matches the 17-high click rectangles used for row buttons in mouseClick.
     */
    private static void drawWideMiniButton(Screen screen, GuiGraphicsExtractor g, int x, int y, int width, String label, boolean hover) {
        g.fill(x, y, x + width, y + 17, hover ? BG_ROW_HOVER : 0xFF292933);
        g.outline(x, y, width, 17, BORDER);
        g.centeredText(screen.getFont(), label, x + width / 2, y + 5, TEXT);
    }

    /**
     * An active filter keeps its highlighted fill and accent text even under the pointer, so hover
     * only shows on inactive buttons.
     */
    private static void drawFilterButton(Screen screen, GuiGraphicsExtractor g, int x, int y, int width, String label, boolean active, boolean hover) {
        int fill = active ? 0xFF31554F : hover ? BG_ROW_HOVER : 0xFF292933;
        int text = active ? ACCENT : TEXT;
        g.fill(x, y, x + width, y + 17, fill);
        g.outline(x, y, width, 17, active ? ACCENT : BORDER);
        g.centeredText(screen.getFont(), label, x + width / 2, y + 5, text);
    }

    /**
     * Always outlined and labelled in the accent colour so it reads apart from the filters beside
     * it.
     */
    private static void drawFilterModeButton(Screen screen, GuiGraphicsExtractor g, int x, int y, int width, String label, boolean hover) {
        g.fill(x, y, x + width, y + 17, hover ? BG_ROW_HOVER : 0xFF292933);
        g.outline(x, y, width, 17, ACCENT);
        g.centeredText(screen.getFont(), label, x + width / 2, y + 5, ACCENT);
    }

    /**
     * Half-open test: the right and bottom edges are excluded, so x = 10 with w = 16 covers 10
     * through 25.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * A configured percent above 0 is used as is, for example 75 gives 0.75. Otherwise the scale
     * fits the inventory plus two panels across and 344 units down, kept within 0.60..1.0. At 640
     * x 360 the width fit is 640/696 ≈ 0.92 and the height fit about 1.05, so 0.92 is used.
     */
    private float uiScale(Screen screen) {
        int configured = data.uiScalePercent();
        if (configured > 0) return configured / 100.0f;

        float widthFit = screen.width / (float) (INVENTORY_W + PANEL_W * 2 + PAD * 2);
        float heightFit = screen.height / (float) (INVENTORY_H + 178);
        return Math.max(0.60f, Math.min(1.0f, Math.min(widthFit, heightFit)));
    }

    /**
     * Floors rather than truncates, so a negative coordinate goes down too. For example, 301
     * pixels at 0.75 is 401.33, giving 401.
     */
    private static int toUi(double screenCoordinate, float scale) {
        return (int) Math.floor(screenCoordinate / scale);
    }

    /**
     * Works out the height in UI units that fits below the top row and above the bottom margin. At
     * height 360 and scale 1 that is 360 - 36 - 8 = 316, so SMALL gives 166, MEDIUM 300 and LARGE
     * 316.
     */
    private int panelHeight(Screen screen) {
        float scale = uiScale(screen);
        int virtualHeight = Math.max(1, (int) Math.floor(screen.height / scale));
        int available = Math.max(1, virtualHeight - TOP_UI_CLEARANCE - BOTTOM_MARGIN);
        return switch (data.panelSize()) {
            case SMALL -> Math.min(SMALL_PANEL_H, available);
            case MEDIUM -> Math.min(MEDIUM_PANEL_H, available);
            case LARGE -> available;
        };
    }

    /**
     * Returns the panel's left edge in screen pixels. The default puts the catalog left of the
     * inventory and the others to its right: at width 854 and scale 1, 339 - 10 - 250 = 79 for the
     * catalog and 339 + 176 + 10 = 525 for the rest. The value comes from data with that default
     * as fallback and is then clamped 4 pixels inside the screen.
     */
    private int panelScreenX(Screen screen, String panel) {
        float scale = uiScale(screen);
        int scaledPanelW = Math.max(1, Math.round(PANEL_W * scale));
        int defaultX = panel.equals("catalog")
                ? inventoryX(screen) - Math.round(PAD * scale) - scaledPanelW
                : inventoryX(screen) + INVENTORY_W + Math.round(PAD * scale);
        // data receives the default as its fallback argument, so panels with no stored position
        // start beside the inventory.
        int x = data.panelX(panel, defaultX);
        return clamp(x, 4, Math.max(4, screen.width - scaledPanelW - 4));
    }

    /**
     * Top edge in screen pixels, from data with TOP_UI_CLEARANCE as the fallback and clamped 4
     * pixels inside the screen by the scaled panel height.
     */
    private int panelScreenY(Screen screen, String panel) {
        float scale = uiScale(screen);
        int scaledPanelH = Math.max(1, Math.round(panelHeight(screen) * scale));
        int y = data.panelY(panel, TOP_UI_CLEARANCE);
        return clamp(y, 4, Math.max(4, screen.height - scaledPanelH - 4));
    }

    /**
     * Converts the stored screen-pixel position to UI units for drawing and for hit tests inside
     * the panel.
     */
    private int panelX(Screen screen, String panel) {
        return toUi(panelScreenX(screen, panel), uiScale(screen));
    }

    private int panelY(Screen screen, String panel) {
        return toUi(panelScreenY(screen, panel), uiScale(screen));
    }

    /**
     * Returns min when min exceeds max; callers pass Math.max(4, ...) as max to keep the range
     * ordered.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Screen-pixel x of the inventory background when centred; only the default panel placement
     * uses it.
     */
    private static int inventoryX(Screen screen) {
        return screen.width / 2 - INVENTORY_W / 2;
    }

    private static int inventoryY(Screen screen) {
        return screen.height / 2 - INVENTORY_H / 2;
    }

    private static String cleanCatalogName(String name) {
        return abbreviateCatalogName(asciiTitleCase(name), 21);
    }

    /**
     * Reduces a name to ASCII and title-cases it. Accented letters survive as their base letter
     * because the NFKD form splits off the mark, which is then dropped as unmapped. Characters
     * outside the allowed set become spaces, runs of whitespace collapse, and a leading "Infinite"
     * becomes "Inf.".
     */
    private static String asciiTitleCase(String value) {
        if (value == null) return "";
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKD);
        StringBuilder ascii = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c <= 0x7F) {
                ascii.append(c);
                continue;
            }
            char mapped = switch (c) {
                // Map small-capital letters and curly quotes to plain ASCII.
                case 'ᴀ' -> 'a'; case 'ʙ' -> 'b'; case 'ᴄ' -> 'c';
                case 'ᴅ' -> 'd'; case 'ᴇ' -> 'e'; case 'ꜰ' -> 'f';
                case 'ɢ' -> 'g'; case 'ʜ' -> 'h'; case 'ɪ' -> 'i';
                case 'ᴊ' -> 'j'; case 'ᴋ' -> 'k'; case 'ʟ' -> 'l';
                case 'ᴍ' -> 'm'; case 'ɴ' -> 'n'; case 'ᴏ' -> 'o';
                case 'ᴘ' -> 'p';
                case 'ǫ' -> 'q'; case 'ʀ' -> 'r'; case 'ꜱ' -> 's';
                case 'ᴛ' -> 't'; case 'ᴜ' -> 'u'; case 'ᴠ' -> 'v';
                case 'ᴡ' -> 'w'; case 'ʏ' -> 'y';
                case 'ᴢ' -> 'z'; case '’', '‘' -> '\'';
                default -> '\0';
            };
            // Characters with no mapping, such as the marks NFKD splits off, are dropped rather
            // than replaced.
            if (mapped != '\0') ascii.append(mapped);
        }
        // Whatever remains outside letters, digits, space and . , ' + & ( ) _ - becomes a space
        // before whitespace is collapsed and trimmed.
        String cleaned = ascii.toString()
                .replaceAll("[^A-Za-z0-9 .,'+&()_\\-]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        // A name with nothing left after cleaning yields an empty string rather than a lone space.
        if (cleaned.isBlank()) return "";
        StringBuilder out = new StringBuilder(cleaned.length());
        boolean newWord = true;
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            if (Character.isLetter(c)) {
                out.append(newWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
                newWord = false;
            } else {
                out.append(c);
                // Only whitespace, '-' and '(' start a new word, so "o'neil" becomes "O'neil" and
                // "x-ray" becomes "X-Ray".
                newWord = Character.isWhitespace(c) || c == '-' || c == '(';
            }
        }
        String titled = out.toString().replaceFirst("(?i)^Infinite\\b", "Inf.");
        return preserveTrailingRomanNumeral(titled);
    }

    private static String preserveTrailingRomanNumeral(String value) {
        if (value == null || value.isBlank()) return value == null ? "" : value;
        int space = value.lastIndexOf(' ');
        String prefix = space >= 0 ? value.substring(0, space + 1) : "";
        String token = space >= 0 ? value.substring(space + 1) : value;
        if (token.matches("(?i)I|II|III|IV|V|VI|VII|VIII|IX|X|XI|XII|XIII|XIV|XV|XVI|XVII|XVIII|XIX|XX")) {
            return prefix + token.toUpperCase(Locale.ROOT);
        }
        return value;
    }

    // Shortens a name to the limit, keeping any " - " suffix whole where possible
    // and cutting the longest words to three letters and a period first.
    private static String abbreviateCatalogName(String name, int limit) {
        // Names within the limit are returned as is, and null becomes an empty string.
        if (name == null || name.length() <= limit) return name == null ? "" : name;

        // Example with limit 21: "Blazing Crimson Helmet - Rare" (29) splits into base "Blazing
        // Crimson Helmet" and suffix "Rare", so the base limit is 21 - 4 - 3 = 14. The base
        // shortens to "Bla. Cri. Hel.", and the result "Bla. Cri. Hel. - Rare" is exactly 21.
        int separator = name.lastIndexOf(" - ");
        if (separator > 0 && separator < name.length() - 3) {
            String base = name.substring(0, separator).trim();
            String suffix = name.substring(separator + 3).trim();
            int baseLimit = limit - suffix.length() - 3;
            // A suffix that leaves fewer than 4 characters for the base is not kept whole; the
            // whole name is shortened instead.
            if (baseLimit >= 4) {
                String shortenedBase = abbreviateWords(base, baseLimit, true);
                String combined = shortenedBase + " - " + suffix;
                if (combined.length() <= limit) return combined;
            }
        }

        return abbreviateWords(name, limit, true);
    }

    /**
     * Repeatedly cuts the longest word to its first three letters and a period until the joined
     * text fits. Ties go to the earliest word, and the last word is left alone until nothing else
     * can shrink. If it still does not fit, the text is cut and ends in "...".
     */
    private static String abbreviateWords(String name, int limit, boolean preserveLastWord) {
        String[] words = name.split("\\s+");
        if (words.length == 0) return name;

        while (String.join(" ", words).length() > limit) {
            int best = -1;
            // Starting at 4 means only words with more than four letters or digits are ever
            // shortened.
            int bestLength = 4;
            // While preserving, the loop stops before the last word, unless there is only one
            // word.
            int last = preserveLastWord && words.length > 1 ? words.length - 1 : words.length;
            for (int i = 0; i < last; i++) {
                String bare = words[i].replaceAll("[^\\p{L}\\p{N}]", "");
                // Words already ending in '.' are skipped, so each pass either shortens a new word
                // or runs out of candidates, and the loop always ends.
                if (bare.length() > bestLength && !words[i].endsWith(".")) {
                    best = i;
                    bestLength = bare.length();
                }
            }

            // With no candidate left, the last word is unprotected once; if that still finds
            // nothing, the loop gives up.
            if (best < 0) {
                if (preserveLastWord) {
                    // No earlier word can be shortened any more; allow the last word too.
                    preserveLastWord = false;
                    continue;
                }
                break;
            }

            String bare = words[best].replaceAll("[^\\p{L}\\p{N}]", "");
            int keep = Math.min(3, bare.length());
            // Punctuation in the word is dropped, so "Hello!" becomes "Hel.".
            words[best] = bare.substring(0, keep) + ".";
        }

        String result = String.join(" ", words);
        if (result.length() <= limit) return result;
        // Very small limits get a plain cut with no ellipsis, since "..." would not fit.
        if (limit <= 3) return result.substring(0, Math.max(0, limit));
        return result.substring(0, limit - 3).trim() + "...";
    }

    private static String cleanName(String name) {
        return asciiTitleCase(name);
    }

    /**
     * Fits text to a pixel width using the screen's font. Text that fits is returned untouched;
     * otherwise it is cut to maxWidth minus the ellipsis's own width and "..." is appended, so the
     * result never exceeds maxWidth.
     */
    private static String trimToWidth(Screen screen, String text, int maxWidth) {
        if (screen.getFont().width(text) <= maxWidth) return text;
        String ellipsis = "...";
        int target = Math.max(0, maxWidth - screen.getFont().width(ellipsis));
        return screen.getFont().plainSubstrByWidth(text, target) + ellipsis;
    }
}
