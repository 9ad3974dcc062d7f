/*
 * Seeds the shared store for the cost-detail tests: load resets the form runtime, then loads one
 * JSON document holding entity metadata and rows. Every cost test calls it first, so each starts
 * from the same projects, cost models, purchase lists, bill 81 and component 91.
 */
package kd.scm.pds.formplugin.edit;

import standin.DataStore;
import standin.FormRuntime;

/** Rows of the cost tests: projects with and without cost detail, cost models, a purchase list and a supplier's cost detail bill. */
final class CostData {

    /**
     * Only the static load method is meant to be used, so no instances are made.
     */
    private CostData() {
    }

    static void load() {
        FormRuntime.reset();
        // The JSON is written with single quotes and made valid by the closing replace('\'', '"'),
        // so no value may contain an apostrophe. Key facts: project 51 has enablecostdetail '2'
        // and project 52 has '1'. List 71 belongs to 51 and list 72 to 52. Model 61 is enabled for
        // group 201 with items A (qty 1, ratio 1) and B (qty 2, ratio 0.5). Model 62 is enabled
        // for material 302, and 63 is disabled. Rows 0–1 of list 71 use model 61, row 2 uses 62
        // and row 3 has none.
        DataStore.load(("{'entities': ["
                + "{'id': 'src_project', 'type': 'bill', 'app': 'src', 'fields': {'billstatus': 'combo', 'enablecostdetail': 'combo'}},"
                + "{'id': 'bd_currency', 'type': 'base'}, {'id': 'bd_materialgroup', 'type': 'base'}, {'id': 'bd_supplier', 'type': 'base'},"
                + "{'id': 'bd_material', 'type': 'base', 'fields': {'group': {'type': 'basedata', 'entity': 'bd_materialgroup'}}},"
                + "{'id': 'tnd_costdetail', 'type': 'bill', 'app': 'tnd', 'fields': {'billstatus': 'combo', 'taxtype': 'combo',"
                + " 'ischanged': 'boolean', 'project': {'type': 'basedata', 'entity': 'src_project'},"
                + " 'purlist': {'type': 'basedata', 'entity': 'pds_purlist'}, 'currency': {'type': 'basedata', 'entity': 'bd_currency'}}}],"
                + "'rows': {'bd_currency': [{'id': 1}], 'bd_materialgroup': [{'id': 201}, {'id': 202}], 'bd_supplier': [{'id': 401}, {'id': 402}],"
                + "'bd_material': [{'id': 301, 'group': 201}, {'id': 302, 'group': 202}, {'id': 303, 'group': 201}],"
                + "'src_project': [{'id': 51, 'enablecostdetail': '2'}, {'id': 52, 'enablecostdetail': '1'}],"
                + "'pds_costmodel': [{'id': 61, 'enable': '1', 'groups': [201], 'entryentity': [{'costitem': 'A', 'qty': 1, 'ratio': 1},"
                + " {'costitem': 'B', 'qty': 2, 'ratio': 0.5}]}, {'id': 62, 'enable': '1', 'materials': [302], 'entryentity': [{'qty': 1, 'ratio': 1}]},"
                + " {'id': 63, 'enable': '0', 'groups': [201]}],"
                + "'pds_purlist': [{'id': 71, 'billstatus': 'A', 'project': 51, 'entrystatus': 'A', 'entryentity': ["
                + " {'material': 301, 'category': 201, 'supplier': 401, 'costmodel': 61}, {'material': 303, 'category': 201, 'supplier': 402, 'costmodel': 61},"
                + " {'material': 302, 'category': 202, 'supplier': 401, 'costmodel': 62}, {'material': 302, 'category': 202}]},"
                + " {'id': 72, 'billstatus': 'A', 'project': 52, 'entryentity': [{'material': 301, 'costmodel': 61}]}],"
                + "'tnd_costdetail': [{'id': 81, 'billstatus': 'A', 'taxtype': '2', 'project': 51, 'purlist': 71, 'currency': 1}],"
                + "'pds_costdetailcomp': [{'id': 91, 'entryentity': [{'costitem': 'A', 'ischanged': false}, {'costitem': 'B', 'ischanged': false}]}]}}")
                .replace('\'', '"'));
    }
}
