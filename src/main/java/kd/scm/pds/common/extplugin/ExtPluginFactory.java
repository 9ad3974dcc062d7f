/*
 * Runs extension handlers looked up by key. The registry query returns the enabled class names for
 * that key in entry sequence order. A caller-given default class is used only when the registry
 * yields none. Each name is instantiated by reflection through its no-argument constructor and
 * given the same context, one after another. Nothing is cached, so every call queries the registry
 * again and builds fresh handler instances.
 */
package kd.scm.pds.common.extplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 扩展插件工厂：按扩展标识执行注册表 pds_extplugin 中登记的处理器，未登记时执行调用方给出的默认处理器
 */
public class ExtPluginFactory {

    /** 扩展插件注册表 */
    public static final String REGISTRY = "pds_extplugin";

    private ExtPluginFactory() {
    }

    /**
     * 执行扩展标识登记的处理器
     *
     * @param key 扩展标识
     * @param ctx 调用上下文
     * @param required 为 true 时，没有可执行的处理器视为错误
     */
    public static void executeExtplugin(String key, ExtPluginContext ctx, boolean required) {
        // Passes no default, so the registry alone decides; with required false and no registered
        // class this call does nothing.
        executeExtplugin(key, ctx, required, null);
    }

    /**
     * 执行扩展标识登记的处理器；没有登记时执行默认处理器
     *
     * @param key 扩展标识
     * @param ctx 调用上下文
     * @param required 为 true 时，既没有登记也没有默认处理器视为错误
     * @param defaultClassName 默认处理器类名，可为空
     */
    public static void executeExtplugin(String key, ExtPluginContext ctx, boolean required, String defaultClassName) {
        List<String> classNames = getHandlerClassNames(key);
        // The default is used only when the registry returned nothing; it is never added alongside
        // registered handlers.
        if (classNames.isEmpty() && !StringUtils.isBlank(defaultClassName)) {
            classNames.add(defaultClassName);
        }
        if (classNames.isEmpty() && required) {
            throw new IllegalStateException(ResManager.loadKDString("扩展插件 %s 没有可执行的处理器。",
                    "ExtPluginFactory_0", "scm-pds-common", key));
        }
        for (String className : classNames) {
            // Handlers run in list order, and an exception from one, including a creation error,
            // stops the rest, because nothing here catches it.
            newHandler(className).process(ctx);
        }
    }

    /**
     * 注册表中启用的处理器类名，按分录顺序
     */
    private static List<String> getHandlerClassNames(String key) {
        QFilter filter = new QFilter("number", "=", key).and("enable", "=", "1");
        List<String> classNames = new ArrayList<>();
        // Returns one row per registry entry row, ordered by entry seq, so several classes under
        // one key run in that order; blank class names are dropped and the rest trimmed.
        for (DynamicObject row : QueryServiceHelper.query(REGISTRY, "entryentity.pluginclass as pluginclass",
                filter.toArray(), "entryentity.seq")) {
            String className = row.getString("pluginclass");
            if (!StringUtils.isBlank(className)) {
                classNames.add(className.trim());
            }
        }
        return classNames;
    }

    private static IExtPluginHandler newHandler(String className) {
        try {
            // Needs an accessible no-argument constructor; a missing class or constructor, or a
            // class that doesn't implement IExtPluginHandler, is rethrown as IllegalStateException
            // naming the class.
            return (IExtPluginHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException(ResManager.loadKDString("扩展插件处理器 %s 无法创建。",
                    "ExtPluginFactory_1", "scm-pds-common", className), e);
        }
    }
}
