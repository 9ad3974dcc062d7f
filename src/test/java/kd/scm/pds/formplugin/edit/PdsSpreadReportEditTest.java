/*
 * Runs the spread report form opened from a bill's spreadreport operation. The report shows one
 * row per material, with price, qty, amount and currency columns suffixed by supplier number, plus
 * a closing total row. Edits are kept and recomputed. Save or submit writes back only cells whose
 * value really changed and returns them as spreadChanges. Export and import go through CSV files
 * keyed by material and supplier number. resetview reloads the report in another configuration,
 * which can switch between grid and spread display. Every test opens the report through report(),
 * so the bill stays as the report's parent view.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsSpreadReportEditTest {

    /**
     * JUnit creates this folder for each test and removes it afterwards. The import files are
     * written into it.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void load() {
        SpreadReportData.load();
    }

    /** Opens the report from this bill and gives the report view. */
    private static View report(String entity, long pk) {
        FormRuntime.open(entity, pk, null).invokeOperation("spreadreport");
        View report = FormRuntime.top();
        assertEquals("pds_spreadreport", report.getEntityId());
        return report;
    }

    private static List<Object> column(View view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * Strips trailing zeros and prints plainly, so a stored 20.00 compares as 20 and 30.00 as 30.
     */
    private static String decimal(View view, String field, int row) {
        return ((BigDecimal) view.getModel().getValue(field, row)).stripTrailingZeros().toPlainString();
    }

    @Test
    void entryGridShowsOneRowPerMaterialAndColumnsPerSupplierWithStylesLocksAndFormulas() {
        View report = report("src_purlist", 61L);

        // Bill 61 quotes M1 from S1 at 10 x 2 and from S2 at 11 x 2, and M3 from S1 at 5 x 4.
        // Amounts are price times qty: 20, 22 and 20. The total row sums each supplier's column,
        // so S1 gives 20 + 20 = 40.
        assertEquals(Arrays.asList("M1", "M3", "合计"), column(report, "entryentity", "material"));
        assertEquals(Arrays.asList("20", "22", "40"),
                Arrays.asList(decimal(report, "amount_S1", 0), decimal(report, "amount_S2", 0), decimal(report, "amount_S1", 2)));
        assertEquals("人民币", report.getModel().getValue("currency_S1", 0));
        assertEquals("#FFF2CC/null", report.getCellStyle("price_S1[0]"));
        // qty and amount are locked for every row. price_S2 is locked only in row 1, because M3
        // has no S2 quote. The hidden currency id column is never shown.
        assertFalse(report.isEnabled("qty_S1") || report.isEnabled("amount_S2") || report.isEnabled("price_S2[1]"));
        assertTrue(report.isEnabled("price_S1") && report.isEnabled("price_S2[0]"));
        assertTrue(report.isVisible("bar_save") && report.isVisible("dataimport"));
        assertFalse(report.isVisible("bar_submit") || report.isVisible("bar_resetview") || report.isVisible("currency_S1_id"));
        IDataModel model = report.getModel();
        // The report header takes project 51 from the bill, the bill's entity as bizobject and
        // configuration 91.
        assertEquals(Arrays.asList(51L, "src_purlist", 91L), Arrays.asList(((DynamicObject) model.getValue("projectid")).getPkValue(),
                model.getValue("bizobject"), ((DynamicObject) model.getValue("configscheme")).getPkValue()));
    }

    @Test
    void anEditedCellIsKeptAndRecomputedAndAButtonCellTakesThePickedValue() {
        View report = report("src_purlist", 61L);

        // A price of 12 with qty 2 gives an amount of 24. The qty edit is refused as locked, so
        // qty stays 2 and the total becomes 24 + 20 = 44.
        report.editCell("price_S1", 0, "12");
        report.editCell("qty_S1", 0, "9");
        assertEquals("24", decimal(report, "amount_S1", 0));
        assertEquals("44", decimal(report, "amount_S1", 2));
        assertTrue(report.log().contains("cell: qty_S1[0] is locked"));

        // A button cell opens the bd_currency picker. Picking row 1 fills both the shown name and
        // the hidden id column (2) and leaves the earlier price edit in place.
        report.clickCell("currency_S2", 0);
        View f7 = FormRuntime.top();
        assertEquals("bd_currency", f7.getEntityId());
        f7.pick(1);
        assertEquals(Arrays.asList("美元", 2L), Arrays.asList(report.getModel().getValue("currency_S2", 0),
                report.getModel().getValue("currency_S2_id", 0)));
        assertEquals("12", decimal(report, "price_S1", 0));
    }

    @Test
    void submitWritesTheScoresBackMarksTheRowsSubmitsTheBillAndCloses() {
        View report = report("src_scoreassist", 71L);
        View bill = (View) report.getParentView();
        // Row 0 of the report maps to the bill's second score row. Only that row receives 85 and
        // is marked scored, while the first keeps an empty value.
        report.editCell("value_S2", 0, "85");

        report.invokeOperation("submit");

        assertEquals(Arrays.asList("", "85"), column(bill, "score_entry", "value"));
        assertEquals(Arrays.asList(false, true), column(bill, "score_entry", "scorerscored"));
        assertEquals("B", DataStore.find("src_scoreassist", 71L).getString("billstatus"));
        // The change list prints field[row]: old -> new, and the empty old value leaves two spaces
        // before the arrow.
        assertEquals("[value[1]:  -> 85]", ((Map<?, ?>) report.getReturnData()).get("spreadChanges").toString());
        assertTrue(report.isClosed());

        // Saving a freshly opened report with no edits still closes it, but returns nothing.
        View unchanged = report("src_scoreassist", 71L);
        unchanged.invokeOperation("save");
        assertTrue(unchanged.isClosed());
        assertNull(unchanged.getReturnData());
    }

    @Test
    void exportWritesTheRowsToAFileAndImportReadsChangedPricesBack() throws Exception {
        View report = report("src_purlist", 61L);
        report.invokeOperation("dataexport");
        // The export logs the written file as download: followed by the path. The 10-character
        // prefix is cut off to read the file.
        String download = report.log().stream().filter(l -> l.startsWith("download: ")).findFirst().get();
        List<String> lines = Files.readAllLines(Paths.get(download.substring(10)), StandardCharsets.UTF_8);
        // One line is written per quote, not per report row, and the total row is not exported.
        // The amount is written as 0, and the currency only where it is set.
        assertEquals(Arrays.asList("material,supplier.number,supplier.name,price,qty,amount,currency", "M1,S1,甲,10,2,0,人民币",
                "M1,S2,乙,11,2,0,", "M3,S1,甲,5,4,0,"), lines);

        // M3,S1 asks for price 6 and qty 99. M9 matches no row and is ignored, so one row is
        // updated.
        Path file = Files.write(dir.resolve("prices.csv"), Arrays.asList(lines.get(0), "M3,S1,甲,6,99,0,人民币", "M9,S1,甲,1,1,1,"));
        report.invokeOperation("dataimport");
        FormRuntime.top().upload("attachmentpanelap", file);
        FormRuntime.top().itemClick("toolbarap", "btnok");

        assertTrue(report.log().contains("success: 导入成功，共更新1行数据。"));
        // Only the price is taken: qty stays 4 because it is locked, and the amount is recomputed
        // as 6 x 4 = 24.
        assertEquals(Arrays.asList("6", "4", "24"),
                Arrays.asList(decimal(report, "price_S1", 1), decimal(report, "qty_S1", 1), decimal(report, "amount_S1", 1)));
    }

    @Test
    void resetViewOffersTheOtherConfigurationsAndReloadsTheReportInThePickedOne() {
        // Bill 63's configuration shows the spread panel and offers resetview.
        View report = report("src_purlist", 63L);
        assertTrue(report.isVisible("flex_spread") && report.isVisible("bar_resetview"));

        report.invokeOperation("resetview");
        View f7 = FormRuntime.top();
        // The picker lists the other configurations, 93 and 94.
        assertEquals(Arrays.asList(93L, 94L), f7.getListRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        f7.pick(0);

        // Configuration 93 replaces the caption and rows (M5, M6) and hides the spread panel.
        assertFalse(report.isVisible("flex_spread"));
        assertEquals("清单明细", report.getFormShowParameter().getCaption());
        assertEquals(Arrays.asList("M5", "M6"), column(report, "entryentity", "material"));
        assertEquals(93L, ((DynamicObject) report.getModel().getValue("configscheme")).getPkValue());
    }

    @Test
    void aPreviewShowsNoSaveButtonAlsoAfterALaterRequest() {
        // Opened as a preview from the configuration list, the report hides save.
        View list = FormRuntime.list("pds_spreadconfig");
        list.selectRows("billlistap", 1);
        list.invokeOperation("spreadreport");
        View report = FormRuntime.top();
        assertFalse(report.isVisible("bar_save"));

        report.invokeOperation("resetview");
        // Picking configuration 94 through resetview reloads the report but must keep save hidden.
        FormRuntime.top().pick(1);
        assertEquals(94L, ((DynamicObject) report.getModel().getValue("configscheme")).getPkValue());
        assertFalse(report.isVisible("bar_save"));
    }

    @Test
    void spreadModeWritesBackOnlyTheCellsThatReallyChangedOnSave() {
        View report = report("src_purlist", 63L);
        View bill = (View) report.getParentView();
        // Spread cells are addressed by row and column. Cell [1,1] is locked, so 9 is refused.
        // [1,2] changes the first bill row's price from 7 to 8. [2,2] enters 30.00, which equals
        // the stored 30.
        report.editSpreadCell("spreadap", 1, 1, "9");
        report.editSpreadCell("spreadap", 1, 2, "8");
        report.editSpreadCell("spreadap", 2, 2, "30.00");

        report.invokeOperation("save");

        assertTrue(report.log().contains("spread: spreadap[1,1] is locked"));
        assertEquals(Arrays.asList("8", "30"), Arrays.asList(decimal(bill, "price", 0), decimal(bill, "price", 1)));
        // Because 30.00 compares equal to 30, only price[0] is reported and written as a change.
        assertEquals("[price[0]: 7 -> 8]", ((Map<?, ?>) report.getReturnData()).get("spreadChanges").toString());
        assertTrue(report.isClosed());
    }

    @Test
    void aCellEditedBackToItsValueIsNoChange() {
        View report = report("src_purlist", 61L);
        report.editCell("price_S1", 0, "12");
        // Putting back 10.00 equals the original 10, so save finds no change, closes the report
        // and returns nothing.
        report.editCell("price_S1", 0, "10.00");

        report.invokeOperation("save");

        assertTrue(report.isClosed());
        assertNull(report.getReturnData());
    }

    @Test
    void anImportFileWithoutTheRowColumnsIsRefusedWithItsTip() throws Exception {
        View report = report("src_purlist", 61L);
        report.invokeOperation("dataimport");
        // The file lacks the material column, so it cannot be matched to rows and is refused as a
        // whole.
        FormRuntime.top().upload("attachmentpanelap", Files.write(dir.resolve("bad.csv"), Arrays.asList("supplier.number,price", "S1,3")));
        FormRuntime.top().itemClick("toolbarap", "btnok");

        assertTrue(report.log().contains("message: 导入文件缺少列：material。"));
        // The refused import leaves every price as it was, so price_S1 in row 0 is still 10.
        assertEquals("10", decimal(report, "price_S1", 0));
    }
}
