/*
 * Resets the runtime and then loads the fixture for the spread report tests: suppliers S1 and S2,
 * two currencies, purchase lists 61 (on project 51) and 63 (no project), score sheet 71 and report
 * configurations 91 to 95. All five configurations are enabled and differ in column grouping,
 * spreading, write-back and which fields take role 1, 2 or 3. The JSON uses single quotes that
 * load turns into double quotes, so names and titles must not contain an apostrophe.
 */
package kd.scm.pds.formplugin.edit;

import standin.DataStore;
import standin.FormRuntime;

/**
 * Purchase lists of a project (quotes of two suppliers per material) and a score sheet, with the report configurations:
 * 91 entry grid by supplier for the project, 92 and 94 spread, 93 plain entry grid, 95 the score sheet by supplier.
 */
final class SpreadReportData {

    private SpreadReportData() {
    }

    static void load() {
        FormRuntime.reset();
        // List 61 gives configuration 91 three material rows. M1 has quotes from both suppliers
        // (qty 2 at 10 from S1, qty 2 at 11 from S2), while M2 and M3 come from S1 only, so
        // grouped by supplier those rows have nothing for S2. No amount is stored, and 91's
        // formula qty*price makes the amounts 20, 22, 60 and 20. Only the first M1 row has a
        // currency, CNY, and M2 alone has status B. List 63 has no project; 91 names project 51,
        // and 92 to 94 name none. Score sheet 71 has one price index row per supplier, both
        // without a value.
        DataStore.load(("{'entities': [{'id': 'src_project', 'type': 'bill', 'fields': {'billno': 'text'}},"
                + "{'id': 'bd_supplier', 'type': 'base', 'fields': {'number': 'text', 'name': 'text'}},"
                + "{'id': 'bd_currency', 'type': 'base', 'fields': {'number': 'text', 'name': 'text'}},"
                + "{'id': 'src_purlist', 'type': 'bill', 'fields': {'project': {'type': 'basedata', 'entity': 'src_project'}},"
                + "'entries': {'entryentity': {'fields': {'material': 'text', 'supplier': {'type': 'basedata', 'entity': 'bd_supplier'},"
                + "'qty': 'decimal', 'price': 'decimal', 'amount': 'decimal', 'currency': {'type': 'basedata', 'entity': 'bd_currency'},"
                + "'entrystatus': 'combo'}}}, 'operations': {'spreadreport': 'donothing'},"
                + "'plugins': ['kd.scm.pds.formplugin.edit.PdsSpreadReportCall']},"
                + "{'id': 'src_scoreassist', 'type': 'bill', 'fields': {'project': {'type': 'basedata', 'entity': 'src_project'},"
                + "'billstatus': 'combo'}, 'entries': {'score_entry': {'fields': {'index': 'text',"
                + "'supplier': {'type': 'basedata', 'entity': 'bd_supplier'}, 'value': 'text', 'scorerscored': 'boolean'}}},"
                + "'operations': {'submit': 'submit', 'spreadreport': 'donothing'},"
                + "'plugins': ['kd.scm.pds.formplugin.edit.PdsSpreadReportCall']}],"
                + "'rows': {'src_project': [{'id': 51}],"
                + "'bd_supplier': [{'id': 1, 'number': 'S1', 'name': '甲'}, {'id': 2, 'number': 'S2', 'name': '乙'}],"
                + "'bd_currency': [{'id': 1, 'number': 'CNY', 'name': '人民币'}, {'id': 2, 'number': 'USD', 'name': '美元'}],"
                + "'src_purlist': [{'id': 61, 'project': 51, 'entryentity': ["
                + "{'material': 'M1', 'supplier': 1, 'qty': 2, 'price': 10, 'currency': 1, 'entrystatus': 'A'},"
                + "{'material': 'M1', 'supplier': 2, 'qty': 2, 'price': 11, 'entrystatus': 'A'},"
                + "{'material': 'M2', 'supplier': 1, 'qty': 3, 'price': 20, 'entrystatus': 'B'},"
                + "{'material': 'M3', 'supplier': 1, 'qty': 4, 'price': 5, 'entrystatus': 'A'}]},"
                + "{'id': 63, 'entryentity': [{'material': 'M5', 'supplier': 1, 'qty': 6, 'price': 7, 'entrystatus': 'A'},"
                + "{'material': 'M6', 'supplier': 2, 'qty': 1, 'price': 30, 'entrystatus': 'A'}]}],"
                + "'src_scoreassist': [{'id': 71, 'project': 51, 'billstatus': 'A', 'score_entry': ["
                + "{'index': '价格', 'supplier': 1}, {'index': '价格', 'supplier': 2}]}],"
                + "'pds_spreadconfig': [{'id': 91, 'number': 'SC1', 'bizobject': 'src_purlist', 'entrykey': 'entryentity',"
                + "'enable': '1', 'project': 51, 'title': '报价对比', 'writeback': true, 'totalrow': true,"
                + "'colgroupfield': 'supplier.name', 'colgroupcodefield': 'supplier.number', 'entryentity': ["
                + "{'fieldname': 'material', 'role': '1'}, {'fieldname': 'supplier', 'role': '2', 'datatype': '8'},"
                + "{'fieldname': 'price', 'role': '3', 'datatype': '3', 'style': '#FFF2CC'},"
                + "{'fieldname': 'qty', 'role': '3', 'datatype': '3', 'locked': true},"
                + "{'fieldname': 'amount', 'role': '3', 'datatype': '3', 'formula': 'qty*price'},"
                + "{'fieldname': 'currency', 'role': '3', 'datatype': '8', 'basedataentity': 'bd_currency', 'buttonedit': true}]},"
                + "{'id': 92, 'number': 'SC2', 'bizobject': 'src_purlist', 'entrykey': 'entryentity', 'enable': '1',"
                + "'isspread': true, 'writeback': true, 'entryentity': [{'fieldname': 'material', 'role': '1'},"
                + "{'fieldname': 'qty', 'role': '3', 'locked': true}, {'fieldname': 'price', 'role': '3'}]},"
                + "{'id': 93, 'number': 'SC3', 'bizobject': 'src_purlist', 'entrykey': 'entryentity', 'enable': '1',"
                + "'title': '清单明细', 'entryentity': [{'fieldname': 'material', 'role': '1'}, {'fieldname': 'price', 'role': '3'}]},"
                + "{'id': 94, 'number': 'SC4', 'bizobject': 'src_purlist', 'entrykey': 'entryentity', 'enable': '1',"
                + "'isspread': true, 'writeback': true, 'entryentity': [{'fieldname': 'price', 'role': '3'}]},"
                + "{'id': 95, 'number': 'SC5', 'bizobject': 'src_scoreassist', 'entrykey': 'score_entry', 'enable': '1',"
                + "'writeback': true, 'colgroupfield': 'supplier.name', 'colgroupcodefield': 'supplier.number', 'entryentity': ["
                + "{'fieldname': 'index', 'role': '1'}, {'fieldname': 'supplier', 'role': '2', 'datatype': '8'},"
                + "{'fieldname': 'value', 'role': '3'}]}]}}").replace('\'', '"'));
    }
}
