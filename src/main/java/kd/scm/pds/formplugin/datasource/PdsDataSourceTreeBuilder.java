package kd.scm.pds.formplugin.datasource;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据源树节点装配与缓存工具类。
 *
 * <p>把分类树组装、目标数据名映射缓存、关键字匹配等无状态工具方法收纳至此。
 * 所有方法均为包内静态方法，依赖调用方传入 {@link IPageCache} 容器读取/写入缓存；
 * 本类本身不持有 IPageCache 引用。</p>
 *
 * <p>职责分布：
 * <ul>
 *   <li>{@link #getTargetNameMapCached} - 基于 IPageCache 缓存目标数据名映射（targetkey→targetname）</li>
 *   <li>{@link #findLeafNodeById} - 按 ID 查找叶子节点</li>
 *   <li>{@link #newGroupNode} / {@link #mountLeaves} - 分组节点装配辅助</li>
 *   <li>{@link #resolveNodeDisplayName} / {@link #matchKeyword} / {@link #buildNodeId} - 叶子节点构造辅助</li>
 *   <li>{@link #buildLeafNodes} - 主分类树叶子节点装配主入口</li>
 *   <li>{@link #putSearchKeyword} / {@link #getSearchKeyword} / {@link #clearSearchKeyword} - 搜索关键字缓存 (pds_ds_tree_search)</li>
 * </ul>
 * </p>
 */
final class PdsDataSourceTreeBuilder {

    private PdsDataSourceTreeBuilder() {
    }

    /**
     * 在叶子列表中按 id 精确匹配。
     *
     * @param leaves 叶子节点列表
     * @param nodeId 要查找的节点 ID，需要精确匹配
     * @return 匹配的叶子节点；未找到或入参为空时返回 null
     */
    static TreeNode findLeafNodeById(List<TreeNode> leaves, String nodeId) {
        if (leaves == null || leaves.isEmpty() || StringUtils.isBlank(nodeId)) {
            return null;
        }
        for (TreeNode n : leaves) {
            if (n != null && nodeId.equals(String.valueOf(n.getId()))) {
                return n;
            }
        }
        return null;
    }

    /**
     * 从缓存读取或构建目标数据名映射。
     *
     * <p>缓存 key 为 {@code pds_ds_tree_namemap:<bizObjectNumber>}，序列化格式为 JSON。
     * cache miss 或缓存损坏时调用 {@link PdsDataSourceEditHelper#buildTargetNameMap(String)} 构建，并写入缓存；
     * bizObjectNumber 为空白时直接构建，不走缓存。</p>
     *
     * @param pageCache        IPageCache 缓存容器
     * @param bizObjectNumber  业务对象编码
     * @return 目标数据项名称映射
     */
    static Map<String, String> getTargetNameMapCached(IPageCache pageCache, String bizObjectNumber) {
        // Blank numbers skip the cache and are rebuilt on every call.
        if (StringUtils.isBlank(bizObjectNumber)) {
            return PdsDataSourceEditHelper.buildTargetNameMap(bizObjectNumber);
        }
        // There is one entry per business object number. This method never replaces a readable
        // entry, so a later change to the names for the same number is not seen while the entry is
        // cached.
        String cacheKey = "pds_ds_tree_namemap:" + bizObjectNumber;
        String cached = pageCache.get(cacheKey);
        if (StringUtils.isNotBlank(cached)) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, String> m = SerializationUtils.fromJsonString(cached, Map.class);
                if (m != null) {
                    return m;
                }
            } catch (RuntimeException ignored) {
                // 损坏时重算
            }
        }
        Map<String, String> fresh = PdsDataSourceEditHelper.buildTargetNameMap(bizObjectNumber);
        try {
            // A failure to cache only costs a rebuild on the next call.
            pageCache.put(cacheKey, SerializationUtils.toJsonString(fresh));
        } catch (RuntimeException ignored) {
            // 序列化失败则不缓存，不阻塞树渲染
        }
        return fresh;
    }

    /**
     * 创建分组节点，并设为展开状态。
     *
     * @param parentId 父节点 ID
     * @param id       节点 ID
     * @param name     节点显示名称
     * @return 已展开的 TreeNode
     */
    static TreeNode newGroupNode(String parentId, String id, String name) {
        TreeNode node = new TreeNode(parentId, id, name, true);
        node.setIsOpened(true);
        return node;
    }

    /**
     * 把叶子节点列表按序挂到分组节点下。
     *
     * @param group  分组节点
     * @param leaves 待挂载的叶子节点列表
     */
    static void mountLeaves(TreeNode group, List<TreeNode> leaves) {
        for (TreeNode leaf : leaves) {
            group.addChild(leaf);
        }
    }

    /**
     * 遍历 entry 行构建候选叶子节点，按 targettype 字段路由到对应分组。
     *
     * <p>匹配规则（任一满足即命中）：
     * <ul>
     *   <li>小写后的 targetkey 包含 keyword</li>
     *   <li>小写后的显示名（优先 entry 的 targetname，fallback nameMap）包含 keyword</li>
     * </ul>
     * keyword 为空时一律命中；targetkey 为空白的行跳过。该方法仅把候选加入对应分组列表。</p>
     *
     * <p><b>树节点文字颜色</b>：entry 行上 {@code sourceenable} 为停用（false/0/"false" 等）时，
     * 将节点 {@link TreeNode#setColor(String)} 设为 {@code #999999}（灰）。</p>
     *
     * @param rows         entry 分录集合
     * @param nameMap      目标名称映射（targetkey → 名称）
     * @param kw           关键字
     * @param groupField   数据项分组节点（targettype=3）
     * @param groupEntry   源数据项分组节点（其余类型）
     * @param groupAttach  附件分组节点（targettype=2）
     * @param fieldLeaves  数据项叶子列表（targettype=3）
     * @param entryLeaves  源数据项叶子列表（其余类型）
     * @param attachLeaves 附件叶子列表（targettype=2）
     * @return 首个满足条件的叶子节点；未找到时为 null
     */
    static TreeNode buildLeafNodes(DynamicObjectCollection rows,
                                   Map<String, String> nameMap, String kw,
                                   TreeNode groupField,
                                   TreeNode groupEntry,
                                   TreeNode groupAttach,
                                   List<TreeNode> fieldLeaves,
                                   List<TreeNode> entryLeaves,
                                   List<TreeNode> attachLeaves) {
        TreeNode focusNode = null;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject r = rows.get(i);
            String key = r.getString("targetkey");
            // Rows without a targetkey never appear in the tree, even when the keyword is empty.
            if (StringUtils.isBlank(key)) {
                continue;
            }
            String displayName = resolveNodeDisplayName(r, key, nameMap);
            if (!matchKeyword(kw, key, displayName)) {
                continue;
            }
            String targetType = r.getString("targettype");
            TreeNode parent;
            List<TreeNode> bucket;
            // Any targettype other than 2 or 3, blank included, goes to the entry group.
            if ("2".equals(targetType)) {
                parent = groupAttach;
                bucket = attachLeaves;
            } else if ("3".equals(targetType)) {
                parent = groupField;
                bucket = fieldLeaves;
            } else {
                parent = groupEntry;
                bucket = entryLeaves;
            }
            // Node ids come from buildNodeId, so findEntryRowByNodeId can map a selected node back
            // to its row.
            TreeNode node = new TreeNode(parent.getId(), buildNodeId(r, i), displayName, false);
            node.setData(targetType);
            // sourceenable 为停用时，在树上置灰显示
            if (isEntryRowDisabled(r)) {
                node.setColor("#999999");
            }
            bucket.add(node);
            // focusNode is the first match in row order, not group order. If row 0 is an
            // attachment and row 1 a field, the attachment node is returned.
            if (focusNode == null) {
                focusNode = node;
            }
        }
        return focusNode;
    }

    /**
     * 判定 entry 行是否应视为「源数据项已禁用」。
     * <ul>
     *   <li>{@code null} → 正常</li>
     *   <li>{@code Boolean} → false 即为禁用</li>
     *   <li>{@code Number} → intValue 为 0 禁用，非 0 正常</li>
     *   <li>其它 → 字符串为空视为正常；{@code "0"} / {@code "false"}（不区分大小写）禁用</li>
     * </ul>
     */
    static boolean isEntryRowDisabled(DynamicObject r) {
        // For example, 0.5 has intValue 0 and counts as disabled, while "no" or "off" count as
        // enabled.
        Object se = r.get("sourceenable");
        if (se == null) {
            return false;
        }
        if (se instanceof Boolean) {
            return !((Boolean) se).booleanValue();
        }
        if (se instanceof Number) {
            return ((Number) se).intValue() == 0;
        }
        String s = se.toString();
        if (s.isEmpty()) {
            return false;
        }
        return "0".equals(s) || "false".equalsIgnoreCase(s);
    }

    static String resolveNodeDisplayName(DynamicObject row, String key, Map<String, String> nameMap) {
        // The lookup order is the stored targetname, then nameMap, then the key itself. A blank
        // name with a key absent from nameMap shows the key. nameMap must not be null.
        String stored = row.getString("targetname");
        if (StringUtils.isNotBlank(stored)) {
            return stored;
        }
        return nameMap.getOrDefault(key, key);
    }

    /**
     * kw must not be null. Only key and name are lowercased, so kw is compared as given.
     */
    static boolean matchKeyword(String kw, String key, String name) {
        if (kw.isEmpty()) {
            return true;
        }
        return key.toLowerCase().contains(kw) || name.toLowerCase().contains(kw);
    }

    /**
     * 已保存行用真实 entryEntityId；新增未保存用 _tmp_ 前缀加行索引。
     */
    static String buildNodeId(DynamicObject row, int rowIndex) {
        // Id 0 at row 4 gives "_tmp_4", and id 1001 gives "1001". The prefix keeps temporary ids
        // apart from numeric ones.
        long entryId = row.getLong("id");
        return entryId > 0L
                ? String.valueOf(entryId)
                : "_tmp_" + rowIndex;
    }

    /**
     * 将搜索关键字写入页面缓存（以 trim 后的形式存储，null 存为空串）。
     *
     * @param cache   IPageCache，为 null 时不处理
     * @param keyword 原始关键字，可为空
     */
    static void putSearchKeyword(IPageCache cache, String keyword) {
        if (cache == null) {
            return;
        }
        // The keyword is trimmed but its case is kept. Null becomes "", so getSearchKeyword never
        // returns null for a value stored here.
        String kw = keyword == null ? "" : keyword.trim();
        cache.put("pds_ds_tree_search", kw);
    }

    /**
     * 从页面缓存读取搜索关键字。
     *
     * @param cache IPageCache
     * @return 缓存中存储的关键字；未设置或 cache 为 null 时返回空串 ""
     */
    static String getSearchKeyword(IPageCache cache) {
        if (cache == null) {
            return "";
        }
        String kw = cache.get("pds_ds_tree_search");
        return kw == null ? "" : kw;
    }

    /**
     * 清除页面缓存中的搜索关键字。
     *
     * @param cache IPageCache
     */
    static void clearSearchKeyword(IPageCache cache) {
        if (cache == null) {
            return;
        }
        cache.remove("pds_ds_tree_search");
    }
}
