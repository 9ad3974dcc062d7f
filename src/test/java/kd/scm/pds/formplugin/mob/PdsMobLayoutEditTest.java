/*
 * Checks that pds_mobproject, opened on project 51, is filled from pds_datasource configuration 1.
 * Source src_enrollsupplier bills are matched on billid equal to the project id and on the
 * project's org, filtered by the configured condition and ordered by sort rule 31. Their entries
 * become grid rows, and their bidfile attachments feed the panel. A mapping with sourceenable
 * false stays empty, and with no configuration the form keeps its header but gains no entry
 * property.
 */
package kd.scm.pds.formplugin.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsMobLayoutEditTest {

    @BeforeEach
    void load() {
        FormRuntime.reset();
        // Of the five enrollments, the billid 52 one fails the id match, the O2 one fails the org
        // match, and the O1 one enrolled before the condition's cutoff fails the filter. That
        // leaves two bills holding M1, M2 and M3. The nested JSON sits inside string values, so
        // each quote is written \\\" in Java and reaches the loaded JSON as \", which the
        // single-quote swap leaves alone.
        DataStore.load(("{'entities': [{'id': 'src_project', 'type': 'bill', 'fields': {'billno': 'text', 'org': 'text'}},"
                + "{'id': 'src_enrollsupplier', 'type': 'bill', 'fields': {'billid': 'long', 'org': 'text', 'enrolldate': 'date'},"
                + "'entries': {'entryentity': {'fields': {'material': 'text', 'qty': 'decimal', 'bidfile': 'attachment'}}}}],"
                + "'rows': {'src_project': [{'id': 51, 'billno': 'P-001', 'org': 'O1'}],"
                + "'src_enrollsupplier': [{'billid': 51, 'org': 'O1', 'enrolldate': '2024-03-01', 'entryentity': ["
                + "{'material': 'M1', 'qty': 2, 'bidfile': 'f/m1.pdf'}, {'material': 'M2'}]},"
                + "{'billid': 51, 'org': 'O1', 'enrolldate': '2024-05-01', 'entryentity': [{'material': 'M3', 'bidfile': 'f/m3.pdf'}]},"
                + "{'billid': 51, 'org': 'O2', 'enrolldate': '2024-04-01', 'entryentity': [{'material': 'M9'}]},"
                + "{'billid': 51, 'org': 'O1', 'enrolldate': '2023-12-01', 'entryentity': [{'material': 'M8'}]},"
                + "{'billid': 52, 'org': 'O1', 'enrolldate': '2024-06-01', 'entryentity': [{'material': 'M7'}]}],"
                + "'pds_sortrule': [{'id': 31, 'orderby': 'enrolldate desc'}],"
                + "'pds_datasource': [{'id': 1, 'mainobject': 'pds_mobproject', 'entrytype': '1', 'entryentity': ["
                + "{'targetkey': 'entryentity', 'targettype': '1', 'valuetype': '1', 'srcbizobject': 'src_enrollsupplier',"
                + "'sourcekey': 'billid', 'mainkey': 'id', 'sourceenable': true, 'bizentrykey': 'entryentity', 'orderby': 31,"
                + "'condition': '{\\\"filterRow\\\":[{\\\"compareType\\\":\\\">=\\\",\\\"fieldName\\\":\\\"enrolldate\\\",\\\"value\\\":\\\"2024-01-01\\\"}]}',"
                + "'match_json': '[{\\\"queryfield\\\":\\\"org\\\",\\\"valuefield\\\":\\\"org\\\"}]',"
                + "'field_json': '[{\\\"targetfield\\\":\\\"material\\\",\\\"sourcefield\\\":\\\"entryentity.material\\\",\\\"datatype\\\":\\\"0\\\"},"
                + "{\\\"targetfield\\\":\\\"quantity\\\",\\\"sourcefield\\\":\\\"entryentity.qty\\\",\\\"datatype\\\":\\\"3\\\"},"
                + "{\\\"targetfield\\\":\\\"enrolldate\\\",\\\"sourcefield\\\":\\\"enrolldate\\\",\\\"datatype\\\":\\\"4\\\"}]'},"
                + "{'targetkey': 'attachmentpanel', 'targettype': '2', 'valuetype': '1', 'srcbizobject': 'src_enrollsupplier',"
                + "'sourcekey': 'billid', 'mainkey': 'id', 'sourceenable': true,"
                + "'attach_json': '[{\\\"srcentrykey\\\":\\\"entryentity\\\",\\\"srcattfield\\\":\\\"bidfile\\\"}]'},"
                + "{'targetkey': 'supentry', 'targettype': '1', 'valuetype': '1', 'srcbizobject': 'src_enrollsupplier',"
                + "'sourcekey': 'billid', 'mainkey': 'id', 'sourceenable': false,"
                + "'field_json': '[{\\\"targetfield\\\":\\\"supmaterial\\\",\\\"sourcefield\\\":\\\"material\\\"}]'}]}]}}")
                .replace('\'', '"'));
    }

    @Test
    void entriesHoldTheMatchingFilteredSortedSourceEntryRowsWithTheirEntryAndHeaderFields() {
        View form = FormRuntime.open("pds_mobproject", 51L, null);

        List<Object> materials = form.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("material"))
                .collect(Collectors.toList());
        // Sort rule 31 orders by enrolldate descending, so the later bill's M3 leads, followed by
        // M1 and M2 in their entry order.
        assertEquals(Arrays.asList("M3", "M1", "M2"), materials);
        // Row 1 is M1 with qty 2. BigDecimal equals also compares scale, so the stored value must
        // be 2 and not 2.00.
        assertEquals(new BigDecimal("2"), form.getModel().getValue("quantity", 1));
        // Row 2 is M2, which carries its bill's header date. Its source field has no entryentity.
        // prefix, so it is read from the header. The formatting uses the default time zone.
        assertEquals("2024-03-01", new SimpleDateFormat("yyyy-MM-dd").format((Date) form.getModel().getValue("enrolldate", 2)));
        assertTrue(form.getModel().getDataEntityType().findProperty("enrolldate") instanceof DateProp);
        assertTrue(form.getModel().getEntryEntity("supentry").isEmpty());
    }

    @Test
    void attachmentsOfTheMainBillShowInThePanel() {
        View form = FormRuntime.open("pds_mobproject", 51L, null);

        AttachmentPanel panel = form.getControl("attachmentpanel");
        // This mapping names no orderby, and the files come in the order M1's before M3's, the
        // reverse of the grid; M2 has no bidfile.
        assertEquals(Arrays.asList("f/m1.pdf", "f/m3.pdf"), panel.getAttachmentData().stream().map(f -> f.get("url"))
                .collect(Collectors.toList()));
    }

    @Test
    void withoutConfigurationTheFormOpensEmpty() {
        DataStore.delete("pds_datasource", new QFilter("id", "=", 1L).toArray());

        View form = FormRuntime.open("pds_mobproject", 51L, null);

        assertEquals("P-001", form.getModel().getValue("billno"));
        assertEquals(0, form.getModel().getDataEntityType().getProperties().stream()
                .filter(p -> p instanceof EntryProp).count());
    }
}
