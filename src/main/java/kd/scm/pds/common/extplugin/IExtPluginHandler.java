package kd.scm.pds.common.extplugin;

import java.io.Serializable;

/**
 * 扩展插件处理器：由 ExtPluginFactory 按类名创建，处理一次扩展调用
 */
public interface IExtPluginHandler extends Serializable {

    /**
     * 处理扩展调用
     *
     * @param ctx 调用上下文
     */
    void process(ExtPluginContext ctx);
}
