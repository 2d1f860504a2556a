package com.zentanex.mysticitems;

import java.util.List;

record MysticCatalogData$1Group(String crateName, int season, List<MysticCatalogData.CatalogItem> items) {}
