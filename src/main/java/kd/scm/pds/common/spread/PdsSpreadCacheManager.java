package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.entity.property.EntryProp;

/**
 * 报表运行参数缓存与恢复种子
 */
public class PdsSpreadCacheManager {

    /** 分录状态字段 */
    public static final String ENTRY_STATUS = "entrystatus";
    /** 参与分析的分录状态：正常 */
    public static final String VALID_ENTRY_STATUS = "A";

    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    private PdsSpreadCacheManager() {
    }

    /**
     * 缓存运行参数（含配置、单据等对象）
     *
     * @return 缓存键
     */
    public static String cacheParams(Map<String, Object> runtimeParams) {
        String key = UUID.randomUUID().toString();
        PARAMS.put(key, runtimeParams);
        return key;
    }

    /**
     * 读取缓存的运行参数（不移除）
     *
     * @return 运行参数，键为空或已失效时为 null
     */
    public static Map<String, Object> peekParams(String key) {
        return key == null ? null : PARAMS.get(key);
    }

    /**
     * 写入恢复用的种子参数：缓存丢失时报表据此重新取配置与数据
     */
    public static void writeRecoverySeeds(Map<String, Object> customParams, Map<String, Object> runtimeParams,
            PdsSpreadFullConfig config, IFormView openerView) {
        customParams.put("spreadSeedConfigId", String.valueOf(config.getConfigId()));
        customParams.put("spreadSeedTitle", config.getTitle());
        customParams.put("spreadSeedEntityKey", config.getEntityKey());
        customParams.put("spreadSeedOpenMode", runtimeParams.get("openMode"));
        customParams.put("spreadSeedPreview", String.valueOf(Boolean.TRUE.equals(runtimeParams.get("previewMode"))));
        Object project = runtimeParams.get("spreadProjectObj");
        if (project instanceof DynamicObject) {
            customParams.put("spreadSeedProjectObjId", String.valueOf(((DynamicObject) project).getPkValue()));
        }
        Object pkIds = runtimeParams.get("pkIds");
        if (pkIds instanceof Object[]) {
            List<String> ids = new ArrayList<>();
            for (Object pk : (Object[]) pkIds) {
                ids.add(String.valueOf(pk));
            }
            customParams.put("spreadSeedPkIds", String.join(",", ids));
        }
        if ("withData".equals(runtimeParams.get("openMode"))) {
            customParams.put("spreadSeedBillId", String.valueOf(openerView.getModel().getDataEntity().getPkValue()));
        }
    }

    /**
     * 分录状态过滤：只取正常状态的分录行
     */
    public static QFilter buildEntryStatusQFilter() {
        return new QFilter("entryentity." + ENTRY_STATUS, "=", VALID_ENTRY_STATUS);
    }

    /**
     * 配置的分录是否有分录状态字段
     */
    public static boolean hasEntryStatusField(PdsSpreadFullConfig config) {
        if (config.getEntryEntityKey() == null) {
            return false;
        }
        Object entry = MetadataServiceHelper.getDataEntityType(config.getEntityKey()).getProperties().get(config.getEntryEntityKey());
        return entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(ENTRY_STATUS) != null;
    }

    /**
     * 只留正常状态的分录行
     */
    public static List<DynamicObject> filterByEntryStatus(List<DynamicObject> rows) {
        List<DynamicObject> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (VALID_ENTRY_STATUS.equals(row.getString(ENTRY_STATUS))) {
                result.add(row);
            }
        }
        return result;
    }
}
