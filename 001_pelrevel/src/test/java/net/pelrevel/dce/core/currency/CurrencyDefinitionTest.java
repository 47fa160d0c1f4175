/*
 * Checks that CurrencyDefinition.fromJson returns null or normalised values, and checks the
 * index's save, reload and lookup rules. The index test points DochiEditorPaths at a temporary
 * root, then saves, reloads and looks up through static index state. Order matters there, because
 * each save or reload sees what earlier steps stored.
 */
package net.pelrevel.dce.core.currency;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.pelrevel.dce.core.DochiEditorPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading a currency definition (death rules, physical coin, conversions) and the index's save and lookup rules. */
class CurrencyDefinitionTest {
    static CurrencyDefinition parse(String json) {
        // Every single quote becomes a double quote, so values in these tests cannot contain an
        // apostrophe.
        return CurrencyDefinition.fromJson(json.replace('\'', '"'));
    }

    @Test
    void definitionParsing() {
        // Input without an id, and an array root, both parse to null.
        assertNull(parse("{'name':'No id'}"));
        assertNull(parse("['gold']"));
        // Here the blank name falls back to the id, and ' lose ' becomes LOSE with a 100 percent
        // loss. The coin id becomes gold_item, and unit value 0 rises to 1. The conversion entry
        // with an empty itemId is dropped, but the nugget keeps unit value 0.
        CurrencyDefinition lose = parse("{'id':'gold','name':' ','deathRule':' lose ','physicalItem':{'enabled':true,'unitValue':0},"
                + "'conversionItems':[{'itemId':''},{'itemId':'minecraft:gold_nugget','unitValue':0}]}");
        assertEquals("gold", lose.name());
        assertEquals("LOSE", lose.deathRule());
        assertEquals(100, lose.deathLossPercent());
        assertEquals("gold_item", lose.physicalItemId());
        assertEquals("gold", lose.physicalItemName());
        assertEquals(1, lose.physicalItemValue());
        assertEquals(1, lose.conversionItems().size());
        assertEquals(0, lose.conversionItems().get(0).unitValue());
        // The loss percent is clamped to 0..100: 150 gives 100 and -5 gives 0.
        assertEquals(100, parse("{'id':'a','deathRule':'LOSE','deathLossPercent':150}").deathLossPercent());
        assertEquals(0, parse("{'id':'a','deathRule':'LOSE','deathLossPercent':-5}").deathLossPercent());
        // The unknown rule drop becomes KEEP.
        CurrencyDefinition keep = parse("{'id':'a','deathRule':'drop','deathLossPercent':30}");
        assertEquals("KEEP", keep.deathRule());
        // With no rule the percent is 0, while LOSE with no percent gives 100.
        assertEquals(0, parse("{'id':'a'}").deathLossPercent());
    }

    /** Ids and physical coin ids must be valid and unique; a broken or duplicate file is skipped on reload; exact NBT wins a conversion lookup. */
    @Test
    void indexSaveAndLookupRules(@TempDir Path dir) throws Exception {
        DochiEditorPaths.setServerGameRoot(dir);
        // Gold Coins has an uppercase letter and a space, so the id is rejected.
        assertEquals(CurrencyDefinitionIndex.SaveStatus.INVALID_ID, CurrencyDefinitionIndex.create("Gold Coins", "Gold").status());
        assertEquals(CurrencyDefinitionIndex.SaveStatus.OK, CurrencyDefinitionIndex.save(parse(
                "{'id':'gold','physicalItem':{'enabled':true},'conversionItems':[{'itemId':'minecraft:gold_nugget','unitValue':2}]}")).status());
        assertEquals(CurrencyDefinitionIndex.SaveStatus.DUPLICATE, CurrencyDefinitionIndex.create("gold", "Again").status());
        assertEquals(CurrencyDefinitionIndex.SaveStatus.DUPLICATE_PHYSICAL_ID, CurrencyDefinitionIndex.save(parse(
                "{'id':'silver','physicalItem':{'enabled':true,'id':'gold_item'}}")).status());
        assertEquals(CurrencyDefinitionIndex.SaveStatus.INVALID_PHYSICAL_ID, CurrencyDefinitionIndex.save(parse(
                "{'id':'silver','physicalItem':{'enabled':true,'id':'Silver Coin'}}")).status());
        // Silver has no coin, and its nugget entry carries NBT, so the same item id now maps to
        // two currencies.
        assertEquals(CurrencyDefinitionIndex.SaveStatus.OK, CurrencyDefinitionIndex.save(parse(
                "{'id':'silver','conversionItems':[{'itemId':'minecraft:gold_nugget','nbt':'{shiny:1}','unitValue':9}]}")).status());
        Path folder = dir.resolve("config/dochi_rpg_maker/currency/definitions");
        Files.writeString(folder.resolve("zz_copy.json"), "{\"id\":\"gold\"}");
        Files.writeString(folder.resolve("zz_broken.json"), "{");
        // Expects 2 and 2: gold and silver load, while the repeated gold file and the broken file
        // are skipped.
        assertEquals(new CurrencyDefinitionIndex.ReloadResult(2, 2), CurrencyDefinitionIndex.reload());
        assertEquals("gold", CurrencyDefinitionIndex.getByPhysicalItemId("gold_item").id());
        // An exact NBT match picks silver with 9. Other NBT falls back to gold's plain entry with
        // 2.
        assertEquals(9, CurrencyDefinitionIndex.firstByConversionItem("minecraft:gold_nugget", "{shiny:1}").unitValue());
        assertEquals(2, CurrencyDefinitionIndex.firstByConversionItem("minecraft:gold_nugget", "{other:1}").unitValue());
    }
}
