/*
 * Captures the open container screen on an F8 press and records it in two places under the Fabric
 * config directory. The first is a timestamped raw JSON snapshot of every slot and any merchant
 * offers. The second is a merge into a persistent database.json: container items, or merchant
 * results and parsed upgrade lore. Initialization loads the shared catalog data, registers the
 * inventory overlay, and keeps MysticServerScope in step on join, disconnect and chat, syncing the
 * catalog after each change. A capture runs onEndTick, captureCurrentScreen, loadDatabase, then
 * mergeContainerItems or mergeMerchantOffers (built on buildItemRecord and parseUpgradeLore),
 * writes the database and reloads the catalog. Item records are keyed by an extracted component id
 * or a fallback key, and upgrade records by a from->to#offerIndex identity.
 */
package com.zentanex.mysticitems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.trading.MerchantOffer;

import org.lwjgl.glfw.GLFW;

/**
 * Instance state is only the raw-key edge flag and the catalog data. Every other member is a
 * static helper that reads stacks or edits the Gson tree passed to it.
 */
public final class MysticTrackerClient implements ClientModInitializer {
    public static final String MOD_ID = "mystictracker";

    /**
     * Pretty printing applies to both the capture files and database.json, so both are written
     * indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Milliseconds in the file name keep two captures of the same screen within one second from
     * landing on the same path.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    /**
     * Group 1 is the quoted value that follows an ei-id or eb-id key inside the component string.
     * buildItemRecord uses it as the stable item key.
     */
    private static final Pattern EI_ID = Pattern.compile("\\\"(?:executableitems:ei-id|executableblocks:eb-id)\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");
    /**
     * Matched against the component toString. Text such as "x:enchantment / x:fire_aspect ... =>
     * 2" yields "fire_aspect" and 2. The lazy gap takes the first "=>" number after the name.
     */
    private static final Pattern ENCHANTMENT = Pattern.compile("[a-z0-9_.-]+:enchantment / [a-z0-9_.-]+:([a-z0-9_]+).*?=>\\s*(\\d+)");
    /**
     * One to four capitalized words followed by a Roman numeral or digits. "Life Steal III" gives
     * name "Life Steal" and tier "III". find() is used, so one line can yield several matches.
     */
    private static final Pattern TIERED_TRAIT = Pattern.compile("\\b([A-Z][A-Za-z'_-]*(?: [A-Z][A-Za-z'_-]*){0,3})\\s+([IVXLCDM]+|\\d+)\\b");
    /**
     * Matches a line ending in "to get" with an optional "the", an optional name and an optional
     * trailing "with an exchange". "Trade this to get the Ember Blade with an exchange." gives
     * "Ember Blade". "Trade this to get the" leaves group 1 null.
     */
    private static final Pattern GET_TARGET = Pattern.compile("(?i).*to get(?: the)?(?:\\s+(.+?))?(?:\\s+with an exchange\\.?)?$");
    private static final Pattern UPGRADE_FROM = Pattern.compile("(?i).*to upgrade\\s+(.+)$");
    /**
     * Second-line form of the target, used when the name sits on a line starting with "to" and
     * ending in "with an exchange".
     */
    private static final Pattern UPGRADE_TO = Pattern.compile("(?i)^to\\s+(.+?)\\s+with an exchange\\.?$");
    /**
     * "3x Diamond" gives count 3 and item "Diamond". cleanLoreLine has usually removed the bullet
     * already, so the optional bullet rarely matters.
     */
    private static final Pattern QUANTITY_ITEM = Pattern.compile("^[●•]?\\s*(\\d+)x\\s+(.+)$");
    /**
     * Strips a final tier token from a family name. The match ignores case, so any final word
     * spelled only with those letters, such as "mild", is removed too.
     */
    private static final Pattern ROMAN_OR_NUMBER_TIER = Pattern.compile("(?i)\\s+(?:[IVXLCDM]+|\\d+)\\.?$");

    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "controls"));
    /**
     * Rebindable capture key, defaulting to F8. It is registered once when the class is
     * initialized.
     */
    private static final KeyMapping CAPTURE = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.mystictracker.capture",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F8,
            CATEGORY
    ));

    /**
     * Raw F8 state from the previous tick. Comparing against it turns a held key into one capture
     * per press.
     */
    private boolean f8WasDown = false;
    /**
     * Shared with the overlay. It is reloaded after every database write so the overlay sees new
     * records.
     */
    private final MysticCatalogData catalogData = new MysticCatalogData();

    @Override
    public void onInitializeClient() {
        // Loading happens before the overlay is built, so the overlay starts with the stored
        // catalog.
        catalogData.load();
        new MysticInventoryOverlay(catalogData).register();
        // Joining and disconnecting both reset the scope to the hub, and the catalog is then
        // resynced to that scope.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            MysticServerScope.enterHub();
            catalogData.syncServerScope();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            MysticServerScope.enterHub();
            catalogData.syncServerScope();
        });
        // Every game message goes to the scope observer, which may switch the realm. The sync
        // after it keeps the catalog on the current realm.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            MysticServerScope.observeServerMessage(message.getString());
            catalogData.syncServerScope();
        });
        ClientTickEvents.END_CLIENT_TICK.register(this::onEndTick);
    }

    /**
     * The physical key is polled directly, so F8 captures even when the mapping is rebound. A
     * capture fires only on the up-to-down transition: holding F8 for three ticks captures once.
     */
    private void onEndTick(Minecraft client) {
        boolean f8Down = GLFW.glfwGetKey(client.getWindow().handle(), GLFW.GLFW_KEY_F8) == GLFW.GLFW_PRESS;
        if (f8Down && !f8WasDown) {
            captureCurrentScreen(client);
        }
        f8WasDown = f8Down;

        // Queued clicks are drained every tick, even when skipped, so a stale click cannot fire a
        // capture on a later tick.
        while (CAPTURE.consumeClick()) {
            // If the physical key is being polled directly, skip the keymap event so one press does not capture twice.
            if (!f8Down) {
                captureCurrentScreen(client);
            }
        }
    }

    /**
     * The capture runs only in a playable realm with a container screen open. Otherwise it reports
     * in chat and returns without writing anything.
     */
    private void captureCurrentScreen(Minecraft client) {
        if (!MysticServerScope.isPlayableRealm()) {
            message(client, "Mystic capture: select Elysium, Arcane, or Cosmic first.");
            return;
        }

        if (!(client.screen instanceof AbstractContainerScreen<?> screen)) {
            message(client, "Mystic capture: open a crate preview or upgrade GUI first.");
            return;
        }

        AbstractContainerMenu menu = screen.getMenu();
        // This formatVersion describes the raw capture file and is independent of the database's
        // own formatVersion.
        JsonObject rawCapture = new JsonObject();
        rawCapture.addProperty("formatVersion", 2);
        rawCapture.addProperty("capturedAt", LocalDateTime.now().toString());
        rawCapture.addProperty("screenTitle", screen.getTitle().getString());
        rawCapture.addProperty("screenClass", screen.getClass().getName());
        rawCapture.addProperty("menuClass", menu.getClass().getName());
        rawCapture.addProperty("menuSlotCount", menu.slots.size());

        JsonArray slots = new JsonArray();
        int nonPlayerNonEmpty = 0;
        List<ItemStack> guiStacks = new ArrayList<>();
        // Every slot, including the player inventory, goes into the raw snapshot. Only non-empty,
        // non-player slots reach guiStacks. Those are copied so later changes to the live menu
        // cannot alter what gets merged.
        for (int menuIndex = 0; menuIndex < menu.slots.size(); menuIndex++) {
            Slot slot = menu.slots.get(menuIndex);
            ItemStack stack = slot.getItem();
            boolean playerInventory = slot.container instanceof Inventory;
            JsonObject slotJson = new JsonObject();
            slotJson.addProperty("menuIndex", menuIndex);
            slotJson.addProperty("containerSlot", slot.getContainerSlot());
            slotJson.addProperty("playerInventory", playerInventory);
            slotJson.addProperty("empty", stack.isEmpty());

            if (!stack.isEmpty()) {
                copyStackData(slotJson, stack);
                if (!playerInventory) {
                    nonPlayerNonEmpty++;
                    guiStacks.add(stack.copy());
                }
            }
            slots.add(slotJson);
        }

        rawCapture.add("slots", slots);
        rawCapture.addProperty("nonPlayerNonEmptySlots", nonPlayerNonEmpty);

        // The empty default keeps the later merge call valid. Only a merchant menu fills this
        // list.
        List<MerchantOffer> merchantOffers = List.of();
        if (menu instanceof MerchantMenu merchantMenu) {
            // Copied into a new list so the offers used for merging stay fixed once the raw JSON
            // is built.
            merchantOffers = new ArrayList<>(merchantMenu.getOffers());
            JsonArray offers = new JsonArray();
            int offerIndex = 0;
            for (MerchantOffer offer : merchantOffers) {
                JsonObject offerJson = new JsonObject();
                offerJson.addProperty("index", offerIndex++);
                offerJson.add("costA", serializeStack(offer.getCostA()));
                offerJson.add("costB", serializeStack(offer.getCostB()));
                offerJson.add("result", serializeStack(offer.getResult()));
                offerJson.addProperty("uses", offer.getUses());
                offerJson.addProperty("maxUses", offer.getMaxUses());
                offerJson.addProperty("outOfStock", offer.isOutOfStock());
                offers.add(offerJson);
            }
            rawCapture.add("merchantOffers", offers);
            rawCapture.addProperty("merchantOfferCount", offers.size());
        }

        Path rootDir = FabricLoader.getInstance().getConfigDir().resolve("mystic-tracker");
        Path captureDir = rootDir.resolve("captures");
        Path databasePath = rootDir.resolve("database.json");
        // Nothing bounds the title's length here. A title with no allowed characters becomes
        // "screen".
        String safeTitle = sanitize(screen.getTitle().getString());
        String filename = FILE_TIME.format(LocalDateTime.now()) + "-" + safeTitle + ".json";

        try {
            // The raw capture is written first, so it is kept even if reading or merging the
            // database fails below.
            Files.createDirectories(captureDir);
            Files.writeString(captureDir.resolve(filename), GSON.toJson(rawCapture), StandardCharsets.UTF_8);

            // Throws on an unreadable file. The catch below then reports it, and database.json is
            // never overwritten in that case.
            JsonObject database = loadDatabase(databasePath);
            int imported;
            // The menu type alone picks the branch. Merchant screens record upgrades and
            // containers record items, even when the container GUI list is empty.
            if (menu instanceof MerchantMenu) {
                imported = mergeMerchantOffers(database, screen.getTitle().getString(), merchantOffers);
            } else {
                imported = mergeContainerItems(database, screen.getTitle().getString(), guiStacks);
            }
            database.addProperty("updatedAt", LocalDateTime.now().toString());
            Files.writeString(databasePath, GSON.toJson(database), StandardCharsets.UTF_8);

            // Runs only after the database file is on disk, so the reload reads the merged data.
            catalogData.reloadCatalog();
            // Totals are read after the merge, so they include this capture.
            int totalItems = database.getAsJsonObject("items").size();
            int totalUpgrades = database.getAsJsonArray("upgrades").size();
            message(client, "Mystic database updated: +" + imported + " records | " + totalItems + " items, " + totalUpgrades + " upgrades");
        } catch (Exception exception) {
            message(client, "Mystic capture failed: " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Returns the stored object after repairing its shape. Valid JSON that is not an object, such
     * as an array, falls through to a fresh database, which the caller then writes over the file.
     */
    private static JsonObject loadDatabase(Path path) {
        if (Files.exists(path)) {
            try {
                JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
                if (parsed.isJsonObject()) {
                    JsonObject db = parsed.getAsJsonObject();
                    ensureDatabaseShape(db);
                    return db;
                }
            } catch (Exception exception) {
                // A damaged file is kept for the user to repair; the capture stops before writing.
                throw new IllegalStateException("database.json cannot be read", exception);
            }
        }

        // Fresh skeleton with the three collections that the merge methods read without further
        // checks.
        JsonObject db = new JsonObject();
        db.addProperty("formatVersion", 1);
        db.addProperty("minecraftVersion", "26.1.2");
        db.addProperty("createdAt", LocalDateTime.now().toString());
        db.add("items", new JsonObject());
        db.add("upgrades", new JsonArray());
        db.add("sources", new JsonObject());
        return db;
    }

    /**
     * Adds any missing top-level key. A key holding the wrong JSON type is replaced, and its old
     * contents are dropped. The merge code calls getAsJsonObject and getAsJsonArray directly and
     * relies on this.
     */
    private static void ensureDatabaseShape(JsonObject db) {
        if (!db.has("formatVersion")) db.addProperty("formatVersion", 1);
        if (!db.has("minecraftVersion")) db.addProperty("minecraftVersion", "26.1.2");
        if (!db.has("items") || !db.get("items").isJsonObject()) db.add("items", new JsonObject());
        if (!db.has("upgrades") || !db.get("upgrades").isJsonArray()) db.add("upgrades", new JsonArray());
        if (!db.has("sources") || !db.get("sources").isJsonObject()) db.add("sources", new JsonObject());
    }

    /**
     * The source entry is reused when present, so fields it already has survive. Only type and
     * lastCapturedAt change. The return value counts merged stacks, not distinct keys: three
     * identical stacks count 3 but leave one item record.
     */
    private static int mergeContainerItems(JsonObject db, String screenTitle, List<ItemStack> stacks) {
        String source = cleanSourceName(screenTitle);
        JsonObject sourceInfo = db.getAsJsonObject("sources");
        JsonObject sourceEntry = sourceInfo.has(source) && sourceInfo.get(source).isJsonObject()
                ? sourceInfo.getAsJsonObject(source)
                : new JsonObject();
        sourceEntry.addProperty("type", "crate");
        sourceEntry.addProperty("lastCapturedAt", LocalDateTime.now().toString());
        sourceInfo.add(source, sourceEntry);

        int imported = 0;
        for (ItemStack stack : stacks) {
            // Page buttons in crate previews would otherwise be stored as catalog items.
            if (isNavigationStack(stack)) continue;
            JsonObject item = buildItemRecord(stack);
            String key = item.get("key").getAsString();
            mergeItem(db.getAsJsonObject("items"), key, item, source);
            imported++;
        }
        return imported;
    }

    /**
     * Each offer's result is stored as an item and its lore as an upgrade record. Offers with an
     * empty result are skipped, but i still advances, so offerIndex always matches the offer's
     * position in the menu.
     */
    private static int mergeMerchantOffers(JsonObject db, String screenTitle, List<MerchantOffer> offers) {
        String source = cleanSourceName(screenTitle);
        JsonObject sourceInfo = db.getAsJsonObject("sources");
        JsonObject sourceEntry = sourceInfo.has(source) && sourceInfo.get(source).isJsonObject()
                ? sourceInfo.getAsJsonObject(source)
                : new JsonObject();
        sourceEntry.addProperty("type", "merchant");
        sourceEntry.addProperty("lastCapturedAt", LocalDateTime.now().toString());
        sourceEntry.addProperty("offerCount", offers.size());
        sourceInfo.add(source, sourceEntry);

        JsonArray upgrades = db.getAsJsonArray("upgrades");
        int imported = 0;
        for (int i = 0; i < offers.size(); i++) {
            MerchantOffer offer = offers.get(i);
            ItemStack result = offer.getResult();
            if (result == null || result.isEmpty()) continue;

            JsonObject resultRecord = buildItemRecord(result);
            String resultKey = resultRecord.get("key").getAsString();
            mergeItem(db.getAsJsonObject("items"), resultKey, resultRecord, source);

            // Plain lore feeds the parser. Styled lore and the result name are stored alongside it
            // for display.
            List<String> lore = plainLore(result);
            JsonObject upgrade = parseUpgradeLore(lore);
            upgrade.add("styledRawLore", serializeStyledLore(result));
            upgrade.add("styledResultName", serializeStyledComponent(result.getHoverName()));
            upgrade.addProperty("source", source);
            upgrade.addProperty("offerIndex", i);
            upgrade.add("merchantCostA", serializeStack(offer.getCostA()));
            upgrade.add("merchantCostB", serializeStack(offer.getCostB()));
            upgrade.addProperty("offerResultKey", resultKey);
            upgrade.addProperty("offerResultDisplayName", result.getHoverName().getString());

            // Merchant GUIs can show multiple results with the same lore shape for different ores/materials.
            // Keep those offers separate by appending the offer index to the upgrade identity.
            String identity = upgradeIdentity(upgrade, i, resultKey);
            // For example, from "Old Blade" and to "Ember Blade" at offer 2, the key is
            // "old_blade->ember_blade#2".
            upgrade.addProperty("key", identity);
            // Recapturing the same merchant replaces records with the same key instead of
            // duplicating them.
            replaceOrAddByKey(upgrades, identity, upgrade);
            imported++;
        }
        return imported;
    }

    /**
     * A line-by-line state machine, and the order of checks matters. Take "To upgrade Old Blade",
     * "Trade this to get the", "Ember Blade", "with an exchange.", "Cost", "3x Diamond", "Ember
     * Blade", "+Life Steal II". These set from, wait for the target, set to, close the wait, open
     * costs, add a cost, switch to the target heading and add one addition.
     */
    private static JsonObject parseUpgradeLore(List<String> lore) {
        JsonObject upgrade = new JsonObject();
        JsonArray costs = new JsonArray();
        JsonArray additions = new JsonArray();
        JsonArray conditionalAdditions = new JsonArray();
        upgrade.add("costs", costs);
        upgrade.add("additions", additions);
        upgrade.add("conditionalAdditions", conditionalAdditions);

        String from = "";
        String to = "";
        boolean inCosts = false;
        boolean awaitingGetTargetContinuation = false;
        boolean afterTargetHeading = false;

        for (String original : lore) {
            String line = cleanLoreLine(original);
            if (line.isBlank()) continue;

            Matcher fromMatcher = UPGRADE_FROM.matcher(line);
            if (fromMatcher.matches()) {
                from = fromMatcher.group(1).trim();
                continue;
            }

            Matcher getMatcher = GET_TARGET.matcher(line);
            if (getMatcher.matches()) {
                to = getMatcher.group(1) == null ? "" : getMatcher.group(1).trim();
                awaitingGetTargetContinuation = true;
                continue;
            }

            // "Trade this to get the" leaves the target name for the next line.
            if (awaitingGetTargetContinuation && to.isBlank()) {
                to = line;
                continue;
            }

            if (awaitingGetTargetContinuation && line.equalsIgnoreCase("with an exchange.")) {
                awaitingGetTargetContinuation = false;
                continue;
            }

            Matcher toMatcher = UPGRADE_TO.matcher(line);
            if (toMatcher.matches()) {
                to = toMatcher.group(1).trim();
                continue;
            }

            // A Cost heading also ends any earlier addition section.
            if (line.equalsIgnoreCase("Cost")) {
                inCosts = true;
                afterTargetHeading = false;
                continue;
            }

            // A repeat of the target name acts as a heading. It ends the cost list and starts the
            // "+" additions.
            if (!to.isBlank() && line.equalsIgnoreCase(to)) {
                inCosts = false;
                afterTargetHeading = true;
                continue;
            }

            Matcher quantityMatcher = QUANTITY_ITEM.matcher(line);
            // Cost lines count only inside the Cost section. A digit run beyond int range throws
            // here and aborts the whole capture.
            if (inCosts && quantityMatcher.matches()) {
                JsonObject cost = new JsonObject();
                cost.addProperty("count", Integer.parseInt(quantityMatcher.group(1)));
                cost.addProperty("item", quantityMatcher.group(2).trim());
                costs.add(cost);
                continue;
            }

            // Only "+" lines after the target heading are kept. isConditional splits them into
            // plain and conditional additions.
            if (afterTargetHeading && line.startsWith("+")) {
                String addition = line.substring(1).trim();
                JsonObject trait = traitRecord(addition);
                if (isConditional(addition)) {
                    conditionalAdditions.add(trait);
                } else {
                    additions.add(trait);
                }
            }
        }

        // from and to are left out when blank, so upgradeIdentity falls back to "unknown" and the
        // result key.
        if (!from.isBlank()) upgrade.addProperty("from", from);
        if (!to.isBlank()) upgrade.addProperty("to", to);
        // rawLore keeps the original, uncleaned lines.
        JsonArray rawLore = new JsonArray();
        lore.forEach(rawLore::add);
        upgrade.add("rawLore", rawLore);
        return upgrade;
    }

    /**
     * The key is the extracted component id when present. Otherwise it is a fallback such as
     * "fallback:minecraft:diamond_sword:ember_blade" for a diamond sword named "Ember Blade".
     */
    private static JsonObject buildItemRecord(ItemStack stack) {
        JsonObject item = new JsonObject();

        // One component string serves the id search, the enchantment search and the stored raw
        // text.
        String components = stack.getComponents().toString();
        String eiId = extractExecutableItemId(components);
        String key = eiId != null ? eiId : fallbackItemKey(stack);

        item.addProperty("key", key);
        if (eiId != null) item.addProperty("executableItemId", eiId);
        item.addProperty("displayName", stack.getHoverName().getString());
        item.add("styledName", serializeStyledComponent(stack.getHoverName()));
        item.addProperty("itemId", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        item.addProperty("unbreakable", stack.has(DataComponents.UNBREAKABLE));
        item.addProperty("rawComponents", components);

        JsonArray loreArray = new JsonArray();
        List<String> lore = plainLore(stack);
        lore.forEach(loreArray::add);
        item.add("lore", loreArray);
        item.add("styledLore", serializeStyledLore(stack));

        List<JsonObject> enchantRecords = new ArrayList<>();
        // An insertion-ordered set, so filter families list enchantments first, then traits, with
        // no duplicates.
        Set<String> families = new LinkedHashSet<>();
        Matcher em = ENCHANTMENT.matcher(components);
        while (em.find()) {
            JsonObject enchant = new JsonObject();
            // "fire_aspect" becomes "Fire Aspect". The family equals the display name.
            String name = titleCase(em.group(1).replace('_', ' '));
            int level = Integer.parseInt(em.group(2));
            enchant.addProperty("name", name);
            enchant.addProperty("level", level);
            enchant.addProperty("family", name);
            enchantRecords.add(enchant);
            families.add(name);
        }
        JsonArray enchants = new JsonArray();
        for (JsonObject enchant : orderEnchantmentsByDisplayedTooltip(stack, enchantRecords)) {
            enchants.add(enchant);
        }
        item.add("enchantments", enchants);

        JsonArray traits = new JsonArray();
        JsonArray conditionalTraits = new JsonArray();
        Set<String> seenTraits = new LinkedHashSet<>();
        Set<String> seenConditionalTraits = new LinkedHashSet<>();
        // Metadata and blank lines are skipped. Tiered matches are deduplicated by name and tier,
        // with conditional and plain traits kept in separate seen-sets.
        for (String raw : lore) {
            String line = cleanLoreLine(raw);
            if (line.isBlank() || isMetadataLine(line)) continue;
            boolean conditional = isConditional(line);

            Matcher tiered = TIERED_TRAIT.matcher(line);
            while (tiered.find()) {
                String name = tiered.group(1).trim();
                String tier = tiered.group(2).trim();
                JsonObject trait = new JsonObject();
                trait.addProperty("text", name + " " + tier);
                trait.addProperty("family", name);
                trait.addProperty("tier", tier);
                if (conditional) {
                    if (seenConditionalTraits.add(name + "|" + tier)) conditionalTraits.add(trait);
                } else if (seenTraits.add(name + "|" + tier)) {
                    traits.add(trait);
                }
                families.add(name);
            }

            // Reached only for lines with no tiered match, because isStandaloneAbilityName rejects
            // any line TIERED_TRAIT finds. Standalone names are deduplicated by family.
            if (isStandaloneAbilityName(line)) {
                String family = normalizeFamily(line);
                JsonObject trait = traitRecord(line);
                if (conditional) {
                    if (seenConditionalTraits.add(family)) conditionalTraits.add(trait);
                } else if (seenTraits.add(family)) {
                    traits.add(trait);
                }
                families.add(family);
            }
        }
        item.add("traits", traits);
        item.add("conditionalTraits", conditionalTraits);

        JsonArray familyArray = new JsonArray();
        families.forEach(familyArray::add);
        item.add("filterFamilies", familyArray);
        return item;
    }

    /**
     * An existing record gets only the listed fields replaced. Its sources, lastSeenAt and any
     * other fields are kept. A new record is deep-copied so the database never aliases the
     * incoming object. In both cases the source is added once and lastSeenAt is refreshed.
     */
    private static void mergeItem(JsonObject items, String key, JsonObject incoming, String source) {
        JsonObject target;
        if (items.has(key) && items.get(key).isJsonObject()) {
            target = items.getAsJsonObject(key);
            // Keep the static item record synced with the current game data.
            for (String field : List.of(
                    "displayName", "itemId", "unbreakable", "rawComponents", "lore",
                    "styledName", "styledLore", "enchantments", "traits", "conditionalTraits", "filterFamilies",
                    "executableItemId"
            )) {
                if (incoming.has(field)) target.add(field, incoming.get(field));
            }
        } else {
            target = incoming.deepCopy();
            target.add("sources", new JsonArray());
            items.add(key, target);
        }

        JsonArray sources = target.getAsJsonArray("sources");
        addUniqueString(sources, source);
        target.addProperty("lastSeenAt", LocalDateTime.now().toString());
    }

    /**
     * The text is stored cleaned, and the family comes from normalizeFamily on that text.
     */
    private static JsonObject traitRecord(String text) {
        JsonObject trait = new JsonObject();
        String cleaned = cleanLoreLine(text);
        trait.addProperty("text", cleaned);
        trait.addProperty("family", normalizeFamily(cleaned));
        return trait;
    }

    /**
     * "+Life Steal III." loses the plus, then the period, then the tier, giving "Life Steal".
     */
    private static String normalizeFamily(String text) {
        String s = cleanLoreLine(text);
        if (s.startsWith("+")) s = s.substring(1).trim();
        s = s.replaceAll("[.!]+$", "").trim();
        return ROMAN_OR_NUMBER_TIER.matcher(s).replaceFirst("").trim();
    }

    /**
     * This is a substring check on the lowercased line. "when", "while" and "if" also count at the
     * start. The other words count only with spaces on both sides. "Heals allies when sneaking" is
     * conditional.
     */
    private static boolean isConditional(String line) {
        String s = line.toLowerCase(Locale.ROOT);
        return s.contains(" when ") || s.startsWith("when ")
                || s.contains(" while ") || s.startsWith("while ")
                || s.contains(" if ") || s.startsWith("if ")
                || s.contains(" below ") || s.contains(" above ")
                || s.contains(" after ") || s.contains(" during ");
    }

    /**
     * Null and blank lines count as metadata, as do separator-only lines, fixed labels and the
     * listed prefixes.
     */
    private static boolean isMetadataLine(String line) {
        if (line == null || line.isBlank()) return true;
        String s = line.trim();
        String lower = s.toLowerCase(Locale.ROOT);

        // Lines made only of dashes, arrows, bullets and spaces.
        if (s.matches("[-–—▶◀●•\\s]+")) return true;
        if (lower.equals("unmodifiable") || lower.equals("cost") || lower.equals("loot table") || lower.equals("warning") || lower.equals("minecraft")) return true;
        if (lower.startsWith("rarity:") || lower.startsWith("season ") || lower.startsWith("win chance:")) return true;
        if (lower.startsWith("remaining use:") || lower.startsWith("block counter:")) return true;
        if (lower.startsWith("type:") || lower.startsWith("speed:")) return true;
        if (lower.contains("mystic crate") || lower.startsWith("exchange at ")) return true;
        if (lower.startsWith("/warp ")) return true;
        return false;
    }

    /**
     * A heuristic for short ability labels. A line qualifies only if it is at most 40 characters
     * and 4 words, has no final punctuation or colon, does not start with an instruction word, and
     * has no tier. "Frost Walker" passes and "Right-click to dash" does not.
     */
    private static boolean isStandaloneAbilityName(String line) {
        if (isMetadataLine(line)) return false;
        String s = line.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        if (s.length() > 40 || s.endsWith(".") || s.endsWith("!") || s.endsWith("?") || s.contains(":")) return false;
        if (s.split("\\s+").length > 4) return false;
        if (lower.startsWith("right-click") || lower.startsWith("sneak") || lower.startsWith("left-click") || lower.startsWith("shift-")) return false;
        if (lower.startsWith("when ") || lower.startsWith("while ") || lower.startsWith("if ") || lower.startsWith("convert ")) return false;
        if (lower.startsWith("consumes ") || lower.startsWith("players ") || lower.startsWith("breaking ") || lower.startsWith("drop ")) return false;
        if (lower.startsWith("can be ") || lower.startsWith("another ") || lower.startsWith("gives ") || lower.startsWith("item data ")) return false;
        return !TIERED_TRAIT.matcher(s).find();
    }

    /**
     * "  > ● 3x  Diamond" becomes "3x Diamond". Bullets turn into spaces, leading ">" marks are
     * removed repeatedly, and whitespace is collapsed.
     */
    private static String cleanLoreLine(String text) {
        if (text == null) return "";
        String s = text.replace('▶', ' ').replace('●', ' ').replace('•', ' ').trim();
        while (s.startsWith(">")) s = s.substring(1).trim();
        return s.replaceAll("\\s+", " ").trim();
    }

    /**
     * The lore component's lines() is called by reflection. Entries that are not components are
     * skipped. On failure the array keeps whatever lines were already added, and missing lore
     * gives an empty array.
     */
    private static JsonArray serializeStyledLore(ItemStack stack) {
        JsonArray lines = new JsonArray();
        Object lore = stack.get(DataComponents.LORE);
        if (lore == null) return lines;

        try {
            Method linesMethod = lore.getClass().getMethod("lines");
            Object value = linesMethod.invoke(lore);
            if (value instanceof Iterable<?> iterable) {
                for (Object obj : iterable) {
                    if (obj instanceof Component component) {
                        lines.add(serializeStyledComponent(component));
                    }
                }
            }
        } catch (Exception ignored) {
            // Plain lore is still stored separately.
        }
        return lines;
    }

    /**
     * visit flattens the component into runs, each with its resolved style. Returning an empty
     * Optional keeps the visit going over every part. Empty segments are dropped, and color is
     * stored as its integer RGB value.
     */
    private static JsonArray serializeStyledComponent(Component component) {
        JsonArray runs = new JsonArray();
        if (component == null) return runs;
        try {
            component.visit((style, text) -> {
                if (text == null || text.isEmpty()) return Optional.empty();
                JsonObject run = new JsonObject();
                run.addProperty("text", text);
                if (style != null) {
                    if (style.getColor() != null) run.addProperty("color", style.getColor().getValue());
                    if (style.isBold()) run.addProperty("bold", true);
                    if (style.isItalic()) run.addProperty("italic", true);
                    if (style.isUnderlined()) run.addProperty("underlined", true);
                    if (style.isStrikethrough()) run.addProperty("strikethrough", true);
                    if (style.isObfuscated()) run.addProperty("obfuscated", true);
                }
                runs.add(run);
                return Optional.empty();
            }, Style.EMPTY);
        } catch (Exception ignored) {
            // On failure, one unstyled run with the full plain string is appended.
            JsonObject fallback = new JsonObject();
            fallback.addProperty("text", component.getString());
            runs.add(fallback);
        }
        return runs;
    }

    /**
     * Uses the same reflective lines() call as serializeStyledLore. Entries that are not
     * components are kept through toString. If reflection fails or lines() is not iterable, the
     * lore's string form is parsed instead.
     */
    private static List<String> plainLore(ItemStack stack) {
        Object lore = stack.get(DataComponents.LORE);
        if (lore == null) return List.of();

        try {
            Method linesMethod = lore.getClass().getMethod("lines");
            Object value = linesMethod.invoke(lore);
            if (value instanceof Iterable<?> iterable) {
                List<String> lines = new ArrayList<>();
                for (Object obj : iterable) {
                    if (obj instanceof Component component) {
                        lines.add(component.getString());
                    } else if (obj != null) {
                        lines.add(obj.toString());
                    }
                }
                return lines;
            }
        } catch (Exception ignored) {
            // Fall back to parsing the component's string form.
        }
        return extractLiteralStrings(lore.toString());
    }

    /**
     * Consecutive literal pieces join into one line until a piece holds an escaped newline. Pieces
     * "Fire", " Sword\nLine2", "Tail" give "Fire Sword", "Line2", "Tail". Empty parts emit
     * nothing, so blank lines are lost.
     */
    private static List<String> extractLiteralStrings(String raw) {
        List<String> lines = new ArrayList<>();
        Matcher matcher = Pattern.compile("literal\\{([^}]*)}").matcher(raw);
        StringBuilder current = new StringBuilder();
        while (matcher.find()) {
            String piece = matcher.group(1);
            // Escaped newlines appear as a literal "\\n" inside this toString fallback.
            if (piece.contains("\\n")) {
                for (String part : piece.split("\\\\n")) {
                    current.append(part);
                    if (!current.isEmpty()) {
                        lines.add(current.toString());
                        current.setLength(0);
                    }
                }
            } else {
                current.append(piece);
            }
        }
        if (!current.isEmpty()) lines.add(current.toString());
        return lines;
    }

    /**
     * Fills one raw-capture slot entry. These fields go to capture files only and are not merged
     * into the database.
     */
    private static void copyStackData(JsonObject json, ItemStack stack) {
        json.addProperty("itemId", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        json.addProperty("count", stack.getCount());
        json.addProperty("displayName", stack.getHoverName().getString());
        json.add("styledName", serializeStyledComponent(stack.getHoverName()));
        json.addProperty("stackString", stack.toString());
        json.addProperty("components", stack.getComponents().toString());
        JsonArray plainLore = new JsonArray();
        plainLore(stack).forEach(plainLore::add);
        json.add("plainLore", plainLore);
        json.add("styledLore", serializeStyledLore(stack));

        Object lore = stack.get(DataComponents.LORE);
        if (lore != null) json.addProperty("loreComponent", lore.toString());
        Object enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) json.addProperty("enchantmentsComponent", enchantments.toString());
        json.addProperty("unbreakable", stack.has(DataComponents.UNBREAKABLE));
    }

    /**
     * A null or empty stack yields only {"empty": true}.
     */
    private static JsonObject serializeStack(ItemStack stack) {
        JsonObject json = new JsonObject();
        json.addProperty("empty", stack == null || stack.isEmpty());
        if (stack == null || stack.isEmpty()) return json;
        copyStackData(json, stack);
        return json;
    }

    /**
     * Only the first id found is used. No match returns null, which sends buildItemRecord to the
     * fallback key.
     */
    private static String extractExecutableItemId(String components) {
        Matcher matcher = EI_ID.matcher(components);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String fallbackItemKey(ItemStack stack) {
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return "fallback:" + itemId + ":" + sanitize(stack.getHoverName().getString()).toLowerCase(Locale.ROOT);
    }

    /**
     * Treats "next page" or "previous page" anywhere in a name, and an exact "next" or "back", as
     * navigation. An arrow also counts when its name mentions page, next or back. A paper named
     * "Back to Menu" is kept.
     */
    private static boolean isNavigationStack(ItemStack stack) {
        String name = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
        if (name.contains("next page") || name.contains("previous page") || name.equals("next") || name.equals("back")) return true;
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return itemId.equals("minecraft:arrow") && (name.contains("page") || name.contains("next") || name.contains("back"));
    }

    /**
     * A missing from becomes "unknown". A missing to uses the result key as is, unsanitized, and
     * the whole key is then lowercased.
     */
    private static String upgradeIdentity(JsonObject upgrade, int offerIndex, String resultKey) {
        String from = upgrade.has("from") ? sanitize(upgrade.get("from").getAsString()) : "unknown";
        String to = upgrade.has("to") ? sanitize(upgrade.get("to").getAsString()) : resultKey;
        return (from + "->" + to + "#" + offerIndex).toLowerCase(Locale.ROOT);
    }

    /**
     * A linear scan that replaces the first object whose key matches. Entries that are not
     * objects, or lack a key, are ignored. With no match the value is appended.
     */
    private static void replaceOrAddByKey(JsonArray array, String key, JsonObject value) {
        for (int i = 0; i < array.size(); i++) {
            JsonElement element = array.get(i);
            if (element.isJsonObject()) {
                JsonObject existing = element.getAsJsonObject();
                if (existing.has("key") && key.equals(existing.get("key").getAsString())) {
                    array.set(i, value);
                    return;
                }
            }
        }
        array.add(value);
    }

    /**
     * Compares only primitive entries by string value, so the source list stays duplicate-free.
     */
    private static void addUniqueString(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.isJsonPrimitive() && value.equals(element.getAsString())) return;
        }
        array.add(value);
    }


    /**
     * Sorts parsed enchantments into tooltip order. With fewer than two records, no world loaded,
     * or any exception, the list comes back unchanged. Records [Sharpness 5, Unbreaking 3] with
     * the tooltip showing "Unbreaking III" first come back reversed. Unmatched records keep their
     * order at the end.
     */
    private static List<JsonObject> orderEnchantmentsByDisplayedTooltip(ItemStack stack, List<JsonObject> records) {
        if (records.size() < 2) return records;
        try {
            Minecraft client = Minecraft.getInstance();
            if (client.level == null) return records;
            List<Component> tooltip = stack.getTooltipLines(Item.TooltipContext.of(client.level), client.player, TooltipFlag.NORMAL);
            List<JsonObject> remaining = new ArrayList<>(records);
            List<JsonObject> ordered = new ArrayList<>();

            for (Component line : tooltip) {
                String displayed = line.getString().trim();
                for (int i = 0; i < remaining.size(); i++) {
                    JsonObject enchant = remaining.get(i);
                    String name = getJsonString(enchant, "name");
                    int level = getJsonInt(enchant, "level", 1);
                    // Both forms are accepted, so a level-1 enchantment matches whether the
                    // tooltip shows "Mending" or "Mending I".
                    if (displayed.equals(enchantmentLabel(name, level)) || displayed.equals(name + " " + romanNumeral(level))) {
                        ordered.add(enchant);
                        remaining.remove(i);
                        break;
                    }
                }
            }

            // Keep anything we could not match instead of accidentally dropping data.
            ordered.addAll(remaining);
            return ordered;
        } catch (Exception ignored) {
            return records;
        }
    }

    /**
     * Level 1 or lower is shown bare. ("Sharpness", 5) gives "Sharpness V".
     */
    private static String enchantmentLabel(String name, int level) {
        if (level <= 1) return name;
        return name + " " + romanNumeral(level);
    }

    /**
     * Greedy subtraction over the value table: 14 takes X, leaving 4, which takes IV, giving
     * "XIV". Values outside 1 to 3999 come back as decimal digits.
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
     * A missing or non-primitive value gives "". getAsString throws on objects and arrays, and
     * that exception is caught.
     */
    private static String getJsonString(JsonObject object, String key) {
        try {
            return object.has(key) ? object.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A missing key or a value that cannot be read as an int gives the fallback.
     */
    private static int getJsonInt(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Trims and collapses whitespace but keeps case and symbols, since the result is only a JSON
     * key. Null or blank titles become "unknown".
     */
    private static String cleanSourceName(String value) {
        String cleaned = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        return cleaned.isBlank() ? "unknown" : cleaned;
    }

    /**
     * "FIRE aspect" becomes "Fire Aspect". Empty parts from repeated spaces are skipped, so the
     * result has single spaces.
     */
    private static String titleCase(String value) {
        StringBuilder out = new StringBuilder();
        for (String part : value.split(" ")) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) out.append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    /**
     * Each run of disallowed characters becomes one underscore, and edge underscores are trimmed.
     * "Ember Blade (II)" becomes "Ember_Blade_II". File names, fallback keys and upgrade
     * identities all use it.
     */
    private static String sanitize(String value) {
        String cleaned = value.replaceAll("[^A-Za-z0-9._-]+", "_");
        cleaned = cleaned.replaceAll("^_+|_+$", "");
        return cleaned.isBlank() ? "screen" : cleaned;
    }

    /**
     * With no player, as on the title screen, the message is dropped.
     */
    private static void message(Minecraft client, String text) {
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal(text));
        }
    }
}
