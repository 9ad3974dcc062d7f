/*
 * Stores a PdsEntryGridBuilder's resolved column dimension map and column detail map in the view's
 * page cache as JSON strings under two fixed keys. Later, restoreToBuilder can hand both maps back
 * to a builder through setPreresolvedDimValues. cacheToPageCache only writes once the builder has
 * dimension values, and restoreToBuilder reads both keys back into ordered string maps.
 */
package kd.scm.pds.formplugin.edit;

import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.IFormView;
import kd.scm.pds.common.spread.PdsEntryGridBuilder;

/**
 * 分录模式报表的列维度缓存：构建器的列维度与明细按顺序存入页面缓存（eg_col_dim / eg_col_detail），
 * 插件重建后恢复给构建器，不必再解析
 */
final class PdsColDimCacheHelper {

    /**
     * Both keys are shared by the store and restore methods, and each value is a JSON object whose
     * key order is the column order.
     */
    private static final String PAGE_KEY_COL_DIM = "eg_col_dim";

    private static final String PAGE_KEY_COL_DETAIL = "eg_col_detail";

    private PdsColDimCacheHelper() {
    }

    /**
     * 构建器已解析的列维度存入页面缓存；未解析时不存
     */
    static void cacheToPageCache(IFormView view, PdsEntryGridBuilder builder) {
        // A null dimension map writes nothing, so any pair cached earlier stays in the page cache
        // unchanged.
        if (builder.getColDimValues() == null) {
            return;
        }
        view.getPageCache().put(PAGE_KEY_COL_DIM, JSON.toJSONString(builder.getColDimValues()));
        // A null detail map is stored as an empty JSON object, so the detail key is always written
        // together with the dimension key.
        view.getPageCache().put(PAGE_KEY_COL_DETAIL, JSON.toJSONString(
                builder.getColDetailValues() == null ? new LinkedHashMap<>() : builder.getColDetailValues()));
    }

    /**
     * 页面缓存中的列维度交给构建器；没有缓存时构建器的列维度仍为 null
     */
    static void restoreToBuilder(IFormView view, PdsEntryGridBuilder builder) {
        String dim = view.getPageCache().get(PAGE_KEY_COL_DIM);
        // Only the dimension key decides whether to restore; a missing detail key still becomes an
        // empty map through toMap.
        if (dim == null || dim.isEmpty()) {
            return;
        }
        builder.setPreresolvedDimValues(toMap(dim), toMap(view.getPageCache().get(PAGE_KEY_COL_DETAIL)));
    }

    private static LinkedHashMap<String, String> toMap(String json) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (json != null && !json.isEmpty()) {
            // Feature.OrderedField keeps the JSON key order and the LinkedHashMap keeps it too, so
            // {"b":1,"a":2} comes back as b then a with the values "1" and "2"; null values stay
            // null.
            JSONObject object = JSON.parseObject(json, Feature.OrderedField);
            object.forEach((key, value) -> map.put(key, value == null ? null : value.toString()));
        }
        return map;
    }
}
