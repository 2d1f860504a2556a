package com.zentanex.mysticitems;

import java.util.List;

record MysticCatalogData$2Group(String chestName, int season, List<MysticCatalogData.CatalogItem> normalItems, List<MysticCatalogData.CatalogItem> upgradeItems) {}
