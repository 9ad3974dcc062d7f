/*
 * Tests the cost-model features of purchase list 71 inside project 51. Batch quotation of the
 * selected rows opens pds_costquotation and, on btnok, writes the computed prices back. Unusable
 * selections give tips. The costmodel picker is filtered by material or category. A submitted list
 * opens the quotation read-only through its link, and list 72 hides the cost fields.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormRuntime;
import standin.View;

class PdsCostModelEditTest {

    private View purlist;

    @BeforeEach
    void openPurchaseListInProject() {
        CostData.load();
        FormRuntime.open("src_project", 51L, null);
        purlist = FormRuntime.embed("pds_purlist", 71L, null);
    }

    @Test
    void batchCostQuotationOfTheSelectedRowsIsWrittenBackIntoThePurchaseList() {
        // These show because project 51 has enablecostdetail '2'.
        assertTrue(purlist.isVisible("costdetail") && purlist.isVisible("batchcostmodel"));
        purlist.selectRows("entryentity", 0, 1);
        purlist.invokeOperation("batchcostmodel");
        View quotation = FormRuntime.top();
        // Four quotation rows come from two selected rows times model 61's two cost items.
        assertEquals(Arrays.asList("pds_costquotation", 4, true), Arrays.asList(quotation.getEntityId(),
                quotation.getModel().getEntryRowCount("entryentity"), quotation.isVisible("supplier")));

        quotation.request(v -> {
            v.getModel().setValue("price", 100, 0);
            v.getModel().setValue("taxprice", 113, 0);
            v.getModel().setValue("price", 20, 1);
            v.getModel().setValue("price", 90, 2);
        });
        quotation.click("btnok");

        List<DynamicObject> rows = purlist.getModel().getEntryEntity("entryentity");
        // Each list price is the sum of price × qty × ratio over the row's items. Row 0: 100 × 1 ×
        // 1 + 20 × 2 × 0.5 = 120. Tax price: 113 × 1 × 1 = 113. Row 1: 90 × 1 × 1 = 90, plus
        // nothing for B.
        assertEquals(Arrays.asList(new BigDecimal("120.0"), new BigDecimal("113.0"), new BigDecimal("90.0")),
                Arrays.asList(rows.get(0).get("price"), rows.get(0).get("taxprice"), rows.get(1).get("price")));
    }

    @Test
    void selectionsThatCannotBeQuotedGiveTips() {
        // Three cases in order: no selection, rows 0 and 2 with models 61 and 62, and row 3 with
        // no model. Each gives its own tip.
        purlist.invokeOperation("batchcostmodel");
        purlist.selectRows("entryentity", 0, 2);
        purlist.invokeOperation("batchcostmodel");
        purlist.selectRows("entryentity", 3);
        purlist.invokeOperation("batchcostmodel");

        assertTrue(purlist.log().containsAll(Arrays.asList("tip: 请选择分录后再进行操作。",
                "tip: 批量操作时，每次只能处理一种成本结构，请选择相同成本结构的分录进行操作。", "tip: 您所选分录的成本结构均为空，不能维护成本明细。")));
        assertSame(purlist, FormRuntime.top());
    }

    @Test
    void costModelPickerOffersTheEnabledModelsOfTheRowsMaterialOrCategory() {
        // Row 0 (material 301, group 201) gets 61, because 63 also matches the group but is
        // disabled. Row 2 (material 302) gets 62 by material.
        assertEquals(Arrays.asList(61L), pks(purlist.f7("costmodel", 0)));
        assertEquals(Arrays.asList(62L), pks(purlist.f7("costmodel", 2)));
    }

    @Test
    void submittedPurchaseListOpensTheQuotationReadOnlyByItsLink() {
        purlist.invokeOperation("submit");

        // Row 2's model 62 has one item, hence one quotation row.
        purlist.link("costdetail", 2);

        View quotation = FormRuntime.top();
        assertEquals(1, quotation.getModel().getEntryRowCount("entryentity"));
        assertFalse(quotation.isEnabled("entryentity") || quotation.isVisible("btnok") || quotation.isVisible("supplier"));
        assertEquals("view", quotation.getFormShowParameter().getCloseCallBack().getActionId());
    }

    @Test
    void withoutCostDetailInTheProjectTheFieldsHideAndTheLinkDoesNothing() {
        // List 72 belongs to project 52, whose enablecostdetail is '1'.
        View other = FormRuntime.embed("pds_purlist", 72L, null);

        other.link("costdetail", 0);

        assertFalse(other.isVisible("costmodel") || other.isVisible("costdetail") || other.isVisible("batchcostmodel"));
        assertSame(other, FormRuntime.top());
    }

    /**
     * Pks of the given rows, in row order.
     */
    private static List<Object> pks(List<DynamicObject> rows) {
        return Arrays.asList(rows.stream().map(DynamicObject::getPkValue).toArray());
    }
}
