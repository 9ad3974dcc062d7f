/*
 * Fills the store for the tests in this package: a src_project bill in app tnd with
 * PdsBillCompTplEdit and PdsCompSetDefaultEdit as plugins, plus its org, two business nodes and
 * registrations. It also loads one component configuration and one default-value configuration.
 * load resets FormRuntime first, so each call starts from this data alone.
 */
package kd.scm.pds.formplugin.edit;

import standin.DataStore;
import standin.FormRuntime;

/** A project bill with a component template, its component configuration and default values. */
final class ComponentData {

    private ComponentData() {
    }

    /**
     * Call this before opening src_project 51, because the reset would drop forms opened earlier.
     */
    static void load() {
        FormRuntime.reset();
        // Configuration 71 for node 11 and component 41 flags header fields qualification and
        // remark, and entry fields prefixed entryentity., as visible, editable, must-input or
        // workflow-hidden. Default configuration 81 gives bidname a value and purentry.unit the
        // value 件, while row M1 of bill 51 already has unit 箱 and M2 has none.
        DataStore.load(("{'entities': [{'id': 'bos_org', 'fields': {'number': 'text'}},"
                + "{'id': 'src_project', 'type': 'bill', 'app': 'tnd', 'fields': {'billno': 'text', 'billstatus': 'combo',"
                + "'bizstatus': 'combo', 'bidname': 'text', 'org': {'type': 'basedata', 'entity': 'bos_org'},"
                + "'defaultvalueconfig': {'type': 'basedata', 'entity': 'pds_defaultvalueconfig'}},"
                + "'entries': {'tplentry': {'fields': {'tmp_bizobject': 'text'}},"
                + "'purentry': {'fields': {'material': 'text', 'qty': 'decimal', 'unit': 'text'}}},"
                + "'operations': {'save': 'save'}, 'plugins': ['kd.scm.pds.formplugin.edit.PdsBillCompTplEdit',"
                + "'kd.scm.pds.formplugin.edit.PdsCompSetDefaultEdit']}],"
                + "'rows': {'bos_org': [{'id': 100, 'number': 'O1'}],"
                + "'pds_biznode': [{'id': 11, 'number': '01', 'bizobject': 'src_project'},"
                + "{'id': 12, 'number': '02', 'bizobject': 'pds_compqualify'}],"
                + "'pds_compreg': [{'id': 41, 'number': 'R1', 'bizobject': 'pds_compqualify', 'biznode': 11},"
                + "{'id': 43, 'number': 'R3', 'bizobject': 'pds_compqualify', 'biznode': 12}],"
                + "'pds_compconfig': [{'id': 71, 'number': 'CC1', 'biznode': 11, 'component': 41, 'entryentity': ["
                + "{'fieldid': 'qualification', 'displayname': '资格条件要求', 'isvisible': true, 'ismustinput': true},"
                + "{'fieldid': 'remark', 'isvisible': false},"
                + "{'fieldid': 'entryentity.certificate', 'fieldname': '证书', 'isvisible': true, 'iseditable': true, 'ismustinput': true},"
                + "{'fieldid': 'entryentity.qty', 'isvisible': true, 'iswfhidden': true}]}],"
                + "'pds_defaultvalueconfig': [{'id': 81, 'entryentity': [{'fieldkey': 'bidname', 'defaultvalue': '年度采购'},"
                + "{'entrykey': 'purentry', 'fieldkey': 'unit', 'defaultvalue': '件'}]}],"
                + "'src_project': [{'id': 51, 'billno': 'P-001', 'billstatus': 'A', 'bizstatus': 'B', 'org': 100,"
                + "'defaultvalueconfig': 81, 'tplentry': [{'tmp_bizobject': 'pds_compqualify'}, {'tmp_bizobject': 'pds_comptplfile'}],"
                + "'purentry': [{'material': 'M1', 'unit': '箱'}, {'material': 'M2'}]}]}}").replace('\'', '"'));
    }
}
