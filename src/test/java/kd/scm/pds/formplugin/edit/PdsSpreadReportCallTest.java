/*
 * Runs the spreadreport operation from three places: the configuration list or form (preview), a
 * bill form and a bill list. Each path opens pds_spreadreport on top and hands it custom
 * parameters named spreadSeed...; the report closes through a callback. Missing selections,
 * unsaved records, bills without qualifying rows and missing configurations each stop with their
 * own tip instead of opening the report. Closing the report with spreadChanges makes the bill lock
 * the scored rows and refresh its entry.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsSpreadReportCallTest {

    @BeforeEach
    void load() {
        SpreadData.load();
    }

    /**
     * Takes the form now on top, requires it to be the report and returns its custom parameters.
     * It must be called right after the operation that opens the report.
     */
    private static Map<String, Object> reportParams() {
        View report = FormRuntime.top();
        assertEquals("pds_spreadreport", report.getEntityId());
        return report.getFormShowParameter().getCustomParams();
    }

    @Test
    void previewOpensTheReportWithTheConfigurationOrSaysWhatIsMissing() {
        View list = FormRuntime.list("pds_spreadconfig");
        list.invokeOperation("spreadreport");
        assertTrue(list.log().contains("tip: 请选择一条配置记录。"));

        // With row 0 selected, the report opens in preview mode for configuration 91. The ids and
        // flags are passed as strings ("91", "true").
        list.selectRows("billlistap", 0);
        list.invokeOperation("spreadreport");
        assertEquals(Arrays.asList("91", "preview", "true"), Arrays.asList(reportParams().get("spreadSeedConfigId"),
                reportParams().get("spreadSeedOpenMode"), reportParams().get("spreadSeedPreview")));

        // A configuration with no primary key cannot be previewed, so the form asks for a save
        // first.
        View unsaved = FormRuntime.open("pds_spreadconfig", null, null);
        unsaved.invokeOperation("spreadreport");
        assertTrue(unsaved.log().contains("tip: 请先保存当前记录。"));
    }

    @Test
    void billOpensTheReportOnItsRowsInNormalStatusWithItsProject() {
        View bill = FormRuntime.open("src_purlist", 61L, null);
        bill.invokeOperation("spreadreport");

        Map<String, Object> params = reportParams();
        // The report receives only M1 and M3 of bill 61's rows, in their order.
        List<Object> materials = FormRuntime.top().getModel().getEntryEntity("entryentity").stream().map(r -> r.get("material"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("M1", "M3"), materials);
        // The project and bill ids are passed as strings, 51 and 61, together with the report
        // title.
        assertEquals(Arrays.asList("51", "61", "采购清单"), Arrays.asList(params.get("spreadSeedProjectObjId"),
                params.get("spreadSeedBillId"), params.get("spreadSeedTitle")));
        // The report's close callback uses the action id spreadReportCallback. This is what the
        // closing test relies on to update the bill.
        assertEquals("spreadReportCallback", FormRuntime.top().getFormShowParameter().getCloseCallBack().getActionId());
    }

    @Test
    void billWithoutProjectOpensTheReportWithoutOne() {
        // Bill 64 is loaded without a project and with one row, M5, in status A.
        DataStore.load("{\"rows\": {\"src_purlist\": [{\"id\": 64, \"entryentity\": [{\"material\": \"M5\", \"entrystatus\": \"A\"}]}]}}");
        FormRuntime.open("src_purlist", 64L, null).invokeOperation("spreadreport");

        // With no project, spreadSeedProjectObjId is absent (null), while the bill id is still
        // passed as 64.
        assertEquals(Arrays.asList(null, "64"), Arrays.asList(reportParams().get("spreadSeedProjectObjId"), reportParams().get("spreadSeedBillId")));
    }

    @Test
    void billWithoutConfigurationOrRowsSaysSo() {
        // Bill 62 has configuration 91 but no rows that qualify, so it gets the no-data tip.
        View bill = FormRuntime.open("src_purlist", 62L, null);
        bill.invokeOperation("spreadreport");
        assertTrue(bill.log().contains("tip: 当前没有符合条件的数据，无法进行此操作。"));

        // Once configuration 91 is deleted, the same bill gets the configuration tip instead, so
        // the configuration is looked for before the rows are checked.
        DataStore.delete("pds_spreadconfig", new QFilter("id", "=", 91L).toArray());
        bill.invokeOperation("spreadreport");
        assertTrue(bill.log().contains("tip: 未找到匹配的报表配置或配置已停用。"));
    }

    @Test
    void listOpensTheReportForTheSelectedBillsWithData() {
        View list = FormRuntime.list("src_purlist");
        // Selecting only list row 1 (bill 62) finds no qualifying rows, so nothing opens.
        list.selectRows("billlistap", 1);
        list.invokeOperation("spreadreport");
        assertTrue(list.log().contains("tip: 当前没有符合条件的数据，无法进行此操作。"));

        // Rows 0 and 1 open one report in fromList mode. The bill ids are joined as 61,62, and the
        // project is 51, taken from bill 61.
        list.selectRows("billlistap", 0, 1);
        list.invokeOperation("spreadreport");
        assertEquals(Arrays.asList("fromList", "61,62", "51"), Arrays.asList(reportParams().get("spreadSeedOpenMode"),
                reportParams().get("spreadSeedPkIds"), reportParams().get("spreadSeedProjectObjId")));
    }

    @Test
    void closingTheReportWithDataLocksTheScoredRowsAndRefreshesTheEntry() {
        View bill = FormRuntime.open("src_purlist", 61L, null);
        bill.invokeOperation("spreadreport");
        View report = FormRuntime.top();
        // Returning spreadChanges and then closing fires the callback on the bill: row 0's value
        // is locked, row 2's is left editable, and the entry is refreshed.
        report.returnDataToParent(Collections.singletonMap("spreadChanges", "1"));
        report.close();

        assertFalse(bill.isEnabled("value[0]"));
        assertTrue(bill.isEnabled("value[2]"));
        assertTrue(bill.log().contains("updateView: entryentity"));
        // The callback does not pass any return data on to the bill.
        assertNull(bill.getReturnData());
    }
}
