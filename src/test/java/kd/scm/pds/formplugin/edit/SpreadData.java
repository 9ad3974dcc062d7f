/*
 * Loads the spread-report fixture: project P-001, and purchase list 61 on it with entries M1, M2
 * and M3 in statuses A, B and A, where only M1 is scored. It also loads list 62 with no project,
 * and one enabled report configuration 91 on src_purlist's entryentity whose only field, material,
 * has role 1.
 */
package kd.scm.pds.formplugin.edit;

import standin.DataStore;
import standin.FormRuntime;

/** A purchase list bill of a project, with entry statuses and scored rows, and its report configuration. */
final class SpreadData {

    private SpreadData() {
    }

    static void load() {
        FormRuntime.reset();
        // The JSON is written with single quotes, and every one is swapped for a double quote
        // before DataStore.load, so no value here may contain an apostrophe. PdsSpreadReportCall
        // is registered as both the form and the list plug-in of src_purlist.
        DataStore.load(("{'entities': [{'id': 'src_project', 'name': '寻源项目', 'type': 'bill', 'fields': {'billno': 'text'}},"
                + "{'id': 'src_purlist', 'name': '采购清单', 'type': 'bill', 'fields': {'billno': 'text',"
                + "'project': {'type': 'basedata', 'entity': 'src_project'}}, 'entries': {'entryentity': {'fields': {"
                + "'material': 'text', 'entrystatus': 'combo', 'scorerscored': 'boolean', 'value': 'decimal'}}},"
                + "'operations': {'spreadreport': 'donothing'}, 'plugins': ['kd.scm.pds.formplugin.edit.PdsSpreadReportCall'],"
                + "'listPlugins': ['kd.scm.pds.formplugin.edit.PdsSpreadReportCall']}],"
                + "'rows': {'src_project': [{'id': 51, 'billno': 'P-001'}],"
                + "'src_purlist': [{'id': 61, 'project': 51, 'entryentity': [{'material': 'M1', 'entrystatus': 'A', 'scorerscored': true},"
                + "{'material': 'M2', 'entrystatus': 'B'}, {'material': 'M3', 'entrystatus': 'A'}]},"
                + "{'id': 62, 'entryentity': [{'material': 'M4', 'entrystatus': 'B'}]}],"
                + "'pds_spreadconfig': [{'id': 91, 'number': 'SC1', 'bizobject': 'src_purlist', 'entrykey': 'entryentity',"
                + "'enable': '1', 'entryentity': [{'fieldname': 'material', 'role': '1'}]}]}}").replace('\'', '"'));
    }
}
