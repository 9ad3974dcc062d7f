/*
 * Steps for filling mobile form entries from a data source: prepareEntityType runs when the form's
 * entity type is built, then beforeWrite, then writeRows once per entry, then afterWrite.
 */
package kd.scm.pds.common.mob;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.scm.pds.common.datasource.PdsDataSourceResult;

/**
 * 移动表单分录写入：准备实体类型（动态分录），写入数据源取到的行
 */
public interface IMobEntryWriter {

    void prepareEntityType(GetEntityTypeEventArgs e, PdsDataSourceResult profile);

    void beforeWrite(IFormView view, Set<String> entryKeys, PdsDataSourceResult result);

    void writeRows(IFormView view, String entryKey, List<DynamicObject> rows, Map<String, String> fieldMap,
            PdsDataSourceResult result);

    void afterWrite(IFormView view, Set<String> entryKeys, PdsDataSourceResult result);
}
