/*
 * Loads a shared item database and per-realm user data from JSON files and keeps catalog, tracker,
 * upgrade and panel state in memory behind synchronized methods. When MysticServerScope reports a
 * new realm key, switchScopeIfNeeded migrates legacy files, installs the bundled database, resets
 * state and reloads, in that order. Database entries become immutable CatalogItem objects, and
 * upgrade recipes are resolved to item keys by normalized name, with synthetic rows added where
 * needed. The UI reads derived row lists that are built lazily and cached until an invalidate call
 * marks them dirty. Most state changes are written to disk at once.
 */
package com.zentanex.mysticitems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;

/**
 * Catalog, tracker and upgrade list store.
 * File layout: config/mystic-tracker/database.json (shared) + <scope>/user-data.json (per realm).
 */
public final class MysticCatalogData {
    /** User-selectable HUD scale used by the custom GUI. */
    public enum PanelSize { SMALL, MEDIUM, LARGE }

    /**
     * Filter buttons for the catalog view. label() is the short button text, while name() is what
     * save writes and loadUserData parses back with valueOf, so renaming a constant drops it from
     * saved filter lists. OWNED is never produced by computeCatalogFilters; visibleItems tests it
     * against the owned counts instead. MISC is assigned only when no other filter matched.
     */
    public enum CatalogFilter {
        HEAD("Head"), CHEST("Chest"), LEGS("Legs"), FEET("Feet"),
        WEAPONS("Weapons"), TOOLS("Tools"), HOTBAR("Hotbar"), INVENTORY("Inv."),
        WINGS("Wings"), OFF_HAND("Off-hand"), INFINITE("Infinite"), CYCLER("Cycler"),
        MISC("Misc"), OWNED("Owned");

        private final String label;
        CatalogFilter(String label) { this.label = label; }
        public String label() { return this.label; }
    }

    /**
     * Pretty-printing writer shared by every JSON file this class writes; reading goes through
     * JsonParser instead.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Matched against whole trimmed lore lines, ignoring case; group 1 is everything after the
     * colon, so "Win Chance: 2.5%" gives "2.5%". Used both to read chances in from and to drop
     * chance lines from synthetic upgrade lore.
     */
    private static final Pattern CHANCE = Pattern.compile("(?i)^Win Chance:\\s*(.+)$");
    /**
     * Same whole-line shape as CHANCE; in from, the last matching lore line sets the item's
     * rarity.
     */
    private static final Pattern RARITY = Pattern.compile("(?i)^Rarity:\\s*(.+)$");
    /**
     * Fallback source for the model float when an entry has no customModelFloat field. It captures
     * the first value in the floats list inside the raw component dump and stops at a comma or a
     * closing bracket.
     */
    private static final Pattern CUSTOM_MODEL_FLOAT = Pattern.compile("minecraft:custom_model_data=>CustomModelData\\[floats=\\[([^,\\]]+)");

    /**
     * Root of every file this class touches: database.json, ui-settings.json and the two marker
     * files sit here, with one folder per realm below it.
     */
    private final Path rootDir = FabricLoader.getInstance().getConfigDir().resolve("mystic-tracker");
    /**
     * Empty until the first switchScopeIfNeeded call. After that it holds the detected realm key
     * or "unrecognized", and a change in that key is what triggers a full reload.
     */
    private String serverScope = "";

    /**
     * Listed catalog rows keyed by database key, in file order followed by synthetic upgrade
     * targets and variants. Every derived view walks this map, so its order decides ties between
     * equal sort keys.
     */
    private final Map<String, CatalogItem> items = new LinkedHashMap<>();
    /**
     * Rows reachable through getItem but never listed: "requirement:" placeholders for unresolved
     * cost names and "upgrade-header:" aliases of upgrade targets.
     */
    private final Map<String, CatalogItem> virtualItems = new LinkedHashMap<>();
    /**
     * Ordered material list per upgrade target key. A non-empty entry is what makes an item count
     * as upgradable in the chest view and in addUpgradeRequirements.
     */
    private final Map<String, List<UpgradeCost>> upgradeCostsByTarget = new LinkedHashMap<>();
    /**
     * Crate and season references per item, used only to build chest rows; synthetic items copy or
     * merge the refs of the items they are built from.
     */
    private final Map<String, LinkedHashSet<ChestRef>> chestRefsByItemKey = new LinkedHashMap<>();
    /**
     * Items whose sources include "Shopkeeper". They stay in items so lookups and recipes resolve,
     * but visibleItems, setRows and chestRows skip them.
     */
    private final Set<String> shopkeeperSourceItemKeys = new LinkedHashSet<>();
    /**
     * Owned counts per item key. A count that reaches zero is removed rather than stored, and
     * owned(key) reads a missing key as 0.
     */
    private final Map<String, Integer> owned = new LinkedHashMap<>();
    /**
     * Tracker lists by name, each mapping an item key to a positive count; "Unsaved" is the name
     * used when no list is active.
     */
    private final Map<String, LinkedHashMap<String, Integer>> trackers = new LinkedHashMap<>();
    /**
     * Upgrade lists by name, each mapping an upgrade target key to how many are wanted. Material
     * needs are not stored; activeUpgradeItems derives them from the catalog costs.
     */
    private final Map<String, LinkedHashMap<String, Integer>> upgrades = new LinkedHashMap<>();

    // Buttons are simple inclusive filters: selecting several shows every matching row.
    // Hide mode is a separate toggleable mode that hides the selected track(s).
    private final Set<CatalogFilter> activeCatalogFilters = new LinkedHashSet<>();
    /**
     * Expanded group keys in the "season|normalizedname" form built by setRows; not saved, and
     * cleared by resetUserState.
     */
    private final Set<String> expandedSetGroups = new LinkedHashSet<>();
    /**
     * Expanded chest group keys in the same "season|normalizedname" form, built by chestRows; not
     * saved either.
     */
    private final Set<String> expandedChestGroups = new LinkedHashSet<>();
    /**
     * Inverts filter matching in visibleItems: when true, items matching any selected filter are
     * hidden instead of shown.
     */
    private boolean hideCatalogFilters = false;
    /**
     * Each cache is paired with a dirty flag. Readers rebuild only when the flag is set, and the
     * invalidate methods set it and drop the old list, so any change to a view's inputs must call
     * the matching invalidate or the old rows keep being returned.
     */
    private List<CatalogItem> visibleItemsCache = List.of();
    private boolean visibleItemsDirty = true;
    private List<SetRow> setRowsCache = List.of();
    private boolean setRowsDirty = true;
    private List<ChestRow> chestRowsCache = List.of();
    private boolean chestRowsDirty = true;
    private List<TrackedItem> trackedItemsCache = List.of();
    private boolean trackedItemsDirty = true;
    private List<TrackedItem> upgradeItemsCache = List.of();
    private boolean upgradeItemsDirty = true;
    /**
     * Names of the active tracker and upgrade lists. Blank means none is selected, and the ensure
     * methods turn blank into "Unsaved".
     */
    private String activeTracker = "";
    private String activeUpgrade = "";
    /**
     * Raw search box text; visibleItems trims and lowercases it on each rebuild.
     */
    private String searchText = "";
    /**
     * Section visibility flags as stored. The public getters also report false while collapsed is
     * set.
     */
    private boolean catalogOpen = true;
    private boolean trackerOpen = false;
    private boolean upgradesOpen = false;
    private boolean setsOpen = false;
    private boolean chestsOpen = false;
    private boolean collapsed = false;
    /**
     * Snapshot of the five open flags taken by collapseOrRestore and copied back when the panel is
     * restored. loadUserData defaults each one to the open flag it has just loaded.
     */
    private boolean rememberedCatalogOpen = true;
    private boolean rememberedTrackerOpen = false;
    private boolean rememberedUpgradesOpen = false;
    private boolean rememberedSetsOpen = false;
    private boolean rememberedChestsOpen = false;
    /**
     * Scroll offsets per section, clamped at 0 by every setter and by loadUserData; no upper bound
     * is applied here.
     */
    private int catalogScroll = 0;
    private int trackerScroll = 0;
    private int upgradeScroll = 0;
    private int setScroll = 0;
    private int chestScroll = 0;
    /**
     * Per-realm setting saved in user-data.json, unlike uiScalePercent and the panel positions,
     * which live in the global UI file.
     */
    private PanelSize panelSize = PanelSize.MEDIUM;
    private int uiScalePercent = 0; // 0=Auto, 60..100=manual Auto GUI Scale override.
    // When true, custom panel windows cannot be repositioned.
    private boolean windowPositionsLocked = false;
    /**
     * Saved window origins by panel name. A coordinate of Integer.MIN_VALUE means unset and makes
     * panelX or panelY return the caller's fallback.
     */
    private final Map<String, PanelPosition> panelPositions = new LinkedHashMap<>();

    /**
     * Forces the full realm setup even when the scope has not changed, so the first call reads
     * everything from disk.
     */
    public synchronized void load() {
        switchScopeIfNeeded(true);
    }

    /** Re-reads the catalog from disk; a changed server scope triggers a full reload instead. */
    public synchronized void reloadCatalog() {
        // switchScopeIfNeeded already reloads the catalog when it reports a switch, so loadCatalog
        // runs here only when the realm stayed the same and the file is not parsed twice.
        if (!switchScopeIfNeeded(false)) loadCatalog();
    }

    /**
     * Reloads only when the detected realm key differs from the stored one; otherwise it changes
     * nothing.
     */
    public synchronized void syncServerScope() {
        switchScopeIfNeeded(false);
    }

    public synchronized String serverDisplayName() {
        // Keys outside the four listed, including "unrecognized", fall back to "Hub".
        return switch (this.serverScope) {
            case "elysium" -> "Elysium";
            case "arcane" -> "Arcane";
            case "cosmic" -> "Cosmic";
            case "hub" -> "Hub";
            default -> "Hub";
        };
    }

    /**
     * A blank scope (before the first load) resolves to the live key. Afterwards the stored scope
     * is used, so paths keep pointing at the old realm until switchScopeIfNeeded runs.
     */
    private Path baseDir() { return rootDir.resolve(serverScope.isBlank() ? MysticServerScope.currentKey() : serverScope); }
    private Path databasePath() {
        // One shared database at the config root serves every realm.
        return rootDir.resolve("database.json");
    }

    /**
     * Holds owned counts, tracker and upgrade lists and the per-realm panel state written by save.
     */
    private Path userPath() { return baseDir().resolve("user-data.json"); }

    /** Non-player UI preferences are global, not realm-scoped. */
    private Path globalUiPath() { return rootDir.resolve("ui-settings.json"); }

    /** Disk-backed saved tracker trees for the active server realm. */
    private Path trackerSavesDir() { return baseDir().resolve("trackers"); }

    /** Disk-backed saved upgrade trees for the active server realm. */
    private Path upgradeSavesDir() { return baseDir().resolve("upgrades"); }

    /**
     * Turns a list name into a file name stem: runs of characters not allowed in file names become
     * "_", whitespace collapses, and trailing dots are removed. Example: " My/Tracker: v2.. "
     * becomes "My_Tracker_ v2". An empty result makes callers reject the name. Different names can
     * map to one stem, e.g. "a/b" and "a:b" both give "a_b", and then share one file.
     */
    private static String safeSaveFileName(String name) {
        String trimmed = name == null ? "" : name.trim();
        String safe = trimmed.replaceAll("[\\\\/:*?\"<>|]+", "_").replaceAll("\\s+", " ").trim();
        // Strip trailing dots from the file name.
        while (safe.endsWith(".")) safe = safe.substring(0, safe.length() - 1).trim();
        return safe;
    }

    /**
     * Layout of a saved list file: a format version, a type tag that readListFile and
     * savedListNames check, the display name, and only the positive counts under "items".
     */
    private static JsonObject serializeListFile(String type, String name, Map<String, Integer> values) {
        JsonObject root = new JsonObject();
        root.addProperty("formatVersion", 1);
        root.addProperty("type", type);
        root.addProperty("name", name);
        JsonObject entries = new JsonObject();
        values.forEach((k, v) -> { if (v != null && v > 0) entries.addProperty(k, v); });
        root.add("items", entries);
        return root;
    }

    /**
     * Returns null for a missing file, non-object JSON, a wrong type tag, a missing items object
     * or any read or parse error, and callers treat null as "not loaded". A non-numeric entry is
     * skipped on its own, and zero or negative counts are dropped.
     */
    private static LinkedHashMap<String, Integer> readListFile(Path file, String expectedType) {
        try {
            if (!Files.exists(file)) return null;
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return null;
            JsonObject root = parsed.getAsJsonObject();
            if (!expectedType.equals(getString(root, "type", ""))) return null;
            if (!root.has("items") || !root.get("items").isJsonObject()) return null;
            LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
            for (var entry : root.getAsJsonObject("items").entrySet()) {
                try {
                    int value = Math.max(0, entry.getValue().getAsInt());
                    if (value > 0) result.put(entry.getKey(), value);
                } catch (Exception ignored) {}
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns true only when it did a full reload. Legacy files are moved before the bundled
     * database check, so a moved copy counts as installed. User state is reset before catalog and
     * user data are read, so nothing from the old realm survives. Global UI settings load last
     * because resetUserState also clears the scale, the lock and the panel positions.
     */
    private boolean switchScopeIfNeeded(boolean forceLoad) {
        String detected = MysticServerScope.currentKey();
        // A blank key is stored as "unrecognized" so repeated calls compare equal and do not
        // reload every time.
        if (detected == null || detected.isBlank()) detected = "unrecognized";
        boolean changed = !detected.equals(this.serverScope);
        if (!changed && !forceLoad) return false;

        this.serverScope = detected;
        migrateLegacyFiles();
        ensureBundledDatabase();
        resetUserState();
        loadCatalog();
        loadUserData();
        loadGlobalUiSettings();
        return true;
    }

    /**
     * Creates the root and realm folders, then, in playable realms only, moves legacy files into
     * the shared and realm layout. All IO errors are swallowed, so a failed migration does not
     * stop the reload that follows.
     */
    private void migrateLegacyFiles() {
        try {
            Files.createDirectories(rootDir);
            Files.createDirectories(baseDir());
            if (!MysticServerScope.isPlayableRealm()) return;

            // Move a realm-scoped database up to the shared root path.
            Path parentDatabase = databasePath();
            Path scopedDatabase = baseDir().resolve("database.json");
            // Copies only when the shared file does not exist yet, so an existing shared database
            // is never overwritten by a realm copy.
            if (!Files.exists(parentDatabase) && Files.exists(scopedDatabase)) {
                Files.copy(scopedDatabase, parentDatabase);
            }
            // The realm copy is deleted even when the shared file already existed, which leaves
            // the shared file as the only database.
            Files.deleteIfExists(scopedDatabase);

            // The first playable realm that finds the root-level user-data.json gets a copy of it,
            // unless it already has its own file. The marker is then written with that realm's
            // key, so later realms skip the copy and start empty.
            Path marker = rootDir.resolve(".legacy-scope-migrated");
            Path legacyUser = rootDir.resolve("user-data.json");
            Path scopedUser = userPath();
            if (!Files.exists(marker) && Files.exists(legacyUser) && !Files.exists(scopedUser)) {
                Files.copy(legacyUser, scopedUser);
            }
            if (!Files.exists(marker) && Files.exists(legacyUser)) {
                Files.writeString(marker, this.serverScope, StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
        }
    }

    /** Installs the bundled database when the active copy is missing, has no
     *  version marker, or the marker is older than the running mod version.
     *  Otherwise the active copy is kept. */
    private void ensureBundledDatabase() {
        // Only playable realms install the database; loadCatalog also returns early in other
        // scopes.
        if (!MysticServerScope.isPlayableRealm()) return;
        Path target = databasePath();
        Path versionMarker = rootDir.resolve(".bundled-database-version");
        String bundledVersion = currentModVersion();
        try {
            Files.createDirectories(rootDir);
            String installedBundledVersion = Files.exists(versionMarker)
                    ? Files.readString(versionMarker, StandardCharsets.UTF_8).trim()
                    : "";
            // Installs when the database is missing, when there is no marker, or when the running
            // version is newer, e.g. marker "1.4.2" and mod "1.5.0". An equal or newer marker
            // keeps any local edits to database.json.
            boolean installBundledDatabase = !Files.exists(target)
                    || installedBundledVersion.isBlank()
                    || compareReleaseVersions(bundledVersion, installedBundledVersion) > 0;
            if (!installBundledDatabase) return;
            try (InputStream in = MysticCatalogData.class.getResourceAsStream("/mystictracker/default-database.json")) {
                // The marker is written only after a successful copy, so a missing bundled
                // resource leaves both files untouched and the check repeats on the next load.
                if (in != null) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    Files.writeString(versionMarker, bundledVersion, StandardCharsets.UTF_8);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Friendly version of the "mystictracker" mod container, or "0" when the container is missing
     * or the lookup throws.
     */
    private static String currentModVersion() {
        try {
            return FabricLoader.getInstance().getModContainer(MysticTrackerClient.MOD_ID)
                    .map(container -> container.getMetadata().getVersion().getFriendlyString())
                    .orElse("0");
        } catch (Exception ignored) {
            return "0";
        }
    }

    /** Compares versions by their numeric segments; any non-digit text acts as a separator
     *  and missing segments count as 0. */
    private static int compareReleaseVersions(String left, String right) {
        // Splitting on runs of non-digits keeps only the numbers: "1.2.10" gives [1,2,10] and
        // "1.2.9" gives [1,2,9], so the third segment decides and the result is positive. "1.2"
        // against "1.2.0" returns 0 because a missing segment counts as 0.
        String[] leftParts = left == null ? new String[0] : left.split("[^0-9]+");
        String[] rightParts = right == null ? new String[0] : right.split("[^0-9]+");
        int count = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < count; i++) {
            int av = i < leftParts.length && !leftParts[i].isBlank() ? parseVersionPart(leftParts[i]) : 0;
            int bv = i < rightParts.length && !rightParts[i].isBlank() ? parseVersionPart(rightParts[i]) : 0;
            if (av != bv) return Integer.compare(av, bv);
        }
        return 0;
    }

    /**
     * Segments too large for an int parse as 0 instead of throwing.
     */
    private static int parseVersionPart(String value) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; }
    }

    /**
     * Returns every per-realm field to its default before a realm's files are read, so values
     * absent from the new realm's user-data.json do not carry over. Global UI fields are reset
     * here too and then reloaded by loadGlobalUiSettings.
     */
    private void resetUserState() {
        owned.clear();
        trackers.clear();
        upgrades.clear();
        activeCatalogFilters.clear();
        expandedSetGroups.clear();
        expandedChestGroups.clear();
        hideCatalogFilters = false;
        activeTracker = "";
        activeUpgrade = "";
        searchText = "";
        catalogOpen = true;
        trackerOpen = false;
        upgradesOpen = false;
        setsOpen = false;
        chestsOpen = false;
        collapsed = false;
        rememberedCatalogOpen = true;
        rememberedTrackerOpen = false;
        rememberedUpgradesOpen = false;
        rememberedSetsOpen = false;
        rememberedChestsOpen = false;
        catalogScroll = 0;
        trackerScroll = 0;
        upgradeScroll = 0;
        setScroll = 0;
        chestScroll = 0;
        panelSize = PanelSize.MEDIUM;
        uiScalePercent = 0;
        windowPositionsLocked = false;
        panelPositions.clear();
    }

    /**
     * Rebuilds the whole catalog from database.json. All views are invalidated and every catalog
     * map cleared first, so an early return (non-playable realm, missing file, bad JSON) leaves an
     * empty catalog rather than the previous one. Items are read first, then upgrade recipes are
     * resolved against them by normalized name, and the fixed variants come last because they look
     * items up. An exception stops parsing partway and keeps what was built so far.
     */
    private void loadCatalog() {
        invalidateCatalogView();
        invalidateGroupedRows();
        invalidateManagedRows();
        items.clear();
        virtualItems.clear();
        upgradeCostsByTarget.clear();
        chestRefsByItemKey.clear();
        shopkeeperSourceItemKeys.clear();
        if (!MysticServerScope.isPlayableRealm()) return;
        if (!Files.exists(databasePath())) return;
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(databasePath(), StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return;
            JsonObject db = parsed.getAsJsonObject();
            if (!db.has("items") || !db.get("items").isJsonObject()) return;
            for (var entry : db.getAsJsonObject("items").entrySet()) {
                if (!entry.getValue().isJsonObject()) continue;
                JsonObject itemJson = entry.getValue().getAsJsonObject();
                CatalogItem item = CatalogItem.from(entry.getKey(), itemJson);
                // Entries that look like menu navigation or upgrade tokens are dropped entirely,
                // so recipe names cannot resolve to them.
                if (item == null || item.navigation || item.upgradeToken) continue;
                items.put(item.key, item);
                // Shopkeeper items stay in items so recipes and trackers can resolve them; only
                // the catalog, set and chest listings skip them.
                if (hasSource(itemJson, "Shopkeeper")) shopkeeperSourceItemKeys.add(item.key);
                chestRefsByItemKey.put(item.key, deriveChestRefs(item, itemJson));
            }

            // Index from normalizeName(displayName) to every key with that name, in catalog order.
            // resolveNamedItemKey uses it to map recipe text to keys, and synthetic targets are
            // appended as they are created so later recipes can refer to them.
            Map<String, List<String>> keysByName = new LinkedHashMap<>();
            for (CatalogItem item : items.values()) {
                keysByName.computeIfAbsent(normalizeName(item.displayName), k -> new ArrayList<>()).add(item.key);
            }

            if (db.has("upgrades") && db.get("upgrades").isJsonArray()) {
                for (JsonElement element : db.getAsJsonArray("upgrades")) {
                    if (!element.isJsonObject()) continue;
                    JsonObject upgrade = element.getAsJsonObject();
                    String targetName = upgradeTargetName(upgrade);
                    if (targetName.isBlank()) continue;
                    String fromName = getString(upgrade, "from", "").trim();
                    // The base is resolved with no prefix hint, so an ambiguous "from" name
                    // resolves to the first key with that name.
                    String baseKey = fromName.isBlank() ? null : resolveNamedItemKey(fromName, keysByName, "");
                    CatalogItem baseItem = baseKey == null ? null : items.get(baseKey);
                    // The base key is the prefix hint, so an ambiguous target name prefers a key
                    // sharing the base's prefix up to the first underscore.
                    String targetKey = resolveNamedItemKey(targetName, keysByName, baseKey == null ? "" : baseKey);
                    // A target missing from the catalog gets a synthetic row only when its base
                    // item is known; the key is "upgrade:" plus the normalized name, so "Storm
                    // Blade II" becomes "upgrade:stormbladeii". Recipes with neither a known
                    // target nor a known base are skipped at the next check.
                    if (targetKey == null && baseItem != null) {
                        targetKey = "upgrade:" + normalizeName(targetName);
                        CatalogItem derived = CatalogItem.syntheticUpgrade(targetKey, targetName, baseItem, upgrade);
                        items.put(targetKey, derived);
                        // Derived upgrade rows inherit the base item's chest refs.
                        LinkedHashSet<ChestRef> baseChestRefs = chestRefsByItemKey.get(baseKey);
                        if (baseChestRefs != null && !baseChestRefs.isEmpty()) {
                            chestRefsByItemKey.put(targetKey, new LinkedHashSet<>(baseChestRefs));
                        }
                        keysByName.computeIfAbsent(normalizeName(targetName), k -> new ArrayList<>()).add(targetKey);
                    }
                    if (targetKey == null) continue;

                    List<UpgradeCost> costs = new ArrayList<>();
                    if (upgrade.has("costs") && upgrade.get("costs").isJsonArray()) {
                        for (JsonElement costElement : upgrade.getAsJsonArray("costs")) {
                            if (!costElement.isJsonObject()) continue;
                            JsonObject cost = costElement.getAsJsonObject();
                            String costName = getString(cost, "item", "").trim();
                            // A missing count or one below 1 becomes 1.
                            int count = Math.max(1, getInt(cost, "count", 1));
                            if (costName.isBlank()) continue;
                            String costKey = resolveNamedItemKey(costName, keysByName, targetKey);
                            // An unresolved material name becomes a "requirement:" placeholder in
                            // virtualItems, shared by every recipe naming it, so upgrade rows can
                            // still show it with a paper icon.
                            if (costKey == null) {
                                costKey = "requirement:" + normalizeName(costName);
                                virtualItems.computeIfAbsent(costKey, k -> CatalogItem.syntheticRequirement(k, costName));
                            }
                            costs.add(new UpgradeCost(costKey, costName, count));
                        }
                    }
                    // Recipes with no usable costs register nothing, so their target does not
                    // count as upgradable. A later recipe for the same target replaces the earlier
                    // cost list.
                    if (!costs.isEmpty()) {
                        upgradeCostsByTarget.put(targetKey, List.copyOf(costs));
                        if (baseKey != null) {
                            LinkedHashSet<ChestRef> baseChestRefs = chestRefsByItemKey.get(baseKey);
                            if (baseChestRefs != null && !baseChestRefs.isEmpty()) {
                                // Resolved targets also collect the base's chest refs, merged into
                                // any refs they already had, so the upgrade is listed under the
                                // base's crate.
                                chestRefsByItemKey.computeIfAbsent(targetKey, k -> new LinkedHashSet<>()).addAll(baseChestRefs);
                            }
                        }
                        CatalogItem targetItem = items.get(targetKey);
                        if (targetItem != null) {
                            // The header alias gives getItem an "upgrade-header:" key for the
                            // target; loadUserData moves tracker entries with such keys into an
                            // upgrade list.
                            String headerKey = "upgrade-header:" + targetKey;
                            virtualItems.put(headerKey, CatalogItem.trackerAlias(headerKey, targetItem));
                        }
                    }
                }
            }
            addSyntheticElementalStaffVariants();
            addSyntheticWhimsicalHatVariants();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each variant is added only when the base and its matching stone both exist; a missing stone
     * just skips that variant.
     */
    private void addSyntheticElementalStaffVariants() {
        CatalogItem base = items.get("PRIMORDIAL_ELEMENTALSTAFF");
        if (base == null) return;
        addSyntheticElementalStaffVariant("synthetic:primordial:embercall", "Embercall", base, items.get("PRIMORDIAL_FIRESTONE"));
        addSyntheticElementalStaffVariant("synthetic:primordial:tidebinder", "Tidebinder", base, items.get("PRIMORDIAL_WATERSTONE"));
        addSyntheticElementalStaffVariant("synthetic:primordial:rootwarden", "Rootwarden", base, items.get("PRIMORDIAL_EARTHSTONE"));
        addSyntheticElementalStaffVariant("synthetic:primordial:zephyrwind", "Zephyrwind", base, items.get("PRIMORDIAL_AIRSTONE"));
    }

    /**
     * Builds a variant whose recipe is one base plus one stone, with the chest refs of both. An
     * existing key is kept, so a database entry with the same key is not replaced.
     */
    private void addSyntheticElementalStaffVariant(String key, String displayName, CatalogItem base, CatalogItem stone) {
        if (stone == null || items.containsKey(key)) return;
        CatalogItem derived = CatalogItem.syntheticElementalStaff(key, displayName, base, stone);
        items.put(key, derived);
        LinkedHashSet<ChestRef> refs = new LinkedHashSet<>();
        LinkedHashSet<ChestRef> baseRefs = chestRefsByItemKey.get(base.key);
        if (baseRefs != null) refs.addAll(baseRefs);
        LinkedHashSet<ChestRef> stoneRefs = chestRefsByItemKey.get(stone.key);
        if (stoneRefs != null) refs.addAll(stoneRefs);
        chestRefsByItemKey.put(key, refs);
        upgradeCostsByTarget.put(key, List.of(
                new UpgradeCost(base.key, base.displayName, 1),
                new UpgradeCost(stone.key, stone.displayName, 1)
        ));
        String headerKey = "upgrade-header:" + key;
        virtualItems.put(headerKey, CatalogItem.trackerAlias(headerKey, derived));
    }

    private void addSyntheticWhimsicalHatVariants() {
        CatalogItem base = items.get("WHIMSICAL_WHIMSICALHAT");
        if (base == null) return;
        addSyntheticWhimsicalHatVariant("synthetic:whimsical:hat_red", "Whimsical Hat (Red)", base, items.get("WHIMSICAL_CINDERBLOOMRELIC"));
        addSyntheticWhimsicalHatVariant("synthetic:whimsical:hat_green", "Whimsical Hat (Green)", base, items.get("WHIMSICAL_HARVESTERSLEDGER"));
    }

    /**
     * Same pattern as the staff variants: one base plus one reagent as costs, merged chest refs,
     * and a header alias.
     */
    private void addSyntheticWhimsicalHatVariant(String key, String displayName, CatalogItem base, CatalogItem reagent) {
        if (reagent == null || items.containsKey(key)) return;
        CatalogItem derived = CatalogItem.syntheticWhimsicalHatVariant(key, displayName, base, reagent);
        items.put(key, derived);
        LinkedHashSet<ChestRef> refs = new LinkedHashSet<>();
        LinkedHashSet<ChestRef> baseRefs = chestRefsByItemKey.get(base.key);
        if (baseRefs != null) refs.addAll(baseRefs);
        LinkedHashSet<ChestRef> reagentRefs = chestRefsByItemKey.get(reagent.key);
        if (reagentRefs != null) refs.addAll(reagentRefs);
        chestRefsByItemKey.put(key, refs);
        upgradeCostsByTarget.put(key, List.of(
                new UpgradeCost(base.key, base.displayName, 1),
                new UpgradeCost(reagent.key, reagent.displayName, 1)
        ));
        String headerKey = "upgrade-header:" + key;
        virtualItems.put(headerKey, CatalogItem.trackerAlias(headerKey, derived));
    }

    /**
     * Reads owned counts, lists, filters, panel flags and scrolls for the current realm. Missing
     * keys keep the defaults set by resetUserState, bad single values are skipped without failing
     * the whole file, and a malformed file leaves the defaults.
     */
    private void loadUserData() {
        if (!MysticServerScope.isPlayableRealm()) return;
        if (!Files.exists(userPath())) return;
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(userPath(), StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return;
            JsonObject root = parsed.getAsJsonObject();

            owned.clear();
            if (root.has("owned") && root.get("owned").isJsonObject()) {
                for (var e : root.getAsJsonObject("owned").entrySet()) {
                    // Negative counts are clamped to 0 here but still stored.
                    try { owned.put(e.getKey(), Math.max(0, e.getValue().getAsInt())); } catch (Exception ignored) {}
                }
            }

            trackers.clear();
            upgrades.clear();
            LinkedHashMap<String, Integer> migratedUpgrades = new LinkedHashMap<>();
            if (root.has("trackers") && root.get("trackers").isJsonObject()) {
                for (var t : root.getAsJsonObject("trackers").entrySet()) {
                    if (!t.getValue().isJsonObject()) continue;
                    LinkedHashMap<String, Integer> tracker = new LinkedHashMap<>();
                    for (var e : t.getValue().getAsJsonObject().entrySet()) {
                        try {
                            int value = Math.max(0, e.getValue().getAsInt());
                            if (value <= 0) continue;
                            // Material rows are derived in activeUpgradeItems, so stored material
                            // keys are dropped instead of becoming tracked items.
                            if (e.getKey().startsWith("upgrade-mat:")) continue;
                            // Header entries inside trackers are moved out and summed across all
                            // trackers; a header counted 1 in each of two trackers becomes a
                            // target count of 2.
                            if (e.getKey().startsWith("upgrade-header:")) {
                                String targetKey = e.getKey().substring("upgrade-header:".length());
                                migratedUpgrades.put(targetKey, migratedUpgrades.getOrDefault(targetKey, 0) + value);
                                continue;
                            }
                            tracker.put(e.getKey(), value);
                        } catch (Exception ignored) {}
                    }
                    trackers.put(t.getKey(), tracker);
                }
            }
            if (root.has("upgrades") && root.get("upgrades").isJsonObject()) {
                for (var u : root.getAsJsonObject("upgrades").entrySet()) {
                    if (!u.getValue().isJsonObject()) continue;
                    LinkedHashMap<String, Integer> upgradeList = new LinkedHashMap<>();
                    for (var e : u.getValue().getAsJsonObject().entrySet()) {
                        try {
                            int value = Math.max(0, e.getValue().getAsInt());
                            if (value > 0) upgradeList.put(e.getKey(), value);
                        } catch (Exception ignored) {}
                    }
                    upgrades.put(u.getKey(), upgradeList);
                }
            }
            // Moved headers become an "Unsaved" upgrade list only when the file has no upgrade
            // lists at all, so existing lists are never merged with them.
            if (!migratedUpgrades.isEmpty() && upgrades.isEmpty()) {
                upgrades.put("Unsaved", migratedUpgrades);
            }

            activeTracker = getString(root, "activeTracker", "");
            // A file without activeUpgrade selects the "Unsaved" list when one was just created
            // from tracker headers.
            activeUpgrade = getString(root, "activeUpgrade", upgrades.containsKey("Unsaved") ? "Unsaved" : "");
            searchText = getString(root, "searchText", "");

            activeCatalogFilters.clear();
            if (root.has("catalogFilters") && root.get("catalogFilters").isJsonArray()) {
                for (JsonElement e : root.getAsJsonArray("catalogFilters")) {
                    if (!e.isJsonPrimitive()) continue;
                    // Unknown filter names are skipped one by one.
                    try { activeCatalogFilters.add(CatalogFilter.valueOf(e.getAsString().toUpperCase(Locale.ROOT))); } catch (Exception ignored) {}
                }
            }
            hideCatalogFilters = getBool(root, "hideCatalogFilters", false);

            catalogOpen = getBool(root, "catalogOpen", true);
            trackerOpen = getBool(root, "trackerOpen", false);
            upgradesOpen = getBool(root, "upgradesOpen", false);
            setsOpen = getBool(root, "setsOpen", false);
            chestsOpen = getBool(root, "chestsOpen", false);
            collapsed = getBool(root, "collapsed", false);
            // Remembered flags default to the open flags just loaded, so a file without them
            // restores to its current layout.
            rememberedCatalogOpen = getBool(root, "rememberedCatalogOpen", catalogOpen);
            rememberedTrackerOpen = getBool(root, "rememberedTrackerOpen", trackerOpen);
            rememberedUpgradesOpen = getBool(root, "rememberedUpgradesOpen", upgradesOpen);
            rememberedSetsOpen = getBool(root, "rememberedSetsOpen", setsOpen);
            rememberedChestsOpen = getBool(root, "rememberedChestsOpen", chestsOpen);
            catalogScroll = Math.max(0, getInt(root, "catalogScroll", 0));
            trackerScroll = Math.max(0, getInt(root, "trackerScroll", 0));
            upgradeScroll = Math.max(0, getInt(root, "upgradeScroll", 0));
            setScroll = Math.max(0, getInt(root, "setScroll", 0));
            chestScroll = Math.max(0, getInt(root, "chestScroll", 0));
            panelSize = parsePanelSize(getString(root, "panelSize", "MEDIUM"));
            // Tracker and upgrade rows depend on the lists just replaced; the catalog and group
            // caches were already invalidated by loadCatalog earlier in the same reload.
            invalidateManagedRows();
        } catch (Exception ignored) {
            invalidateManagedRows();
        }
    }

    /**
     * Runs the realm check first, so after a realm change the state is replaced with the new
     * realm's data before anything is written, and the file written always belongs to the realm
     * the state was loaded from. Non-playable realms write nothing.
     */
    public synchronized void save() {
        switchScopeIfNeeded(false);
        if (!MysticServerScope.isPlayableRealm()) return;
        try {
            Files.createDirectories(baseDir());
            JsonObject root = new JsonObject();
            root.addProperty("formatVersion", 1);

            JsonObject own = new JsonObject();
            // Only positive counts are written, so anything else is gone after the next load.
            owned.forEach((k, v) -> { if (v != null && v > 0) own.addProperty(k, v); });
            root.add("owned", own);

            JsonObject trackerRoot = new JsonObject();
            trackers.forEach((name, values) -> {
                JsonObject t = new JsonObject();
                values.forEach((k, v) -> { if (v != null && v > 0) t.addProperty(k, v); });
                // Empty lists are still written as empty objects, so the list name survives a
                // reload.
                trackerRoot.add(name, t);
            });
            root.add("trackers", trackerRoot);

            JsonObject upgradeRoot = new JsonObject();
            upgrades.forEach((name, values) -> {
                JsonObject u = new JsonObject();
                values.forEach((k, v) -> { if (v != null && v > 0) u.addProperty(k, v); });
                upgradeRoot.add(name, u);
            });
            root.add("upgrades", upgradeRoot);

            root.addProperty("activeTracker", activeTracker);
            root.addProperty("activeUpgrade", activeUpgrade);
            root.addProperty("searchText", searchText);
            JsonArray catalogFilterArray = new JsonArray();
            activeCatalogFilters.forEach(filter -> catalogFilterArray.add(filter.name()));
            root.add("catalogFilters", catalogFilterArray);
            root.addProperty("hideCatalogFilters", hideCatalogFilters);
            root.addProperty("catalogOpen", catalogOpen);
            root.addProperty("trackerOpen", trackerOpen);
            root.addProperty("upgradesOpen", upgradesOpen);
            root.addProperty("setsOpen", setsOpen);
            root.addProperty("chestsOpen", chestsOpen);
            root.addProperty("collapsed", collapsed);
            root.addProperty("rememberedCatalogOpen", rememberedCatalogOpen);
            root.addProperty("rememberedTrackerOpen", rememberedTrackerOpen);
            root.addProperty("rememberedUpgradesOpen", rememberedUpgradesOpen);
            root.addProperty("rememberedSetsOpen", rememberedSetsOpen);
            root.addProperty("rememberedChestsOpen", rememberedChestsOpen);
            root.addProperty("catalogScroll", catalogScroll);
            root.addProperty("trackerScroll", trackerScroll);
            root.addProperty("upgradeScroll", upgradeScroll);
            root.addProperty("setScroll", setScroll);
            root.addProperty("chestScroll", chestScroll);
            root.addProperty("panelSize", panelSize.name());

            // The whole file is rewritten on every call; IO errors are swallowed.
            Files.writeString(userPath(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }


    /**
     * Settings shared by all realms: the manual scale, the position lock and window positions.
     * Scale and positions are reset first, so a missing or broken file yields Auto and no saved
     * positions.
     */
    private synchronized void loadGlobalUiSettings() {
        uiScalePercent = 0;
        panelPositions.clear();
        try {
            Path path = globalUiPath();
            if (!Files.exists(path)) return;
            JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return;
            JsonObject root = parsed.getAsJsonObject();
            // Any value other than 60, 70, 80, 90 or 100 becomes 0 (Auto).
            uiScalePercent = normalizeUiScalePercent(getInt(root, "uiScalePercent", 0));
            windowPositionsLocked = getBool(root, "windowPositionsLocked", false);
            if (root.has("panelPositions") && root.get("panelPositions").isJsonObject()) {
                for (var entry : root.getAsJsonObject("panelPositions").entrySet()) {
                    if (!entry.getValue().isJsonObject()) continue;
                    JsonObject pos = entry.getValue().getAsJsonObject();
                    // A missing coordinate is stored as Integer.MIN_VALUE, which panelX and panelY
                    // treat as unset.
                    panelPositions.put(entry.getKey(), new PanelPosition(getInt(pos, "x", Integer.MIN_VALUE), getInt(pos, "y", Integer.MIN_VALUE)));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes every global UI field at once. It runs from the scale and lock toggles and from
     * saveGlobalUi, while setPanelPosition only updates memory.
     */
    private synchronized void saveGlobalUiSettings() {
        try {
            Files.createDirectories(rootDir);
            JsonObject root = new JsonObject();
            root.addProperty("formatVersion", 1);
            root.addProperty("uiScalePercent", uiScalePercent);
            root.addProperty("windowPositionsLocked", windowPositionsLocked);
            JsonObject positions = new JsonObject();
            panelPositions.forEach((name, position) -> {
                JsonObject pos = new JsonObject();
                pos.addProperty("x", position.x());
                pos.addProperty("y", position.y());
                positions.add(name, pos);
            });
            root.add("panelPositions", positions);
            Files.writeString(globalUiPath(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }


    /**
     * Drops the cached list as well as setting the flag, so the field never holds a list from
     * before the change.
     */
    private void invalidateCatalogView() {
        this.visibleItemsDirty = true;
        this.visibleItemsCache = List.of();
    }

    private void invalidateSetRows() {
        this.setRowsDirty = true;
        this.setRowsCache = List.of();
    }

    private void invalidateChestRows() {
        this.chestRowsDirty = true;
        this.chestRowsCache = List.of();
    }

    private void invalidateGroupedRows() {
        invalidateSetRows();
        invalidateChestRows();
    }

    private void invalidateTrackedItems() {
        this.trackedItemsDirty = true;
        this.trackedItemsCache = List.of();
    }

    private void invalidateUpgradeItems() {
        this.upgradeItemsDirty = true;
        this.upgradeItemsCache = List.of();
    }

    private void invalidateManagedRows() {
        invalidateTrackedItems();
        invalidateUpgradeItems();
    }

    /**
     * Builds the catalog list: shopkeeper items are skipped, the search needle must appear in the
     * item's lowercased name-and-lore text, and selected filters combine with OR. In show mode an
     * item needs one matching filter; in hide mode any match removes it. With WEAPONS and OWNED
     * selected, an unowned sword shows, and hide mode removes it. Results sort by lowercased list
     * name and the immutable list is cached until invalidated.
     */
    public synchronized List<CatalogItem> visibleItems() {
        if (!this.visibleItemsDirty) return this.visibleItemsCache;
        String needle = searchText.trim().toLowerCase(Locale.ROOT);
        List<CatalogItem> out = new ArrayList<>();
        for (CatalogItem item : items.values()) {
            if (shopkeeperSourceItemKeys.contains(item.key)) continue;
            if (!needle.isBlank() && !item.searchableText.contains(needle)) continue;
            if (!activeCatalogFilters.isEmpty()) {
                boolean filterMatch = false;
                for (CatalogFilter selected : activeCatalogFilters) {
                    // OWNED is checked against current owned counts, which is why changeOwned
                    // invalidates this view.
                    if (selected == CatalogFilter.OWNED ? owned(item.key) > 0 : item.catalogFilters.contains(selected)) { filterMatch = true; break; }
                }
                if ((!hideCatalogFilters && !filterMatch) || (hideCatalogFilters && filterMatch)) continue;
            }
            out.add(item);
        }
        // List.sort is stable, so items with equal sort keys keep database order.
        out.sort(Comparator.comparing(sortItem -> sortItem.catalogSortKey));
        this.visibleItemsCache = List.copyOf(out);
        this.visibleItemsDirty = false;
        return this.visibleItemsCache;
    }

    private static boolean tooltipContains(CatalogItem item, String text) {
        if (item == null || text == null || text.isBlank()) return false;
        String needle = text.toLowerCase(Locale.ROOT);
        if (item.displayName != null && item.displayName.toLowerCase(Locale.ROOT).contains(needle)) return true;
        if (item.lore != null) {
            for (String line : item.lore) {
                if (line != null && line.toLowerCase(Locale.ROOT).contains(needle)) return true;
            }
        }
        return false;
    }

    /**
     * Assigns filters from name words, item id suffixes and lore phrases, and an item can get
     * several. Names are stripped of decoration and lowercased before matchesAnyWord, which treats
     * any uppercase letter as a separator. MISC is added only when nothing else matched.
     */
    private static Set<CatalogFilter> computeCatalogFilters(CatalogItem item) {
        Set<CatalogFilter> filters = new LinkedHashSet<>();
        String name = stripDecorations(item.displayName).toLowerCase(Locale.ROOT);
        String itemId = item.itemId == null ? "" : item.itemId.toLowerCase(Locale.ROOT);
        String lore = String.join(" ", item.lore).toLowerCase(Locale.ROOT);

        if (matchesAnyWord(name, "helmet", "hat", "crown", "head", "mask") || itemId.matches(".*_helmet$")) filters.add(CatalogFilter.HEAD);
        if (matchesAnyWord(name, "chestplate", "vest", "jacket", "tunic", "robe") || itemId.matches(".*_chestplate$")) filters.add(CatalogFilter.CHEST);
        if (matchesAnyWord(name, "leggings", "pants", "trousers", "greaves") || itemId.matches(".*_leggings$")) filters.add(CatalogFilter.LEGS);
        if (matchesAnyWord(name, "boots", "shoes") || itemId.matches(".*_boots$")) filters.add(CatalogFilter.FEET);

        // An axe always counts as a tool but as a weapon only when its lore contains "damage:"; a
        // "Storm Axe" with "Damage: 12" in its lore gets both WEAPONS and TOOLS.
        boolean axe = itemId.matches(".*_axe$") || matchesAnyWord(name, "axe");
        boolean weapon = itemId.matches(".*:(?:bow|crossbow|trident|mace|.*_sword)$")
                || matchesAnyWord(name, "sword", "blade", "bow", "crossbow", "trident", "mace", "dagger", "spear", "katana", "scythe", "falchion")
                || (axe && lore.contains("damage:"));
        if (weapon) filters.add(CatalogFilter.WEAPONS);
        boolean tool = itemId.matches(".*_(?:pickaxe|axe|shovel|hoe)$")
                || itemId.endsWith(":shears")
                || itemId.endsWith(":fishing_rod")
                || matchesAnyWord(name, "pickaxe", "axe", "shovel", "hoe", "shears", "wrench", "drill", "drillhead", "hammer");
        if (tool) filters.add(CatalogFilter.TOOLS);

        if (lore.contains("hotbar")) filters.add(CatalogFilter.HOTBAR);
        if (inventoryPlacementEffect(lore)) filters.add(CatalogFilter.INVENTORY);
        if (itemId.endsWith(":elytra") || matchesAnyWord(name, "wings", "elytra")) filters.add(CatalogFilter.WINGS);
        if (lore.contains("offhand") || lore.contains("off-hand") || lore.contains("off hand")) filters.add(CatalogFilter.OFF_HAND);
        // Items whose lore says "click to cycle" are kept out of INFINITE even when the lore says
        // "infinitely"; they may still get CYCLER.
        boolean clickToCycle = lore.contains("click to cycle");
        if (!clickToCycle && (lore.contains("infinitely") || matchesAnyWord(name, "infinite"))) filters.add(CatalogFilter.INFINITE);
        if (matchesAnyWord(name, "cycler")
                || lore.contains(" to cycle ")
                || lore.contains(" cycle through ")
                || lore.contains("cycle variants")
                || lore.contains("cycle between")) filters.add(CatalogFilter.CYCLER);

        if (filters.isEmpty()) filters.add(CatalogFilter.MISC);
        return filters;
    }

    /** Whole-word matching for manual tracks, so e.g. "infinite" does not match "infinity". */
    private static boolean matchesAnyWord(String value, String... words) {
        // Input is expected lowercase: every character outside a-z and 0-9 becomes a space, then
        // each word is matched between spaces. Example: "infinity blade" pads to " infinity blade
        // ", which does not contain " infinite ", so there is no match.
        String padded = " " + (value == null ? "" : value).replaceAll("[^a-z0-9]+", " ") + " ";
        for (String word : words) {
            if (padded.contains(" " + word.toLowerCase(Locale.ROOT) + " ")) return true;
        }
        return false;
    }

    /**
     * Receives the lowercased, space-joined lore from computeCatalogFilters, so every phrase is
     * matched in lowercase; any listed phrase, or "place" together with "inventory" anywhere, sets
     * INVENTORY.
     */
    private static boolean inventoryPlacementEffect(String lore) {
        if (lore == null || lore.isBlank()) return false;
        // Phrase checks for items whose effect applies while placed in the inventory.
        return (lore.contains("place") && lore.contains("inventory"))
                || lore.contains("placed in your inventory")
                || lore.contains("placed in the inventory")
                || lore.contains("when placed in inventory")
                || lore.contains("while in your inventory")
                || lore.contains("when in your inventory")
                || lore.contains("top-left slot of your inventory")
                || lore.contains("top left slot of your inventory")
                || lore.contains("top-right slot of your inventory")
                || lore.contains("top right slot of your inventory")
                || lore.contains("placed top-left of your inventory")
                || lore.contains("placed top left of your inventory")
                || lore.contains("placed top-right of your inventory")
                || lore.contains("placed top right of your inventory")
                || lore.contains("in your inventory for health")
                || (lore.contains("item must be placed") && lore.contains("inventory"));
    }

    /**
     * Listed items win over virtual ones with the same key; null when neither map has it.
     */
    public synchronized CatalogItem getItem(String key) {
        CatalogItem item = items.get(key);
        return item != null ? item : virtualItems.get(key);
    }

    /** True when the item has known upgrade costs. */
    public synchronized boolean hasUpgradeRequirements(String key) {
        List<UpgradeCost> costs = upgradeCostsByTarget.get(key);
        return costs != null && !costs.isEmpty();
    }

    /** Adds one of the upgrade target to the active upgrade list (creating it if
     *  needed) and switches the view to the upgrades panel. */
    public synchronized void addUpgradeRequirements(String key) {
        // Does nothing for items without costs. Otherwise adds one to the target's count in the
        // active list, creating "Unsaved" when none is active, opens the upgrades section alone
        // and saves.
        List<UpgradeCost> costs = upgradeCostsByTarget.get(key);
        if (costs == null || costs.isEmpty()) return;
        String name = ensureActiveUpgrade();
        LinkedHashMap<String, Integer> upgradeList = upgrades.get(name);
        upgradeList.put(key, upgradeList.getOrDefault(key, 0) + 1);
        invalidateUpgradeItems();
        this.upgradesOpen = true;
        this.trackerOpen = false;
        this.setsOpen = false;
        this.chestsOpen = false;
        this.collapsed = false;
        save();
    }

    public synchronized int owned(String key) { return owned.getOrDefault(key, 0); }

    /**
     * Counts never go below 0, and reaching 0 removes the key; e.g. 2 with delta -5 gives 0. An
     * unchanged count returns without invalidating or saving; otherwise the catalog, upgrade and
     * group views are invalidated.
     */
    public synchronized void changeOwned(String key, int delta) {
        int current = owned(key);
        int next = Math.max(0, current + delta);
        if (next == current) return;
        if (next == 0) owned.remove(key); else owned.put(key, next);
        invalidateCatalogView();
        invalidateUpgradeItems();
        invalidateGroupedRows();
        save();
    }

    /**
     * Always leaves a list under the returned name in trackers, so callers can get() it without a
     * null check.
     */
    public synchronized String ensureActiveTracker() {
        if (activeTracker.isBlank()) {
            activeTracker = "Unsaved";
            invalidateTrackedItems();
        }
        trackers.computeIfAbsent(activeTracker, k -> new LinkedHashMap<>());
        return activeTracker;
    }

    /**
     * Adds one and opens the tracker, but unlike toggleTracker it does not close the upgrades,
     * sets or chests sections.
     */
    public synchronized void addToTracker(String key) {
        String name = ensureActiveTracker();
        LinkedHashMap<String, Integer> t = trackers.get(name);
        t.put(key, t.getOrDefault(key, 0) + 1);
        invalidateTrackedItems();
        this.trackerOpen = true;
        this.collapsed = false;
        save();
    }

    /**
     * Clamped at 0, with 0 removing the key; an unchanged count returns early without saving.
     */
    public synchronized void changeTracked(String key, int delta) {
        String name = ensureActiveTracker();
        LinkedHashMap<String, Integer> t = trackers.get(name);
        int current = t.getOrDefault(key, 0);
        int next = Math.max(0, current + delta);
        if (next == current) return;
        if (next == 0) t.remove(key); else t.put(key, next);
        invalidateTrackedItems();
        save();
    }

    /**
     * Rows for the active tracker in list order, each with the item's own key as ownedKey. Keys
     * that no longer resolve through getItem are left out of the rows but stay in the saved list.
     */
    public synchronized List<TrackedItem> activeTrackedItems() {
        if (!this.trackedItemsDirty) return this.trackedItemsCache;
        if (activeTracker.isBlank() || !trackers.containsKey(activeTracker)) {
            this.trackedItemsCache = List.of();
            this.trackedItemsDirty = false;
            return this.trackedItemsCache;
        }
        List<TrackedItem> out = new ArrayList<>();
        trackers.get(activeTracker).forEach((key, quantity) -> {
            CatalogItem item = getItem(key);
            if (item != null && quantity > 0) out.add(new TrackedItem(item, quantity, false, false, 0, item.key));
        });
        this.trackedItemsCache = List.copyOf(out);
        this.trackedItemsDirty = false;
        return this.trackedItemsCache;
    }

    /**
     * Same contract as ensureActiveTracker, for upgrade lists.
     */
    public synchronized String ensureActiveUpgrade() {
        if (activeUpgrade.isBlank()) {
            activeUpgrade = "Unsaved";
            invalidateUpgradeItems();
        }
        upgrades.computeIfAbsent(activeUpgrade, k -> new LinkedHashMap<>());
        return activeUpgrade;
    }

    /**
     * Changes the wanted count of one target in the active upgrade list, clamped at 0, with 0
     * removing the target.
     */
    public synchronized void changeUpgradeTarget(String key, int delta) {
        String name = ensureActiveUpgrade();
        LinkedHashMap<String, Integer> u = upgrades.get(name);
        int current = u.getOrDefault(key, 0);
        int next = Math.max(0, current + delta);
        if (next == current) return;
        if (next == 0) u.remove(key); else u.put(key, next);
        invalidateUpgradeItems();
        save();
    }

    /** Upgrade list rows.  A target stores only its desired count; the
     *  material rows below it are derived from the catalog costs. */
    public synchronized List<TrackedItem> activeUpgradeItems() {
        // Each target yields a header row with the wanted quantity, followed by one row per cost.
        // A target wanted twice whose recipe needs 3 of an item gives a material row with required
        // 6 and quantity equal to the owned count of that item. Material rows are aliases keyed
        // "upgrade-mat:<target>:<index>", so one material under two targets gets two distinct
        // keys, while ownedKey still names the real item.
        if (!this.upgradeItemsDirty) return this.upgradeItemsCache;
        if (activeUpgrade.isBlank() || !upgrades.containsKey(activeUpgrade)) {
            this.upgradeItemsCache = List.of();
            this.upgradeItemsDirty = false;
            return this.upgradeItemsCache;
        }
        List<TrackedItem> out = new ArrayList<>();
        upgrades.get(activeUpgrade).forEach((targetKey, quantity) -> {
            if (quantity <= 0) return;
            CatalogItem headerItem = getItem(targetKey);
            if (headerItem == null) return;
            out.add(new TrackedItem(headerItem, quantity, true, false, 0, ""));
            List<UpgradeCost> costs = upgradeCostsByTarget.get(targetKey);
            if (costs == null) return;
            for (int i = 0; i < costs.size(); i++) {
                UpgradeCost cost = costs.get(i);
                CatalogItem source = getItem(cost.itemKey());
                if (source == null) continue;
                String rowKey = "upgrade-mat:" + targetKey + ":" + i;
                CatalogItem rowItem = CatalogItem.trackerAlias(rowKey, source);
                // Material rows show the owned count against the total required.
                int required = Math.max(0, cost.count() * quantity);
                int have = owned(cost.itemKey());
                out.add(new TrackedItem(rowItem, have, false, true, required, cost.itemKey()));
            }
        });
        this.upgradeItemsCache = List.copyOf(out);
        this.upgradeItemsDirty = false;
        return this.upgradeItemsCache;
    }

    /**
     * Writes a copy of the active tracker to trackers/<stem>.json under the realm folder, then
     * makes the copy the active list under the new name. Memory changes only after the write
     * succeeds, so a failed write returns false with nothing changed. The previous active list,
     * e.g. "Unsaved", stays in trackers under its old name.
     */
    public synchronized boolean saveTrackerAs(String name) {
        if (!MysticServerScope.isPlayableRealm()) return false;
        String trimmed = name == null ? "" : name.trim();
        String fileName = safeSaveFileName(trimmed);
        if (trimmed.isBlank() || fileName.isBlank()) return false;
        String current = ensureActiveTracker();
        LinkedHashMap<String, Integer> copy = new LinkedHashMap<>(trackers.get(current));
        try {
            Files.createDirectories(trackerSavesDir());
            Files.writeString(trackerSavesDir().resolve(fileName + ".json"), GSON.toJson(serializeListFile("tracker", trimmed, copy)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return false;
        }
        trackers.put(trimmed, copy);
        activeTracker = trimmed;
        invalidateTrackedItems();
        save();
        return true;
    }

    /**
     * Reads the file for this name, replaces any in-memory list with the same name, selects it and
     * shows the tracker section alone. Blank names, non-playable realms and any readListFile
     * failure, including a file of the other type, return false with no state changed.
     */
    public synchronized boolean loadTracker(String name) {
        if (!MysticServerScope.isPlayableRealm()) return false;
        String trimmed = name == null ? "" : name.trim();
        String fileName = safeSaveFileName(trimmed);
        if (trimmed.isBlank() || fileName.isBlank()) return false;
        LinkedHashMap<String, Integer> loaded = readListFile(trackerSavesDir().resolve(fileName + ".json"), "tracker");
        if (loaded == null) return false;
        trackers.put(trimmed, loaded);
        activeTracker = trimmed;
        invalidateTrackedItems();
        this.trackerScroll = 0;
        this.trackerOpen = true;
        this.upgradesOpen = false;
        this.setsOpen = false;
        this.chestsOpen = false;
        this.collapsed = false;
        save();
        return true;
    }

    /**
     * Upgrade counterpart of saveTrackerAs, writing to the upgrades folder with type "upgrade".
     */
    public synchronized boolean saveUpgradeAs(String name) {
        if (!MysticServerScope.isPlayableRealm()) return false;
        String trimmed = name == null ? "" : name.trim();
        String fileName = safeSaveFileName(trimmed);
        if (trimmed.isBlank() || fileName.isBlank()) return false;
        String current = ensureActiveUpgrade();
        LinkedHashMap<String, Integer> copy = new LinkedHashMap<>(upgrades.get(current));
        try {
            Files.createDirectories(upgradeSavesDir());
            Files.writeString(upgradeSavesDir().resolve(fileName + ".json"), GSON.toJson(serializeListFile("upgrade", trimmed, copy)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return false;
        }
        upgrades.put(trimmed, copy);
        activeUpgrade = trimmed;
        invalidateUpgradeItems();
        save();
        return true;
    }

    /**
     * Upgrade counterpart of loadTracker; it selects the loaded list and opens the upgrades
     * section.
     */
    public synchronized boolean loadUpgrade(String name) {
        if (!MysticServerScope.isPlayableRealm()) return false;
        String trimmed = name == null ? "" : name.trim();
        String fileName = safeSaveFileName(trimmed);
        if (trimmed.isBlank() || fileName.isBlank()) return false;
        LinkedHashMap<String, Integer> loaded = readListFile(upgradeSavesDir().resolve(fileName + ".json"), "upgrade");
        if (loaded == null) return false;
        upgrades.put(trimmed, loaded);
        activeUpgrade = trimmed;
        invalidateUpgradeItems();
        this.upgradeScroll = 0;
        this.upgradesOpen = true;
        this.trackerOpen = false;
        this.setsOpen = false;
        this.collapsed = false;
        save();
        return true;
    }


    /**
     * All four helpers work inside the current realm's folder through baseDir.
     */
    public synchronized List<String> savedTrackerNames() { return savedListNames(trackerSavesDir(), "tracker"); }
    public synchronized List<String> savedUpgradeNames() { return savedListNames(upgradeSavesDir(), "upgrade"); }
    public synchronized boolean deleteTrackerSave(String name) { return deleteListSave(trackerSavesDir(), name); }
    public synchronized boolean deleteUpgradeSave(String name) { return deleteListSave(upgradeSavesDir(), name); }

    /**
     * Returns the display names stored inside .json files of the given type, not the file stems; a
     * stem is used only when the "name" field is missing. Unreadable or foreign files are skipped,
     * names sort case-insensitively, and a missing folder gives an empty list.
     */
    private static List<String> savedListNames(Path dir, String expectedType) {
        List<String> names = new ArrayList<>();
        try {
            if (!Files.isDirectory(dir)) return names;
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .forEach(path -> {
                            try {
                                JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
                                if (!parsed.isJsonObject()) return;
                                JsonObject root = parsed.getAsJsonObject();
                                if (!expectedType.equals(getString(root, "type", ""))) return;
                                String fileName = path.getFileName().toString();
                                // Removes the five-character ".json" suffix, which the filter
                                // above guarantees, ignoring case.
                                String fallback = fileName.substring(0, fileName.length() - 5);
                                String name = getString(root, "name", fallback).trim();
                                if (!name.isBlank()) names.add(name);
                            } catch (Exception ignored) {}
                        });
            }
        } catch (Exception ignored) {
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Deletes by the same stem the save methods use, so it removes the file for every name mapping
     * to that stem; in-memory lists stay. Returns false for blank names, a missing file or an IO
     * error.
     */
    private static boolean deleteListSave(Path dir, String name) {
        String trimmed = name == null ? "" : name.trim();
        String fileName = safeSaveFileName(trimmed);
        if (trimmed.isBlank() || fileName.isBlank()) return false;
        try {
            return Files.deleteIfExists(dir.resolve(fileName + ".json"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Removes the active list and "Unsaved" from memory and deselects, so the next add starts a
     * fresh "Unsaved" list; saved files on disk are kept and can be loaded again.
     */
    public synchronized void clearTracker() {
        if (!activeTracker.isBlank()) trackers.remove(activeTracker);
        trackers.remove("Unsaved");
        activeTracker = "";
        invalidateTrackedItems();
        this.trackerScroll = 0;
        this.trackerOpen = true;
        this.upgradesOpen = false;
        this.setsOpen = false;
        this.collapsed = false;
        save();
    }

    public synchronized void clearUpgrades() {
        if (!activeUpgrade.isBlank()) upgrades.remove(activeUpgrade);
        upgrades.remove("Unsaved");
        activeUpgrade = "";
        invalidateUpgradeItems();
        this.upgradeScroll = 0;
        this.upgradesOpen = true;
        this.trackerOpen = false;
        this.setsOpen = false;
        this.collapsed = false;
        save();
    }

    /**
     * Label only; activeUpgrade stays blank until ensureActiveUpgrade creates a list.
     */
    public synchronized String activeUpgradeName() {
        return activeUpgrade.isBlank() ? "New upgrades" : activeUpgrade;
    }

    public synchronized String activeTrackerName() {
        return activeTracker.isBlank() ? "New tracker" : activeTracker;
    }

    public synchronized String searchText() { return searchText; }

    /**
     * Null counts as empty. An unchanged value returns before resetting the scroll or saving.
     */
    public synchronized void setSearchText(String value) {
        String next = value == null ? "" : value;
        if (next.equals(searchText)) return;
        searchText = next;
        this.catalogScroll = 0;
        invalidateCatalogView();
        save();
    }

    public synchronized boolean catalogFilterActive(CatalogFilter filter) {
        return filter != null && activeCatalogFilters.contains(filter);
    }

    /**
     * Set.add returns false when the filter is already present, which turns the call into a
     * toggle. Scroll returns to the top because the row list changes.
     */
    public synchronized void toggleCatalogFilter(CatalogFilter filter) {
        if (filter == null) return;
        if (!activeCatalogFilters.add(filter)) activeCatalogFilters.remove(filter);
        this.catalogScroll = 0;
        invalidateCatalogView();
        save();
    }

    public synchronized boolean hideCatalogFilters() { return hideCatalogFilters; }

    public synchronized void toggleCatalogFilterMode() {
        hideCatalogFilters = !hideCatalogFilters;
        this.catalogScroll = 0;
        invalidateCatalogView();
        save();
    }

    /**
     * These getters report every section closed while collapsed, whatever the stored flags hold.
     */
    public synchronized boolean catalogOpen() { return catalogOpen && !collapsed; }
    public synchronized boolean trackerOpen() { return trackerOpen && !collapsed; }
    public synchronized boolean upgradesOpen() { return upgradesOpen && !collapsed; }
    public synchronized boolean setsOpen() { return setsOpen && !collapsed; }
    public synchronized boolean chestsOpen() { return chestsOpen && !collapsed; }
    public synchronized boolean collapsed() { return collapsed; }

    /**
     * The catalog toggles on its own; the other four sections close each other when one is opened.
     */
    public synchronized void toggleCatalog() {
        this.catalogOpen = !catalogOpen;
        this.collapsed = false;
        save();
    }

    /**
     * Opening the tracker closes upgrades, sets and chests, while closing it leaves them as they
     * were. Every toggle also leaves collapsed mode without restoring the remembered flags.
     */
    public synchronized void toggleTracker() {
        this.trackerOpen = !trackerOpen;
        if (this.trackerOpen) {
            this.upgradesOpen = false;
            this.setsOpen = false;
            this.chestsOpen = false;
        }
        this.collapsed = false;
        save();
    }

    public synchronized void toggleUpgrades() {
        this.upgradesOpen = !upgradesOpen;
        if (this.upgradesOpen) {
            this.trackerOpen = false;
            this.setsOpen = false;
            this.chestsOpen = false;
        }
        this.collapsed = false;
        save();
    }

    public synchronized void toggleSets() {
        this.setsOpen = !setsOpen;
        if (this.setsOpen) {
            this.trackerOpen = false;
            this.upgradesOpen = false;
            this.chestsOpen = false;
        }
        this.collapsed = false;
        save();
    }

    public synchronized void toggleChests() {
        this.chestsOpen = !chestsOpen;
        if (this.chestsOpen) {
            this.trackerOpen = false;
            this.upgradesOpen = false;
            this.setsOpen = false;
        }
        this.collapsed = false;
        save();
    }

    /**
     * Collapsing copies the five open flags into the remembered ones and closes all sections;
     * restoring copies them back. A section toggle while collapsed clears collapsed without
     * touching the snapshot, so the next call collapses again from the new layout.
     */
    public synchronized void collapseOrRestore() {
        if (!collapsed) {
            this.rememberedCatalogOpen = catalogOpen;
            this.rememberedTrackerOpen = trackerOpen;
            this.rememberedUpgradesOpen = upgradesOpen;
            this.rememberedSetsOpen = setsOpen;
            this.rememberedChestsOpen = chestsOpen;
            this.catalogOpen = false;
            this.trackerOpen = false;
            this.upgradesOpen = false;
            this.setsOpen = false;
            this.chestsOpen = false;
            this.collapsed = true;
        } else {
            this.catalogOpen = rememberedCatalogOpen;
            this.trackerOpen = rememberedTrackerOpen;
            this.upgradesOpen = rememberedUpgradesOpen;
            this.setsOpen = rememberedSetsOpen;
            this.chestsOpen = rememberedChestsOpen;
            this.collapsed = false;
        }
        save();
    }

    public synchronized int catalogScroll() { return catalogScroll; }
    /**
     * Each scroll change rewrites the whole user file.
     */
    public synchronized void setCatalogScroll(int value) { this.catalogScroll = Math.max(0, value); save(); }
    public synchronized int trackerScroll() { return trackerScroll; }
    public synchronized void setTrackerScroll(int value) { this.trackerScroll = Math.max(0, value); save(); }
    public synchronized int upgradeScroll() { return upgradeScroll; }
    public synchronized void setUpgradeScroll(int value) { this.upgradeScroll = Math.max(0, value); save(); }
    public synchronized int setScroll() { return setScroll; }
    public synchronized void setSetScroll(int value) { this.setScroll = Math.max(0, value); save(); }
    public synchronized int chestScroll() { return chestScroll; }
    public synchronized void setChestScroll(int value) { this.chestScroll = Math.max(0, value); save(); }

    /**
     * Falls back per coordinate, so a stored x with an unset y returns the stored x and the
     * fallback y.
     */
    public synchronized int panelX(String panel, int fallback) { PanelPosition p = panelPositions.get(panel); return p != null && p.x() != Integer.MIN_VALUE ? p.x() : fallback; }
    public synchronized int panelY(String panel, int fallback) { PanelPosition p = panelPositions.get(panel); return p != null && p.y() != Integer.MIN_VALUE ? p.y() : fallback; }
    /**
     * Updates memory only; positions reach disk on the next saveGlobalUiSettings call, made by
     * saveGlobalUi or by the scale and lock toggles.
     */
    public synchronized void setPanelPosition(String panel, int x, int y) {
        if (panel == null || panel.isBlank()) return;
        panelPositions.put(panel, new PanelPosition(x, y));
    }
    public synchronized void saveGlobalUi() { saveGlobalUiSettings(); }

    public synchronized int uiScalePercent() { return uiScalePercent; }

    public synchronized boolean windowPositionsLocked() { return windowPositionsLocked; }

    public synchronized void toggleWindowPositionsLocked() {
        this.windowPositionsLocked = !this.windowPositionsLocked;
        saveGlobalUiSettings();
    }

    /**
     * 0 or below shows "Auto".
     */
    public synchronized String uiScaleLabel() {
        return uiScalePercent <= 0 ? "Auto" : (uiScalePercent + "%");
    }

    /** Cycles the mod's own UI scale: Auto, 100, 90, 80, 70, 60, then back to Auto. */
    public synchronized void cycleUiScale() {
        // A value outside this chain returns to Auto (0).
        uiScalePercent = switch (uiScalePercent) {
            case 0 -> 100;
            case 100 -> 90;
            case 90 -> 80;
            case 80 -> 70;
            case 70 -> 60;
            default -> 0;
        };
        saveGlobalUiSettings();
    }

    /**
     * Accepts only the values cycleUiScale produces; anything else becomes Auto.
     */
    private static int normalizeUiScalePercent(int value) {
        return switch (value) {
            case 60, 70, 80, 90, 100 -> value;
            default -> 0;
        };
    }

    public synchronized PanelSize panelSize() { return panelSize; }
    public synchronized String panelSizeShortLabel() {
        return switch (panelSize) {
            case SMALL -> "S";
            case MEDIUM -> "M";
            case LARGE -> "L";
        };
    }

    /**
     * Cycles S, M, L and back to S; this setting is per realm and saved with the user data.
     */
    public synchronized void cyclePanelSize() {
        panelSize = switch (panelSize) {
            case SMALL -> PanelSize.MEDIUM;
            case MEDIUM -> PanelSize.LARGE;
            case LARGE -> PanelSize.SMALL;
        };
        save();
    }

    /**
     * Any unknown name, including an empty one, falls back to MEDIUM.
     */
    private static PanelSize parsePanelSize(String value) {
        try { return PanelSize.valueOf(value.toUpperCase(Locale.ROOT)); } catch (Exception ignored) { return PanelSize.MEDIUM; }
    }

    /**
     * Each getter returns the fallback both for a missing key and for a value Gson cannot convert,
     * since the getAs call throws and the exception is caught; getString on a number returns its
     * text.
     */
    private static String getString(JsonObject o, String key, String fallback) { try { return o.has(key) ? o.get(key).getAsString() : fallback; } catch (Exception e) { return fallback; } }
    private static boolean getBool(JsonObject o, String key, boolean fallback) { try { return o.has(key) ? o.get(key).getAsBoolean() : fallback; } catch (Exception e) { return fallback; } }
    private static int getInt(JsonObject o, String key, int fallback) { try { return o.has(key) ? o.get(key).getAsInt() : fallback; } catch (Exception e) { return fallback; } }
    /**
     * Removes one decoration character wherever it occurs, then trims the ends.
     */
    private static String stripDecorations(String value) { return value == null ? "" : value.replace("\u2726", "").trim(); }

    /** Full item-list label: force Title Case and convert Minecraft's decorative small-caps
     *  font to the closest readable equivalent. */
    private static String catalogListName(String value) {
        // Same output as asciiTitleCase; set and chest groups sort their items by it.
        return asciiTitleCase(value);
    }

    /** Short catalog label: title-cased, then abbreviated to at most 21 characters,
     *  shortening words before a " - " suffix first. */
    private static String catalogDisplayName(String value) {
        // Example: "ancient stormcaller blade - epic" (32 characters) becomes "Ancient Stormcaller
        // Blade - Epic" and then "Anc. Sto. Bla. - Epic", exactly 21 characters.
        String title = asciiTitleCase(value);
        return abbreviateCatalogName(title, 21);
    }

    /**
     * A name that fits is returned unchanged, and null becomes "". Otherwise, when a " - " suffix
     * leaves at least 4 characters for the part before it, only that part is shortened and the
     * suffix kept whole; "Ancient Stormcaller Blade - Epic" leaves 21 - 4 - 3 = 14 for the base.
     * If the result still does not fit, the whole name is shortened instead.
     */
    private static String abbreviateCatalogName(String name, int limit) {
        if (name == null || name.length() <= limit) return name == null ? "" : name;
        int separator = name.lastIndexOf(" - ");
        // The separator must not start the name and must have text after it, so a name ending in "
        // - " is not split there.
        if (separator > 0 && separator < name.length() - 3) {
            String base = name.substring(0, separator).trim();
            String suffix = name.substring(separator + 3).trim();
            int baseLimit = limit - suffix.length() - 3;
            if (baseLimit >= 4) {
                String shortenedBase = abbreviateWords(base, baseLimit, true);
                String combined = shortenedBase + " - " + suffix;
                if (combined.length() <= limit) return combined;
            }
        }
        return abbreviateWords(name, limit, true);
    }

    /**
     * Repeatedly cuts the longest word of more than 4 letters and digits to its first three
     * followed by a dot, until the joined text fits. The last word is spared until nothing else
     * can be cut. At limit 21, "Celestial Dragonbone Greatsword" (31) becomes "Celestial Dra.
     * Greatsword" (25), then "Cel. Dra. Greatsword" (20). If no word can be cut further, the text
     * is truncated with "...".
     */
    private static String abbreviateWords(String name, int limit, boolean preserveLastWord) {
        String[] words = name.split("\\s+");
        if (words.length == 0) return name;
        while (String.join(" ", words).length() > limit) {
            int best = -1;
            int bestLength = 4;
            int last = preserveLastWord && words.length > 1 ? words.length - 1 : words.length;
            for (int i = 0; i < last; i++) {
                // Length counts letters and digits only, and words already ending in a dot are
                // skipped, so a cut word is never chosen again and the loop ends. The strict
                // comparison gives ties to the earliest word.
                String bare = words[i].replaceAll("[^\\p{L}\\p{N}]", "");
                if (bare.length() > bestLength && !words[i].endsWith(".")) {
                    best = i;
                    bestLength = bare.length();
                }
            }
            if (best < 0 && preserveLastWord) {
                preserveLastWord = false;
                continue;
            }
            if (best < 0) break;
            String bare = words[best].replaceAll("[^\\p{L}\\p{N}]", "");
            int keep = Math.min(3, bare.length());
            // Punctuation inside a word is lost when it is cut, so "Dragon's" becomes "Dra.".
            words[best] = bare.substring(0, keep) + ".";
        }
        String result = String.join(" ", words);
        if (result.length() <= limit) return result;
        // A limit of 3 or less leaves no room for "...", so the text is cut without it.
        if (limit <= 3) return result.substring(0, Math.max(0, limit));
        return result.substring(0, limit - 3).trim() + "...";
    }

    /** Converts Minecraft/Fabric-rendered glyph names to a conservative ASCII
     *  display string and applies first-letter capitalization by display token. */
    private static String asciiTitleCase(String value) {
        // NFKD splits accented letters into a base letter plus a combining mark, so an accented e
        // keeps its plain e and the mark is dropped by the switch below. Small-capital letters
        // used as a decorative font map to their ASCII letters, curly single quotes become an
        // apostrophe, and every other non-ASCII character is removed.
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
                case 'ᴀ' -> 'a';
                case 'ʙ' -> 'b';
                case 'ᴄ' -> 'c';
                case 'ᴅ' -> 'd';
                case 'ᴇ' -> 'e';
                case 'ꜰ' -> 'f';
                case 'ɢ' -> 'g';
                case 'ʜ' -> 'h';
                case 'ɪ' -> 'i';
                case 'ᴊ' -> 'j';
                case 'ᴋ' -> 'k';
                case 'ʟ' -> 'l';
                case 'ᴍ' -> 'm';
                case 'ɴ' -> 'n';
                case 'ᴏ' -> 'o';
                case 'ᴘ' -> 'p';
                case 'ǫ' -> 'q';
                case 'ʀ' -> 'r';
                case 'ꜱ' -> 's';
                case 'ᴛ' -> 't';
                case 'ᴜ' -> 'u';
                case 'ᴠ' -> 'v';
                case 'ᴡ' -> 'w';
                case 'ʏ' -> 'y';
                case 'ᴢ' -> 'z';
                case '‘', '’' -> '\'';
                default -> '\0';
            };
            if (mapped != '\0') ascii.append(mapped);
        }
        // Characters outside the allowed set become spaces, then runs of spaces collapse, so
        // "Blade|Red" becomes "Blade Red".
        String cleaned = ascii.toString()
                .replaceAll("[^A-Za-z0-9 .,'+&()_\\-]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (cleaned.isBlank()) return "";
        StringBuilder out = new StringBuilder(cleaned.length());
        // Only letters change case: the first letter of a word goes upper and the rest lower. A
        // new word starts after whitespace, "-" or "(" but not after an apostrophe or digit, so
        // "x-ray (red) dragon's" becomes "X-Ray (Red) Dragon's".
        boolean newWord = true;
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            if (Character.isLetter(c)) {
                out.append(newWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
                newWord = false;
            } else {
                out.append(c);
                newWord = Character.isWhitespace(c) || c == '-' || c == '(';
            }
        }
        // A leading "Infinite" is shortened, then a trailing Roman numeral is restored, so
        // "infinite bow iv" becomes "Inf. Bow IV".
        String titled = out.toString().replaceFirst("(?i)^Infinite\\b", "Inf.");
        return preserveTrailingRomanNumeral(titled);
    }

    /** Uppercases a trailing Roman numeral (I to XX) that title-casing turned into mixed case. */
    private static String preserveTrailingRomanNumeral(String value) {
        // Only the last space-separated token is checked: "Storm Blade Xii" becomes "Storm Blade
        // XII", while "Tier Iv Blade" is left as it is. A one-word name that spells a numeral,
        // such as "Xi", is uppercased too.
        if (value == null || value.isBlank()) return value == null ? "" : value;
        int space = value.lastIndexOf(' ');
        String prefix = space >= 0 ? value.substring(0, space + 1) : "";
        String token = space >= 0 ? value.substring(space + 1) : value;

        if (token.matches("(?i)I|II|III|IV|V|VI|VII|VIII|IX|X|XI|XII|XIII|XIV|XV|XVI|XVII|XVIII|XIX|XX")) return prefix + token.toUpperCase(Locale.ROOT);
        return value;
    }

    /**
     * Immutable description of one catalog row, apart from the lazily built icon. Derived fields
     * (list and short names, sort key, filters, tooltip) are computed once in the constructor, so
     * the factory methods supply only raw values. lore must be non-null because the constructor
     * reads its size.
     */
    public static final class CatalogItem {
        public final String key;
        public final String displayName;
        public final String itemId;
        public final String chanceText;
        public final Double chanceValue;
        public final String rarity;
        public final String crate;
        public final Float customModelFloat;
        public final List<String> lore;
        public final Component styledName;
        public final List<Component> styledLore;
        /**
         * Copied from the database entry; the synthetic factories merge the families of the items
         * they combine.
         */
        public final List<String> filterFamilies;
        /**
         * Set by from; loadCatalog drops items with either flag set.
         */
        public final boolean navigation;
        public final boolean upgradeToken;
        /**
         * True when the parsed win chance is exactly 0, and always true for synthetic upgrade and
         * variant rows.
         */
        public final boolean showcased;
        /**
         * Lowercased name and lore lines joined by spaces; visibleItems tests the search needle
         * against it as a plain substring.
         */
        public final String searchableText;
        public final List<String> enchantmentLabels;
        public final boolean unbreakable;
        public final String listDisplayName;
        public final String catalogDisplayName;
        public final String catalogSortKey;
        // Precomputed at construction, since every input field is final.
        private final Set<CatalogFilter> catalogFilters;
        private final List<Component> cachedTooltipComponents;
        /**
         * Filled on the first iconStack call and reused afterwards.
         */
        private ItemStack cachedIconStack; // materialized lazily on first request; mutable cache, not final

        private CatalogItem(String key, String displayName, String itemId, String chanceText, Double chanceValue, String rarity, String crate, Float customModelFloat, List<String> lore, Component styledName, List<Component> styledLore, List<String> filterFamilies, boolean navigation, boolean upgradeToken, boolean showcased, String searchableText, List<String> enchantmentLabels, boolean unbreakable) {
            this.key = key;
            this.displayName = displayName;
            this.itemId = itemId;
            this.chanceText = chanceText;
            this.chanceValue = chanceValue;
            this.rarity = rarity;
            this.crate = crate;
            this.customModelFloat = customModelFloat;
            this.lore = lore;
            // A null styled name falls back to the plain display name, so styledName is never
            // null.
            this.styledName = styledName == null ? Component.literal(displayName) : styledName;
            this.styledLore = List.copyOf(styledLore == null ? List.of() : styledLore);
            this.filterFamilies = filterFamilies;
            this.navigation = navigation;
            this.upgradeToken = upgradeToken;
            this.showcased = showcased;
            this.searchableText = searchableText;
            this.enchantmentLabels = List.copyOf(enchantmentLabels == null ? List.of() : enchantmentLabels);
            this.unbreakable = unbreakable;
            // These values are derived from displayName, itemId and lore, which are assigned
            // above. computeCatalogFilters reads this partly built object, so any field it starts
            // using must be assigned before this point.
            this.listDisplayName = MysticCatalogData.asciiTitleCase(displayName);
            this.catalogDisplayName = MysticCatalogData.catalogDisplayName(displayName);
            this.catalogSortKey = this.listDisplayName.toLowerCase(Locale.ROOT);
            this.catalogFilters = Set.copyOf(MysticCatalogData.computeCatalogFilters(this));
            List<Component> tooltipLines = new ArrayList<>();
            tooltipLines.add(this.styledName);
            for (String enchantment : this.enchantmentLabels) tooltipLines.add(Component.literal(enchantment));
            // Styled lore is used only when it has exactly one entry per plain line; otherwise the
            // plain lines are shown, so a tooltip never mixes the two.
            if (this.styledLore.size() == lore.size()) tooltipLines.addAll(this.styledLore);
            else for (String line : lore) tooltipLines.add(Component.literal(line));
            if (this.unbreakable) tooltipLines.add(Component.literal("Unbreakable"));
            // Item ids in the "minecraft:" namespace get a trailing "Minecraft" line.
            if (itemId != null && itemId.startsWith("minecraft:")) tooltipLines.add(Component.literal("Minecraft"));
            this.cachedTooltipComponents = List.copyOf(tooltipLines);
        }

        /**
         * Placeholder for a material name the catalog cannot resolve: a paper icon, no lore and no
         * crate. MISC is its only filter unless its name hits one of the word rules.
         */
        static CatalogItem syntheticRequirement(String key, String displayName) {
            List<String> lore = List.of();
            String search = tooltipSearchText(displayName, lore);
            return new CatalogItem(key, displayName, "minecraft:paper", "", null, "", "", null, lore, Component.literal(displayName), List.of(), List.of(), false, false, false, search, List.of(), false);
        }

        /**
         * Copies every field of the source under a new key and clears navigation and upgradeToken.
         * The derived fields are recomputed from the same inputs, so names, filters and tooltip
         * match the source.
         */
        static CatalogItem trackerAlias(String key, CatalogItem source) {
            return new CatalogItem(key, source.displayName, source.itemId, source.chanceText, source.chanceValue, source.rarity, source.crate, source.customModelFloat, source.lore, source.styledName, source.styledLore, source.filterFamilies, false, false, source.showcased, source.searchableText, source.enchantmentLabels, source.unbreakable);
        }

        /**
         * Keeps the base's lore, icon, model and enchantments, takes the new display name with a
         * plain styled name, merges the two family lists without duplicates and clears the win
         * chance. Styled lore is rebuilt from plain text when the base's styled lines do not pair
         * one-to-one with its plain lines.
         */
        static CatalogItem syntheticWhimsicalHatVariant(String key, String displayName, CatalogItem base, CatalogItem reagent) {
            List<String> lore = new ArrayList<>(base.lore);
            List<Component> styledLore = base.styledLore.size() == base.lore.size() ? new ArrayList<>(base.styledLore) : new ArrayList<>();
            if (styledLore.size() != lore.size()) {
                styledLore.clear();
                for (String line : lore) styledLore.add(line.isBlank() ? Component.empty() : Component.literal(line));
            }
            List<String> families = new ArrayList<>(base.filterFamilies);
            for (String family : reagent.filterFamilies) if (!families.contains(family)) families.add(family);
            String search = tooltipSearchText(displayName, lore);
            return new CatalogItem(key, displayName, base.itemId, "", null, base.rarity, base.crate, base.customModelFloat, List.copyOf(lore), Component.literal(displayName), List.copyOf(styledLore), List.copyOf(families), false, false, true, search, base.enchantmentLabels, base.unbreakable);
        }

        /**
         * Builds lore in a fixed order: a literal "Unmodifiable" line and the base's crate banner,
         * the stone's ability title, the base's damage and attack speed lines, the rest of the
         * stone's ability text, then the base's last separator, season and rarity lines. A source
         * line that is not found becomes a blank line, so the layout keeps its shape.
         */
        static CatalogItem syntheticElementalStaff(String key, String displayName, CatalogItem base, CatalogItem stone) {
            List<String> lore = new ArrayList<>();
            List<Component> styledLore = new ArrayList<>();
            addStyledLineFromSource(lore, styledLore, base, "Unmodifiable");
            addStyledLineFromSource(lore, styledLore, base, firstLoreLineContaining(base, "MYSTIC CRATE"));
            addLiteralStyledLine(lore, styledLore, "");

            List<String> stoneBody = elementalStoneBody(stone);
            // Leading blank lines of the stone body are skipped, so its first text line is placed
            // above the stats as the ability title.
            int abilityStart = 0;
            while (abilityStart < stoneBody.size() && stoneBody.get(abilityStart).isBlank()) abilityStart++;
            if (abilityStart < stoneBody.size()) {
                addStyledLineFromSource(lore, styledLore, stone, stoneBody.get(abilityStart));
                abilityStart++;
            }
            addLiteralStyledLine(lore, styledLore, "");
            addStyledLineFromSource(lore, styledLore, base, firstLoreLineStartingWith(base, "Damage:"));
            addStyledLineFromSource(lore, styledLore, base, firstLoreLineStartingWith(base, "Attack Speed:"));
            addLiteralStyledLine(lore, styledLore, "");
            for (int i = abilityStart; i < stoneBody.size(); i++) {
                String line = stoneBody.get(i);
                // A blank line is copied only when the previous line is not blank, so runs of
                // blanks collapse to one.
                if (!line.isBlank() || lore.isEmpty() || !lore.get(lore.size() - 1).isBlank()) addStyledLineFromSource(lore, styledLore, stone, line);
            }
            // Ensures one blank line separates the ability text from the footer lines.
            if (!lore.isEmpty() && !lore.get(lore.size() - 1).isBlank()) addLiteralStyledLine(lore, styledLore, "");

            addStyledLineFromSource(lore, styledLore, base, lastLoreSeparator(base));
            addStyledLineFromSource(lore, styledLore, base, firstLoreLineStartingWith(base, "Season "));
            addStyledLineFromSource(lore, styledLore, base, firstLoreLineStartingWith(base, "Rarity:"));

            List<String> families = new ArrayList<>(base.filterFamilies);
            for (String family : stone.filterFamilies) if (!families.contains(family)) families.add(family);
            // The name takes the style of the stone's first visible text run, applied to the
            // variant's own text.
            Component styledName = restyleText(stone.styledName, displayName);
            String search = tooltipSearchText(displayName, lore);
            return new CatalogItem(key, displayName, base.itemId, "", null, base.rarity, base.crate, base.customModelFloat, List.copyOf(lore), styledName, List.copyOf(styledLore), List.copyOf(families), false, false, true, search, base.enchantmentLabels, base.unbreakable);
        }

        /**
         * Returns the stone's lore after its first line containing "MYSTIC CRATE", up to the first
         * separator, season, rarity or win chance line. Blank lines at both ends are trimmed, and
         * a stone without that line yields an empty body.
         */
        private static List<String> elementalStoneBody(CatalogItem stone) {
            List<String> body = new ArrayList<>();
            boolean afterBanner = false;
            for (String line : stone.lore) {
                String trimmed = line == null ? "" : line.trim();
                if (!afterBanner) {
                    if (trimmed.contains("MYSTIC CRATE")) afterBanner = true;
                    continue;
                }
                if (trimmed.startsWith("- -") || trimmed.toLowerCase(Locale.ROOT).startsWith("season ") || trimmed.toLowerCase(Locale.ROOT).startsWith("rarity:") || trimmed.toLowerCase(Locale.ROOT).startsWith("win chance:")) break;
                body.add(line);
            }
            while (!body.isEmpty() && body.get(0).isBlank()) body.remove(0);
            while (!body.isEmpty() && body.get(body.size() - 1).isBlank()) body.remove(body.size() - 1);
            return body;
        }

        /**
         * Returns the first matching line untrimmed, or "" when none matches, which
         * addStyledLineFromSource turns into a blank line.
         */
        private static String firstLoreLineContaining(CatalogItem source, String fragment) {
            if (source == null || fragment == null) return "";
            for (String line : source.lore) if (line != null && line.contains(fragment)) return line;
            return "";
        }

        private static String firstLoreLineStartingWith(CatalogItem source, String prefix) {
            if (source == null || prefix == null) return "";
            for (String line : source.lore) if (line != null && line.trim().startsWith(prefix)) return line;
            return "";
        }

        /**
         * Keeps overwriting found, so the result is the last line whose trimmed text starts with
         * "- -".
         */
        private static String lastLoreSeparator(CatalogItem source) {
            if (source == null) return "";
            String found = "";
            for (String line : source.lore) if (line != null && line.trim().startsWith("- -")) found = line;
            return found;
        }

        private static void addLiteralStyledLine(List<String> lore, List<Component> styledLore, String line) {
            lore.add(line);
            styledLore.add(line.isBlank() ? Component.empty() : Component.literal(line));
        }

        /**
         * The style is looked up by the first equal line in the source's plain lore, so duplicate
         * lines all take that first line's style. A line not found, or a styled list too short,
         * falls back to a plain literal.
         */
        private static void addStyledLineFromSource(List<String> lore, List<Component> styledLore, CatalogItem source, String line) {
            if (line == null || line.isEmpty()) {
                addLiteralStyledLine(lore, styledLore, "");
                return;
            }
            lore.add(line);
            int index = source == null ? -1 : source.lore.indexOf(line);
            if (index >= 0 && index < source.styledLore.size()) styledLore.add(source.styledLore.get(index));
            else styledLore.add(Component.literal(line));
        }

        /**
         * Builds a row for an upgrade target missing from the catalog, from its base: the base
         * lore minus win chance lines, then an "Upgrade adds:" section and an "Upgrade requires:"
         * section, each preceded by a blank line when needed. Bullet lines reuse captured recipe
         * styles by position when present. The result has chanceValue 0.0, empty chance text and
         * the base's families plus the addition texts.
         */
        static CatalogItem syntheticUpgrade(String key, String displayName, CatalogItem base, JsonObject upgrade) {
            List<String> lore = new ArrayList<>();
            List<Component> styledLore = new ArrayList<>();
            boolean baseStylesAligned = base.styledLore.size() == base.lore.size();
            for (int i = 0; i < base.lore.size(); i++) {
                String line = base.lore.get(i);
                // When the base's styled lines pair with its plain lines, each kept line takes the
                // styled line at the same index.
                if (!CHANCE.matcher(line.trim()).matches()) {
                    lore.add(line);
                    styledLore.add(baseStylesAligned ? base.styledLore.get(i) : Component.literal(line));
                }
            }

            List<String> additions = upgradeResultAdditions(upgrade, displayName);
            List<UpgradeCost> parsedCosts = new ArrayList<>();
            if (upgrade.has("costs") && upgrade.get("costs").isJsonArray()) {
                for (JsonElement costElement : upgrade.getAsJsonArray("costs")) {
                    if (!costElement.isJsonObject()) continue;
                    JsonObject cost = costElement.getAsJsonObject();
                    String costName = getString(cost, "item", "").trim();
                    if (costName.isBlank()) continue;
                    // Keys stay empty because these costs only feed the lore text; loadCatalog
                    // resolves the real keys separately.
                    parsedCosts.add(new UpgradeCost("", costName, Math.max(1, getInt(cost, "count", 1))));
                }
            }

            RecipeStyles recipeStyles = recipeStyles(upgrade, displayName);
            if (!additions.isEmpty()) {
                if (!lore.isEmpty() && !lore.get(lore.size() - 1).isBlank()) {
                    lore.add("");
                    styledLore.add(Component.empty());
                }
                lore.add("Upgrade adds:");
                styledLore.add(restyleText(recipeStyles.targetHeading(), "Upgrade adds:"));
                for (int i = 0; i < additions.size(); i++) {
                    String addition = additions.get(i);
                    String line = "● " + addition;
                    lore.add(line);
                    Component captured = i < recipeStyles.additionLines().size() ? recipeStyles.additionLines().get(i) : null;
                    styledLore.add(captured != null ? captured : Component.literal(line));
                }
            }
            if (!parsedCosts.isEmpty()) {
                if (!lore.isEmpty() && !lore.get(lore.size() - 1).isBlank()) {
                    lore.add("");
                    styledLore.add(Component.empty());
                }
                lore.add("Upgrade requires:");
                styledLore.add(restyleText(recipeStyles.costHeading(), "Upgrade requires:"));
                for (int i = 0; i < parsedCosts.size(); i++) {
                    UpgradeCost cost = parsedCosts.get(i);
                    // A cost of 3 "Storm Shard" reads as a bullet followed by "3x Storm Shard".
                    String line = "● " + cost.count() + "x " + cost.itemName();
                    lore.add(line);
                    Component captured = i < recipeStyles.costLines().size() ? recipeStyles.costLines().get(i) : null;
                    styledLore.add(captured != null ? captured : Component.literal(line));
                }
            }

            List<String> families = new ArrayList<>(base.filterFamilies);
            families.addAll(additions);
            String search = tooltipSearchText(displayName, lore);
            // The name uses the recipe's target heading when one was found: kept as is when its
            // text equals the name after normalization, otherwise the name restyled with the
            // heading's first style.
            Component styledTargetName = recipeStyles.targetHeading() == null ? Component.literal(displayName) : stripLeadingBullet(recipeStyles.targetHeading(), displayName);
            return new CatalogItem(key, displayName, base.itemId, "", 0.0, base.rarity, base.crate, base.customModelFloat, lore, styledTargetName, styledLore, families, false, false, true, search, base.enchantmentLabels, base.unbreakable);
        }

        /**
         * Styled lines captured from a recipe's raw lore: the "Cost" heading, the target name
         * heading, and the bullet lines under each in order. Headings are null and lists empty
         * when the recipe has no styled lore.
         */
        private record RecipeStyles(Component costHeading, Component targetHeading, List<Component> costLines, List<Component> additionLines) {}

        /**
         * Walks plain and styled raw lore in step up to the shorter array, skipping positions
         * where either has the wrong JSON type. A "Cost" line opens the cost section, a line equal
         * to the target name after normalization opens the additions section, a separator closes
         * both, and bullet lines go to whichever section is open.
         */
        private static RecipeStyles recipeStyles(JsonObject upgrade, String targetName) {
            if (!upgrade.has("rawLore") || !upgrade.get("rawLore").isJsonArray() || !upgrade.has("styledRawLore") || !upgrade.get("styledRawLore").isJsonArray()) {
                return new RecipeStyles(null, null, List.of(), List.of());
            }
            JsonArray plain = upgrade.getAsJsonArray("rawLore");
            JsonArray styled = upgrade.getAsJsonArray("styledRawLore");
            int count = Math.min(plain.size(), styled.size());
            Component costHeading = null;
            Component targetHeading = null;
            List<Component> costLines = new ArrayList<>();
            List<Component> additionLines = new ArrayList<>();
            boolean inCosts = false;
            boolean inAdditions = false;
            for (int i = 0; i < count; i++) {
                if (!plain.get(i).isJsonPrimitive() || !styled.get(i).isJsonArray()) continue;
                String line = plain.get(i).getAsString().trim();
                Component styledLine = styledComponent(styled.get(i).getAsJsonArray(), line);
                if (line.equalsIgnoreCase("Cost")) {
                    costHeading = styledLine;
                    inCosts = true;
                    inAdditions = false;
                    continue;
                }
                if (normalizeName(line).equals(normalizeName(targetName))) {
                    targetHeading = styledLine;
                    inCosts = false;
                    inAdditions = true;
                    continue;
                }
                if (line.startsWith("- -")) {
                    inCosts = false;
                    inAdditions = false;
                    continue;
                }
                if (line.startsWith("●")) {
                    if (inCosts) costLines.add(styledLine);
                    else if (inAdditions) additionLines.add(styledLine);
                }
            }
            return new RecipeStyles(costHeading, targetHeading, List.copyOf(costLines), List.copyOf(additionLines));
        }

        /**
         * Applies the first style that carries non-blank text in the source to the new text; a
         * source without such a part gives unstyled text.
         */
        private static Component restyleText(Component source, String text) {
            if (source == null) return Component.literal(text);
            Style[] found = {Style.EMPTY};
            boolean[] set = {false};
            source.visit((style, part) -> {
                if (!set[0] && part != null && !part.isBlank()) {
                    found[0] = style;
                    set[0] = true;
                }
                // Returning empty lets visit walk every part, while the set flag keeps later parts
                // from replacing the first style.
                return Optional.empty();
            }, Style.EMPTY);
            return Component.literal(text).withStyle(found[0]);
        }

        private static Component stripLeadingBullet(Component source, String fallbackText) {
            if (source == null) return Component.literal(fallbackText);
            String sourceText = source.getString().trim();
            if (normalizeName(sourceText).equals(normalizeName(fallbackText))) return source;
            return restyleText(source, fallbackText);
        }

        /**
         * Collects what the upgrade grants from three places in order: "additions",
         * "conditionalAdditions", then bullet lines after the target name in rawLore. A leading
         * "+" is removed and the set drops duplicates, so an addition "+5 Damage" and a raw bullet
         * "+ 5 Damage" both become "5 Damage" once.
         */
        private static List<String> upgradeResultAdditions(JsonObject upgrade, String targetName) {
            LinkedHashSet<String> additions = new LinkedHashSet<>();
            if (upgrade.has("additions") && upgrade.get("additions").isJsonArray()) {
                for (JsonElement e : upgrade.getAsJsonArray("additions")) {
                    if (!e.isJsonObject()) continue;
                    String text = getString(e.getAsJsonObject(), "text", "").trim();
                    if (!text.isBlank()) additions.add(text.replaceFirst("^\\+\\s*", ""));
                }
            }
            if (upgrade.has("conditionalAdditions") && upgrade.get("conditionalAdditions").isJsonArray()) {
                for (JsonElement e : upgrade.getAsJsonArray("conditionalAdditions")) {
                    if (!e.isJsonObject()) continue;
                    String text = getString(e.getAsJsonObject(), "text", "").trim();
                    if (!text.isBlank()) additions.add(text.replaceFirst("^\\+\\s*", ""));
                }
            }
            if (upgrade.has("rawLore") && upgrade.get("rawLore").isJsonArray()) {
                List<String> raw = new ArrayList<>();
                for (JsonElement e : upgrade.getAsJsonArray("rawLore")) if (e.isJsonPrimitive()) raw.add(e.getAsString());
                int targetIndex = -1;
                for (int i = 0; i < raw.size(); i++) {
                    if (normalizeName(raw.get(i)).equals(normalizeName(targetName))) { targetIndex = i; break; }
                }
                if (targetIndex >= 0) {
                    for (int i = targetIndex + 1; i < raw.size(); i++) {
                        String line = raw.get(i).trim();
                        if (line.startsWith("●")) {
                            String text = line.substring(1).trim().replaceFirst("^\\+\\s*", "");
                            if (!text.isBlank()) additions.add(text);
                            continue;
                        }
                        // The scan after the target line stops at a separator, or at a blank line
                        // once any addition is known, including those from the JSON fields; blank
                        // lines before that are skipped.
                        if (line.isBlank() ? !additions.isEmpty() : line.startsWith("- -")) break;
                    }
                }
            }
            return new ArrayList<>(additions);
        }

        /**
         * Parses one database entry. The display name falls back to the key and the item id to a
         * barrier. Chance and rarity come from lore lines matching CHANCE and RARITY, the last
         * match winning: "Win Chance: 2.5%" gives text "2.5%" and value 2.5, and a value of
         * exactly 0 marks the item showcased. A non-numeric chance keeps its text with a null
         * value.
         */
        static CatalogItem from(String key, JsonObject o) {
            String displayName = getString(o, "displayName", key);
            String itemId = getString(o, "itemId", "minecraft:barrier");
            String rawComponents = getString(o, "rawComponents", "");
            Float customModelFloat = null;
            // An explicit customModelFloat wins; the raw component text is searched only when it
            // is absent or unreadable.
            if (o.has("customModelFloat")) {
                try { customModelFloat = o.get("customModelFloat").getAsFloat(); } catch (Exception ignored) {}
            }
            if (customModelFloat == null) {
                Matcher modelMatcher = CUSTOM_MODEL_FLOAT.matcher(rawComponents);
                if (modelMatcher.find()) {
                    try { customModelFloat = Float.parseFloat(modelMatcher.group(1).trim()); } catch (Exception ignored) {}
                }
            }
            List<String> lore = new ArrayList<>();
            if (o.has("lore") && o.get("lore").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("lore")) if (e.isJsonPrimitive()) lore.add(e.getAsString());
            }
            Component styledName = o.has("styledName") && o.get("styledName").isJsonArray()
                    ? styledComponent(o.getAsJsonArray("styledName"), displayName)
                    : Component.literal(displayName);
            List<Component> styledLore = new ArrayList<>();
            if (o.has("styledLore") && o.get("styledLore").isJsonArray()) {
                // Non-array entries are skipped, which can leave the styled list shorter than
                // lore; the constructor then falls back to plain lines.
                for (JsonElement line : o.getAsJsonArray("styledLore")) if (line.isJsonArray()) styledLore.add(styledComponent(line.getAsJsonArray(), ""));
            }
            String chanceText = "";
            Double chanceValue = null;
            String rarity = "";
            for (String line : lore) {
                Matcher cm = CHANCE.matcher(line.trim());
                if (cm.matches()) {
                    chanceText = cm.group(1).trim();
                    try { chanceValue = Double.parseDouble(chanceText.replace("%", "").trim()); } catch (Exception ignored) {}
                }
                Matcher rm = RARITY.matcher(line.trim());
                if (rm.matches()) rarity = rm.group(1).trim();
            }
            List<String> families = new ArrayList<>();
            if (o.has("filterFamilies") && o.get("filterFamilies").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("filterFamilies")) if (e.isJsonPrimitive()) families.add(e.getAsString());
            }
            Set<String> sources = new LinkedHashSet<>();
            if (o.has("sources") && o.get("sources").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("sources")) if (e.isJsonPrimitive()) sources.add(e.getAsString());
            }
            String crate = inferCrate(key, sources);
            String lowerName = displayName.toLowerCase(Locale.ROOT);
            // Exact "close" or names containing page-turn words mark menu buttons. A key ending in
            // "_UPGRADE" and digits, such as "STORM_UPGRADE2" in any case, marks an upgrade token.
            boolean navigation = lowerName.equals("close") || lowerName.contains("next page") || lowerName.contains("previous page");
            boolean upgradeToken = lowerName.contains("aether upgrade") || key.matches("(?i).*_UPGRADE\\d+$");
            boolean showcased = chanceValue != null && chanceValue == 0.0;
            String search = tooltipSearchText(displayName, lore);
            List<String> enchantmentLabels = new ArrayList<>();
            if (o.has("enchantments") && o.get("enchantments").isJsonArray()) {
                for (JsonElement enchantElement : o.getAsJsonArray("enchantments")) {
                    if (!enchantElement.isJsonObject()) continue;
                    JsonObject enchant = enchantElement.getAsJsonObject();
                    String enchantName = getString(enchant, "name", "").trim();
                    int enchantLevel = Math.max(1, getInt(enchant, "level", 1));
                    if (!enchantName.isBlank()) enchantmentLabels.add(enchantmentLabel(enchantName, enchantLevel));
                }
            }
            boolean unbreakable = getBool(o, "unbreakable", false);
            // These two keys get fixed enchantment labels and unbreakable only when the entry
            // lists no enchantments itself.
            if (enchantmentLabels.isEmpty() && (key.equals("MYSTIC_ARCANEPICKAXE") || key.equals("MYSTIC_COSMICPICKAXE"))) {
                enchantmentLabels = List.of("Silk Touch", "Efficiency X");
                unbreakable = true;
            }
            return new CatalogItem(key, displayName, itemId, chanceText, chanceValue, rarity, crate, customModelFloat, lore, styledName, styledLore, families, navigation, upgradeToken, showcased, search, enchantmentLabels, unbreakable);
        }

        /**
         * Each object run with non-empty text becomes a literal part with its integer color and
         * the flagged formats; other runs are skipped. When no part is added, the fallback text is
         * returned unstyled, so an empty array still yields a line.
         */
        private static Component styledComponent(JsonArray runs, String fallbackText) {
            MutableComponent line = Component.empty();
            boolean added = false;
            for (JsonElement element : runs) {
                if (!element.isJsonObject()) continue;
                JsonObject run = element.getAsJsonObject();
                String text = getString(run, "text", "");
                if (text.isEmpty()) continue;
                Style style = Style.EMPTY;
                if (run.has("color")) {
                    try { style = style.withColor(run.get("color").getAsInt()); } catch (Exception ignored) {}
                }
                if (getBool(run, "bold", false)) style = style.withBold(true);
                if (getBool(run, "italic", false)) style = style.withItalic(true);
                if (getBool(run, "underlined", false)) style = style.withUnderlined(true);
                if (getBool(run, "strikethrough", false)) style = style.withStrikethrough(true);
                if (getBool(run, "obfuscated", false)) style = style.withObfuscated(true);
                line.append(Component.literal(text).withStyle(style));
                added = true;
            }
            return added ? line : Component.literal(fallbackText == null ? "" : fallbackText);
        }

        /**
         * Level 1 or below shows only the name; level 5 gives "Sharpness V".
         */
        private static String enchantmentLabel(String name, int level) {
            if (level <= 1) return name;
            return name + " " + romanNumeral(level);
        }

        /**
         * Greedy subtraction over the standard values: 14 takes X, then IV, giving "XIV". Values
         * outside 1 to 3999 return plain digits.
         */
        private static String romanNumeral(int value) {
            if (value <= 0 || value > 3999) return Integer.toString(value);
            int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
            String[] numerals = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
            StringBuilder out = new StringBuilder();
            int remaining = value;
            for (int i = 0; i < values.length; i++) {
                while (remaining >= values[i]) {
                    out.append(numerals[i]);
                    remaining -= values[i];
                }
            }
            return out.toString();
        }

        /**
         * Built once per item; a null lore list and null lines are skipped.
         */
        private static String tooltipSearchText(String displayName, List<String> lore) {
            StringBuilder search = new StringBuilder();
            if (displayName != null) search.append(displayName).append(' ');
            if (lore != null) {
                for (String line : lore) {
                    if (line != null) search.append(line).append(' ');
                }
            }
            return search.toString().toLowerCase(Locale.ROOT);
        }

        /** Lazily materializes and caches the icon ItemStack; a barrier is used when the
         *  item id cannot be resolved. */
        public ItemStack iconStack() {
            // A null or air registry result or any exception gives a barrier stack; either outcome
            // is cached, so the id is resolved once per item.
            if (this.cachedIconStack != null) return this.cachedIconStack;
            try {
                Identifier id = Identifier.parse(itemId);
                Item item = BuiltInRegistries.ITEM.getValue(id);
                if (item == null || item == Items.AIR) item = Items.BARRIER;
                ItemStack stack = new ItemStack(item);
                applyCapturedCustomModelData(stack, customModelFloat);
                this.cachedIconStack = stack;
            } catch (Exception ignored) {
                this.cachedIconStack = new ItemStack(Items.BARRIER);
            }
            return this.cachedIconStack;
        }

        /**
         * Finds by reflection the CustomModelData constructor taking four lists and passes the
         * float as the only entry of the first. Without such a constructor, or if creation throws,
         * the stack keeps no custom model data.
         */
        private static void applyCapturedCustomModelData(ItemStack stack, Float value) {
            if (value == null) return;
            try {
                Class<?> type = Class.forName("net.minecraft.world.item.component.CustomModelData");
                Object modelData = null;
                for (var ctor : type.getDeclaredConstructors()) {
                    Class<?>[] p = ctor.getParameterTypes();
                    if (p.length == 4
                            && List.class.isAssignableFrom(p[0])
                            && List.class.isAssignableFrom(p[1])
                            && List.class.isAssignableFrom(p[2])
                            && List.class.isAssignableFrom(p[3])) {
                        ctor.setAccessible(true);
                        modelData = ctor.newInstance(List.of(value), List.of(), List.of(), List.of());
                        break;
                    }
                }
                if (modelData != null) stack.set(DataComponents.CUSTOM_MODEL_DATA, (CustomModelData) modelData);
            } catch (Exception ignored) {
            }
        }

        /**
         * Built in the constructor; every call returns the same list.
         */
        public List<Component> tooltipComponents() { return this.cachedTooltipComponents; }

        /**
         * The first source that is not blank, not "Shopkeeper" and not a crate preview wins.
         * Otherwise the key prefix before the first underscore is used when it is alphanumeric,
         * e.g. "ASTRAL_LUMINEXHELMET" gives "ASTRAL"; else "".
         */
        private static String inferCrate(String key, Set<String> sources) {
            for (String source : sources) {
                String s = source.trim();
                if (!s.isBlank() && !s.equalsIgnoreCase("Shopkeeper") && !s.toLowerCase(Locale.ROOT).contains("crate preview")) return s;
            }
            int underscore = key.indexOf('_');
            if (underscore > 0) {
                String prefix = key.substring(0, underscore);
                if (prefix.matches("[A-Za-z0-9]+")) return prefix.replace('-', ' ');
            }
            return "";
        }
    }

    /**
     * One chest listing for an item: the crate name as found in lore or sources, and the lore
     * season, -1 when the lore has none. Records compare by value, so the sets holding them drop
     * duplicates.
     */
    private record ChestRef(String name, int season) {}

    /**
     * Exact match after trimming, ignoring case.
     */
    private static boolean hasSource(JsonObject itemJson, String sourceName) {
        if (itemJson == null || sourceName == null || sourceName.isBlank() || !itemJson.has("sources") || !itemJson.get("sources").isJsonArray()) return false;
        for (JsonElement element : itemJson.getAsJsonArray("sources")) {
            if (element.isJsonPrimitive() && sourceName.equalsIgnoreCase(element.getAsString().trim())) return true;
        }
        return false;
    }

    /**
     * Picks where an item is listed, first rule wins: a "Season N: Name" lore line; several real
     * sources, each listed; a specific banner crate name; the one real source; the generic banner;
     * the inferred crate. Real sources exclude "Shopkeeper" and crate previews, and all refs share
     * the lore season. Lore with banner "Storm Crate" and one source "Event" yields only "Storm
     * Crate".
     */
    private static LinkedHashSet<ChestRef> deriveChestRefs(CatalogItem item, JsonObject itemJson) {
        LinkedHashSet<ChestRef> refs = new LinkedHashSet<>();
        int season = seasonNumber(item.lore);
        String seasonName = seasonCrateName(item.lore);
        if (!seasonName.isBlank()) {
            refs.add(new ChestRef(seasonName, season));
            return refs;
        }
        LinkedHashSet<String> realSources = new LinkedHashSet<>();
        if (itemJson.has("sources") && itemJson.get("sources").isJsonArray()) {
            for (JsonElement e : itemJson.getAsJsonArray("sources")) {
                if (!e.isJsonPrimitive()) continue;
                String source = e.getAsString().trim();
                if (source.isBlank() || source.equalsIgnoreCase("Shopkeeper")) continue;
                if (source.toLowerCase(Locale.ROOT).contains("crate preview")) continue;
                realSources.add(source);
            }
        }
        String banner = bannerCrateName(item.lore);
        if (realSources.size() > 1) {
            for (String source : realSources) refs.add(new ChestRef(source, season));
        } else if (!banner.isBlank() && !banner.equalsIgnoreCase("MYSTIC CRATE")) {
            // A specific crate named in the lore banner wins over a single listed source.
            refs.add(new ChestRef(banner, season));
        } else if (!realSources.isEmpty()) {
            refs.add(new ChestRef(realSources.iterator().next(), season));
        } else if (!banner.isBlank()) {
            refs.add(new ChestRef(banner, season));
        } else if (item.crate != null && !item.crate.isBlank()) {
            refs.add(new ChestRef(item.crate.trim(), season));
        }
        return refs;
    }

    /**
     * "Season 7: Frost Crate" gives "Frost Crate" with decoration removed, or "" when no line
     * matches; the pattern is compiled on each call.
     */
    private static String seasonCrateName(List<String> lore) {
        if (lore == null) return "";
        Pattern seasonNamePattern = Pattern.compile("(?i)^Season\\s+\\d+\\s*:\\s*(.+?)\\s*$");
        for (String raw : lore) {
            String line = raw == null ? "" : raw.trim();
            Matcher matcher = seasonNamePattern.matcher(line);
            if (matcher.matches()) return stripDecorations(matcher.group(1).trim());
        }
        return "";
    }

    /**
     * Returns the text between the right- and left-pointing triangle markers on the first line
     * that has both, decoration removed, or "".
     */
    private static String bannerCrateName(List<String> lore) {
        if (lore == null) return "";
        Pattern bannerPattern = Pattern.compile(".*▶\\s*(.+?)\\s*◀.*");
        for (String raw : lore) {
            String line = raw == null ? "" : raw.trim();
            Matcher matcher = bannerPattern.matcher(line);
            if (matcher.matches()) return stripDecorations(matcher.group(1).trim());
        }
        return "";
    }

    /**
     * Skips bullet and bonus lines and returns the first line ending in " Set" whose next
     * non-blank line starts with ">". "Luminex Set" followed by "> 2 pieces: +1 Armor" returns
     * "Luminex Set"; the same line followed by ordinary text is passed over and the search
     * continues.
     */
    private static String explicitSetName(List<String> lore) {
        if (lore == null) return "";
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i) == null ? "" : lore.get(i).trim();
            if (line.isBlank() || line.startsWith("●") || line.startsWith(">")) continue;
            if (!line.matches("(?i)^.+\\s+Set$")) continue;

            // Trust a "... Set" line only when the next non-blank line is a
            // bonus line starting with ">".
            int j = i + 1;
            while (j < lore.size()) {
                String next = lore.get(j) == null ? "" : lore.get(j).trim();
                if (next.isBlank()) { j++; continue; }
                if (next.startsWith(">")) return line;
                break;
            }
        }
        return "";
    }

    /**
     * Number from the first "Season N:" line, e.g. 7 for "Season 7: ...", or -1 when there is none
     * or the number does not fit an int.
     */
    private static int seasonNumber(List<String> lore) {
        if (lore == null) return -1;
        Pattern seasonPattern = Pattern.compile("(?i)^Season\\s+(\\d+)\\s*:");
        for (String raw : lore) {
            String line = raw == null ? "" : raw.trim();
            Matcher matcher = seasonPattern.matcher(line);
            if (matcher.find()) {
                try { return Integer.parseInt(matcher.group(1)); } catch (Exception ignored) { return -1; }
            }
        }
        return -1;
    }

    /**
     * Header rows carry a null item and their group's expanded state; item rows repeat the group
     * key so a click can toggle the group. setName is empty in every row built here.
     */
    public record SetRow(String groupKey, String crateName, String setName, int season, boolean header, boolean expanded, CatalogItem item) {}

    /**
     * Fixed set names for these armor keys, used when their lore has no set line that
     * explicitSetName accepts.
     */
    private static String inferredArmorSetName(CatalogItem item) {
        if (item == null || item.key == null) return "";
        return switch (item.key) {
            case "ASTRAL_LUMINEXHELMET", "ASTRAL_LUMINEXCHESTPLATE",
                 "ASTRAL_LUMINEXLEGGINGS", "ASTRAL_LUMINEXBOOTS" -> "Luminex Set";
            case "PRIMORDIAL_PHOENIXHELMET", "PRIMORDIAL_PHOENIXCHESTPLATE",
                 "PRIMORDIAL_PHOENIXLEGGINGS", "PRIMORDIAL_PHOENIXBOOTS" -> "Phoenix Set";
            default -> "";
        };
    }

    /** Set items grouped by lore season + source crate, newest season first. */
    public synchronized List<SetRow> setRows() {
        // Groups set pieces by lore season and crate name, then emits one header per group and,
        // when its key is in expandedSetGroups, the group's items sorted by title-cased name.
        // Groups sort newest season first with unseasoned (-1) last, then by normalized crate
        // name, so "8|astral", "7|primordial" and "-1|mythril" appear in that order. The crate
        // comes from setCrateName with the word "crate" removed, or "Unknown" when blank.
        if (!this.setRowsDirty) return this.setRowsCache;

        // One set group: its crate header, season and items.
        class SetGroup {
            final String crateName;
            final int season;
            final List<CatalogItem> items;
            SetGroup(String crateName, int season, List<CatalogItem> items) {
                this.crateName = crateName;
                this.season = season;
                this.items = items;
            }
        }

        Map<String, SetGroup> groups = new LinkedHashMap<>();
        for (CatalogItem item : items.values()) {
            if (shopkeeperSourceItemKeys.contains(item.key)) continue;
            String setName = asciiTitleCase(explicitSetName(item.lore));
            if (setName.isBlank()) setName = inferredArmorSetName(item);
            if (setName.isBlank()) continue;
            int season = seasonNumber(item.lore);
            String crateName = crateHeaderName(setCrateName(item));
            if (crateName.isBlank()) crateName = "Unknown";

            // Unseasoned Mythril Set pieces under Mystic get their own Mythril bucket.
            if (season < 0 && setName.equalsIgnoreCase("Mythril Set") && crateName.equalsIgnoreCase("Mystic")) {
                crateName = "Mythril";
            }
            // Key is season plus normalized crate name, e.g. "7|frost"; toggleSetGroup receives
            // the same string.
            String groupKey = season + "|" + normalizeName(crateName);
            SetGroup existing = groups.get(groupKey);
            if (existing == null) {
                List<CatalogItem> groupedItems = new ArrayList<>();
                groupedItems.add(item);
                groups.put(groupKey, new SetGroup(crateName, season, groupedItems));
            } else {
                existing.items.add(item);
            }
        }

        Comparator<CatalogItem> itemOrder = Comparator.comparing(sortItem -> catalogListName(sortItem.displayName).toLowerCase(Locale.ROOT));
        List<SetGroup> ordered = new ArrayList<>(groups.values());
        ordered.sort(Comparator.comparingInt((SetGroup group) -> group.season).reversed()
                .thenComparing(group -> normalizeName(group.crateName)));

        List<SetRow> rows = new ArrayList<>();
        for (SetGroup group : ordered) {
            group.items.sort(itemOrder);
            String groupKey = group.season + "|" + normalizeName(group.crateName);
            boolean expanded = expandedSetGroups.contains(groupKey);
            rows.add(new SetRow(groupKey, group.crateName, "", group.season, true, expanded, null));
            if (expanded) {
                for (CatalogItem item : group.items) rows.add(new SetRow(groupKey, group.crateName, "", group.season, false, true, item));
            }
        }
        this.setRowsCache = List.copyOf(rows);
        this.setRowsDirty = false;
        return this.setRowsCache;
    }

    /**
     * Expansion changes only which rows are emitted, so only the set cache is rebuilt; the state
     * is not saved.
     */
    public synchronized void toggleSetGroup(String groupKey) {
        if (groupKey == null || groupKey.isBlank()) return;
        if (!expandedSetGroups.add(groupKey)) expandedSetGroups.remove(groupKey);
        invalidateSetRows();
    }

    /** First season from which the item is carried forward into every later chest group, or -1. */
    private static int seasonalCarryForwardFrom(CatalogItem item) {
        // Items with a value here have their unseasoned refs ignored in chestRows and are added to
        // every group of that season or later.
        if (item == null || item.key == null) return -1;
        return switch (item.key) {
            case "MYSTIC_ARCANEPICKAXE", "MYSTIC_COSMICPICKAXE" -> 6;
            case "MYSTIC_ELYSIUMPICKAXE" -> 7;
            case "MYSTIC_MYTHRILHELMET", "MYSTIC_MYTHRILCHESTPLATE",
                 "MYSTIC_MYTHRILLEGGINGS", "MYSTIC_MYTHRILBOOTS" -> 8;
            default -> -1;
        };
    }



    /**
     * These keys are also placed in the unseasoned Anniversary chest group.
     */
    private static boolean anniversaryPickaxe(CatalogItem item) {
        if (item == null || item.key == null) return false;
        return item.key.equals("MYSTIC_ARCANEPICKAXE")
                || item.key.equals("MYSTIC_COSMICPICKAXE")
                || item.key.equals("MYSTIC_ELYSIUMPICKAXE");
    }


    /** Keys whose source is "Crate Preview" are listed under the Anniversary chest group. */
    private static boolean anniversaryKey(CatalogItem item) {
        // Matches names ending in " key" or containing " key - ", compared in lowercased
        // title-cased form.
        if (item == null) return false;
        String name = catalogListName(item.displayName).toLowerCase(Locale.ROOT);
        return name.endsWith(" key") || name.contains(" key - ");
    }

    /** Spawners whose source is "Crate Preview" are listed under the Spawner chest group. */
    private static boolean spawnerItem(CatalogItem item) {
        // Only names ending in " spawner" after title-casing and lowercasing match.
        if (item == null) return false;
        String name = catalogListName(item.displayName).toLowerCase(Locale.ROOT);
        return name.endsWith(" spawner");
    }

    /**
     * "Frost Crate" becomes "Frost" and "Crate Preview" becomes "Preview"; a name that is just
     * "crate" becomes "".
     */
    private static String crateHeaderName(String raw) {
        String name = asciiTitleCase(raw);
        // Drop the word "crate" from header names.
        name = name.replaceAll("(?i)\\bcrate\\b", " ").replaceAll("\\s+", " ").trim();
        return name;
    }

    /**
     * Builds chest groups in four passes: place each item under its chest refs, fold unseasoned
     * groups into the seasonal group of the same name, copy carry-forward items into later
     * seasons, and add the anniversary pickaxes to the Anniversary group. Items with upgrade costs
     * go into a second list shown after the normal items. Sorting and expansion work as in
     * setRows: newest season first, then name.
     */
    public synchronized List<ChestRow> chestRows() {
        if (!this.chestRowsDirty) return this.chestRowsCache;

        Map<String, Group> groups = new LinkedHashMap<>();
        for (CatalogItem item : items.values()) {
            if (shopkeeperSourceItemKeys.contains(item.key)) continue;
            LinkedHashSet<ChestRef> refs = chestRefsByItemKey.get(item.key);
            if (refs == null || refs.isEmpty()) continue;
            boolean upgrade = hasUpgradeRequirements(item.key);
            int carryForwardFrom = seasonalCarryForwardFrom(item);
            for (ChestRef ref : refs) {
                if (ref == null) continue;
                // Carry-forward items are placed by season only; their unseasoned refs are
                // ignored, so they neither create nor join unseasoned groups.
                if (carryForwardFrom >= 0 && ref.season() < 0) continue;
                String rawCrateName = asciiTitleCase(ref.name());
                String crateName;
                // Crate preview refs go to a Spawner or Anniversary group by item name; other
                // previews keep the preview's own header name.
                if (rawCrateName.equalsIgnoreCase("Crate Preview")) {
                    if (spawnerItem(item)) crateName = "Spawner";
                    else if (anniversaryKey(item)) crateName = "Anniversary";
                    else crateName = crateHeaderName(rawCrateName);
                } else crateName = crateHeaderName(rawCrateName);
                // A crate name that is empty after removing "crate" is shown as "Concrete".
                if (crateName.isBlank()) crateName = "Concrete";
                String groupKey = ref.season() + "|" + normalizeName(crateName);
                Group group = groups.get(groupKey);
                if (group == null) {
                    group = new Group(crateName, ref.season(), new ArrayList<>(), new ArrayList<>());
                    groups.put(groupKey, group);
                }
                List<CatalogItem> target = upgrade ? group.upgradeItems : group.normalItems;
                // Duplicate check by key, so an item with two refs to the same group is listed
                // once.
                if (target.stream().noneMatch(existing -> existing.key.equals(item.key))) target.add(item);
            }
        }

        // Merge each unseasoned group into the seasonal group with the same name.
        Map<String, Group> seasonalByName = new LinkedHashMap<>();
        for (Group group : groups.values()) {
            // When several seasonal groups share a name, the last one in insertion order receives
            // the merged items.
            if (group.season >= 0) seasonalByName.put(normalizeName(group.chestName), group);
        }
        List<String> duplicateNonSeasonKeys = new ArrayList<>();
        for (var entry : groups.entrySet()) {
            Group nonSeason = entry.getValue();
            if (nonSeason.season >= 0) continue;
            Group seasonal = seasonalByName.get(normalizeName(nonSeason.chestName));
            if (seasonal == null) continue;
            for (CatalogItem item : nonSeason.normalItems) {
                if (seasonal.normalItems.stream().noneMatch(existing -> existing.key.equals(item.key))) seasonal.normalItems.add(item);
            }
            for (CatalogItem item : nonSeason.upgradeItems) {
                if (seasonal.upgradeItems.stream().noneMatch(existing -> existing.key.equals(item.key))) seasonal.upgradeItems.add(item);
            }
            // Keys are collected and removed after the loop, because removing while iterating
            // entrySet would throw.
            duplicateNonSeasonKeys.add(entry.getKey());
        }
        for (String key : duplicateNonSeasonKeys) groups.remove(key);

        // Carried-forward items appear in every group from their first season on.
        for (CatalogItem item : items.values()) {
            int carryForwardFrom = seasonalCarryForwardFrom(item);
            if (carryForwardFrom < 0) continue;
            for (Group group : groups.values()) {
                // A pickaxe carried from season 6 is added to every season 6, 7 and 8 group, but
                // not to unseasoned groups (-1).
                if (group.season < carryForwardFrom) continue;
                List<CatalogItem> target = hasUpgradeRequirements(item.key) ? group.upgradeItems : group.normalItems;
                if (target.stream().noneMatch(existing -> existing.key.equals(item.key))) target.add(item);
            }
        }

        // Anniversary pickaxes are also listed in the unseasoned Anniversary group.
        String anniversaryGroupKey = "-1|" + normalizeName("Anniversary");
        Group anniversary = groups.get(anniversaryGroupKey);
        for (CatalogItem item : items.values()) {
            if (!anniversaryPickaxe(item)) continue;
            if (anniversary == null) {
                anniversary = new Group("Anniversary", -1, new ArrayList<>(), new ArrayList<>());
                groups.put(anniversaryGroupKey, anniversary);
            }
            if (anniversary.normalItems.stream().noneMatch(existing -> existing.key.equals(item.key))) anniversary.normalItems.add(item);
        }

        Comparator<CatalogItem> itemOrder = Comparator.comparing(sortItem -> catalogListName(sortItem.displayName).toLowerCase(Locale.ROOT));
        List<Group> ordered = new ArrayList<>(groups.values());
        ordered.sort(Comparator.comparingInt((Group group) -> group.season).reversed()
                .thenComparing(chestGroup -> normalizeName(chestGroup.chestName)));

        List<ChestRow> rows = new ArrayList<>();
        for (Group group : ordered) {
            group.normalItems.sort(itemOrder);
            group.upgradeItems.sort(itemOrder);
            String groupKey = group.season + "|" + normalizeName(group.chestName);
            boolean expanded = expandedChestGroups.contains(groupKey);
            rows.add(new ChestRow(groupKey, group.chestName, group.season, true, expanded, false, null));
            if (expanded) {
                for (CatalogItem item : group.normalItems) rows.add(new ChestRow(groupKey, group.chestName, group.season, false, true, false, item));
                for (CatalogItem item : group.upgradeItems) rows.add(new ChestRow(groupKey, group.chestName, group.season, false, true, true, item));
            }
        }
        this.chestRowsCache = List.copyOf(rows);
        this.chestRowsDirty = false;
        return this.chestRowsCache;
    }

    /**
     * Same toggle as toggleSetGroup, invalidating only the chest cache; not saved.
     */
    public synchronized void toggleChestGroup(String groupKey) {
        if (groupKey == null || groupKey.isBlank()) return;
        if (!expandedChestGroups.add(groupKey)) expandedChestGroups.remove(groupKey);
        invalidateChestRows();
    }

    /**
     * Mutable bucket for chestRows; its lists are filled in place during the passes and sorted
     * only at the end.
     */
    private static final class Group {
        final String chestName;
        final int season;
        final List<CatalogItem> normalItems;
        final List<CatalogItem> upgradeItems;
        Group(String chestName, int season, List<CatalogItem> normalItems, List<CatalogItem> upgradeItems) { this.chestName = chestName; this.season = season; this.normalItems = normalItems; this.upgradeItems = upgradeItems; }
    }

    /**
     * upgrade marks rows taken from the upgradeItems list; header rows have a null item.
     */
    public record ChestRow(String groupKey, String chestName, int season, boolean header, boolean expanded, boolean upgrade, CatalogItem item) {}

    /**
     * Season line name first, then banner, then inferred crate, else "Unknown"; unlike
     * deriveChestRefs, sources are not consulted.
     */
    private static String setCrateName(CatalogItem item) {
        if (item == null) return "Unknown";
        String seasonName = seasonCrateName(item.lore);
        if (!seasonName.isBlank()) return seasonName;
        String banner = bannerCrateName(item.lore);
        if (!banner.isBlank()) return banner;
        if (item.crate != null && !item.crate.isBlank()) return item.crate.trim();
        return "Unknown";
    }

    /**
     * For tracker rows quantity is the tracked count. Upgrade headers set groupHeader and carry
     * the wanted count. Material rows set groupedMaterial, carry the owned count as quantity and
     * the total needed as requiredQuantity, and ownedKey names the real item to read or change.
     */
    public record TrackedItem(CatalogItem item, int quantity, boolean groupHeader, boolean groupedMaterial, int requiredQuantity, String ownedKey) {}

    /**
     * Lowercases and removes everything but a-z and 0-9, so "Storm-Blade II" and "storm blade ii"
     * both give "stormbladeii"; names that differ only in punctuation or non-ASCII letters
     * collide.
     */
    private static String normalizeName(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    /**
     * A unique name returns its key. For an ambiguous name, the hint key's prefix up to and
     * including the first underscore picks the first match sharing it, so hint
     * "ASTRAL_LUMINEXHELMET" prefers "ASTRAL_SHARD" over "PRIMORDIAL_SHARD". With no such match
     * the first key in catalog order wins, and an unknown name returns null.
     */
    private static String resolveNamedItemKey(String name, Map<String, List<String>> keysByName, String targetKey) {
        List<String> matches = keysByName.get(normalizeName(name));
        if (matches == null || matches.isEmpty()) return null;
        if (matches.size() == 1) return matches.get(0);
        int underscore = targetKey == null ? -1 : targetKey.indexOf('_');
        String targetPrefix = underscore > 0 ? targetKey.substring(0, underscore + 1) : "";
        if (!targetPrefix.isBlank()) {
            for (String match : matches) if (match.startsWith(targetPrefix)) return match;
        }
        return matches.get(0);
    }

    /**
     * Tries four sources in order: the "to" field unless it is just "level N"; the first line
     * after the bullets under a "Cost" line that is not a separator, season, rarity or remaining
     * use line; text after "to get the" or "to obtain the" in a lore line, or the next line when
     * nothing follows; finally "from" plus "to". Trailing dots are removed. To "Level 2" with from
     * "Storm Blade" and no usable lore gives "Storm Blade Level 2".
     */
    private static String upgradeTargetName(JsonObject upgrade) {
        List<String> lore = new ArrayList<>();
        if (upgrade.has("rawLore") && upgrade.get("rawLore").isJsonArray()) {
            for (JsonElement e : upgrade.getAsJsonArray("rawLore")) if (e.isJsonPrimitive()) lore.add(e.getAsString());
        }

        String direct = getString(upgrade, "to", "").trim();
        if (!direct.isBlank() && !direct.toLowerCase(Locale.ROOT).matches("level\\s*\\d+")) {
            return direct.replaceAll("[.]+$", "").trim();
        }

        // Otherwise take the first non-blank line after the bullet list under "Cost".
        int costIndex = -1;
        for (int i = 0; i < lore.size(); i++) if (lore.get(i).trim().equalsIgnoreCase("Cost")) { costIndex = i; break; }
        if (costIndex >= 0) {
            boolean sawCost = false;
            for (int i = costIndex + 1; i < lore.size(); i++) {
                String line = lore.get(i).trim();
                if (line.startsWith("●")) { sawCost = true; continue; }
                // Blank lines between the bullets and the name are skipped; the first other line
                // after the bullets is either the name or ends this search.
                if (sawCost && line.isBlank()) continue;
                if (sawCost && !line.startsWith("- -") && !line.toLowerCase(Locale.ROOT).startsWith("season ")
                        && !line.toLowerCase(Locale.ROOT).startsWith("rarity:")
                        && !line.toLowerCase(Locale.ROOT).startsWith("remaining use:")) {
                    return stripDecorations(line).replaceAll("[.]+$", "").trim();
                }
                if (sawCost) break;
            }
        }

        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i).trim();
            String lower = line.toLowerCase(Locale.ROOT);
            for (String marker : List.of("to get the", "to obtain the")) {
                int markerAt = lower.indexOf(marker);
                if (markerAt < 0) continue;
                String tail = line.substring(markerAt + marker.length()).trim();
                String next = i + 1 < lore.size() ? lore.get(i + 1).trim() : "";
                String combined = tail;
                if (combined.isBlank() && !next.isBlank()) combined = next;
                // "Trade this to get the Storm Blade with an exchange." yields "Storm Blade".
                combined = combined.replaceFirst("(?i)\\s*with an exchange\\.?$", "").trim();
                combined = combined.replaceAll("[.]+$", "").trim();
                if (!combined.isBlank()) return stripDecorations(combined);
            }
        }

        if (!direct.isBlank()) {
            String from = getString(upgrade, "from", "").trim();
            return from.isBlank() ? direct : from + " " + direct;
        }
        return "";
    }

    /**
     * itemKey is a catalog key, a "requirement:" placeholder key, or empty in the lore-only list
     * built by syntheticUpgrade.
     */
    public record UpgradeCost(String itemKey, String itemName, int count) {}
    /**
     * Integer.MIN_VALUE in either coordinate means that coordinate is unset.
     */
    private record PanelPosition(int x, int y) {}
}
