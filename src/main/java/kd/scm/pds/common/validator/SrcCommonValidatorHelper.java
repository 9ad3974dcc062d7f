/*
 * Checks a bill's header data against the required flags in its entity metadata and returns one
 * prompt per unfilled field. Entry rows are not examined, and the opKey and view arguments are
 * accepted but not read.
 */
package kd.scm.pds.common.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 通用校验：单据数据按实体元数据的必录字段校验
 */
public final class SrcCommonValidatorHelper {

    private SrcCommonValidatorHelper() {
    }

    /**
     * 校验表头必录字段是否已填
     *
     * @param data 单据数据
     * @param entityId 实体编码，必录字段取自其元数据
     * @param opKey 触发校验的操作
     * @param view 单据界面
     * @return 每个未填必录字段一条提示；都已填时为空列表
     */
    public static List<String> validate(DynamicObject data, String entityId, String opKey, IFormView view) {
        List<String> messages = new ArrayList<>();
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(entityId).getProperties()) {
            // Only DynamicProperty instances can be marked required; the value is read by the
            // property's name from the data.
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isMustInput() && isEmpty(data.get(p.getName()))) {
                messages.add(ResManager.loadKDString("请填写“%s”。", "SrcCommonValidatorHelper_0", "scm-pds-common",
                        p.getDisplayName().toString()));
            }
        }
        return messages;
    }

    private static boolean isEmpty(Object value) {
        // Empty means null, an empty collection, or blank text; a numeric 0 is therefore
        // considered filled.
        return value == null || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || StringUtils.isBlank(value.toString());
    }
}
