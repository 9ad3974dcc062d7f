/*
 * Tests pds_costcompose embedded in cost bill 81. The type defaults to "2", and row amounts are
 * recomputed when quantity, ratio, sub price or row deletion changes them.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import standin.FormRuntime;
import standin.View;

class PdsCostDetailCompEdit2Test {

    @Test
    void compositionDefaultsTheTypeAndRecomputesAmountsOnQuantityRatioSubPriceAndRowDeletion() {
        CostData.load();
        FormRuntime.open("tnd_costdetail", 81L, null);
        View comp = FormRuntime.embed("pds_costcompose", null, null);
        IDataModel model = comp.getModel();
        assertEquals("2", model.getValue("type"));

        // All edits run in one request, so the handlers fire in this order.
        comp.request(v -> {
            model.createNewEntryRow("entryentity");
            model.setValue("taxprice", 10, 0);
            model.setValue("qty", 2, 0);
            model.setValue("ratio", "1.5", 0);
            model.setValue("price", 4, 0);
            model.createNewEntryRow("subentryentity");
            model.setValue("subqty", 3, 0);
            model.setValue("subratio", 1, 0);
            model.setValue("subprice", "2.5", 0);
        });
        // Results use two decimals. taxamount is 10 × 2 × 1.5 = 30.00 and subamount is 3 × 1 × 2.5
        // = 7.50. amount is still 0.00 at this point.
        assertEquals(Arrays.asList(new BigDecimal("0.00"), new BigDecimal("30.00"), new BigDecimal("7.50")),
                Arrays.asList(model.getValue("amount", 0), model.getValue("taxamount", 0), model.getValue("subamount", 0)));

        comp.request(v -> model.createNewEntryRow("entryentity"));
        comp.request(v -> model.deleteEntryRow("entryentity", 1));
        // Deleting row 1 recomputes row 0, giving price 4 × qty 2 × ratio 1.5 = 12.00.
        assertEquals(new BigDecimal("12.00"), model.getValue("amount", 0));
    }
}
