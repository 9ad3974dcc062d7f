/*
 * Loads the report's entry grid and passes back the objects later steps use. With a config and
 * builder in the context, it loads the grid rows through a new data loader. It then stores that
 * loader, and an edit handler bound to the same view, model and builder, in the context. Without a
 * config or builder it sets nothing.
 */
package kd.scm.pds.common.spread;

import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 分录模式报表的渲染（扩展标识 entrygrid_render 的默认处理器）：按构建器把数据行载入报表分录，
 * 把数据加载器与编辑处理器交回报表
 */
public class PdsEntryGridRenderHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext ctx) {
        IFormView view = ctx.getView();
        PdsSpreadFullConfig config = PdsSpreadHelper.getFullConfig(ctx);
        PdsEntryGridBuilder builder = PdsSpreadHelper.getEntryGridBuilder(ctx);
        if (config == null || builder == null) {
            return;
        }
        PdsEntryGridDataLoader loader = new PdsEntryGridDataLoader(view, config, builder);
        loader.load();
        PdsSpreadHelper.setEntryGridDataLoader(ctx, loader);
        PdsSpreadHelper.setEntryGridEditHandler(ctx, new PdsEntryGridEditHandler(config, view.getModel(), view, builder));
    }
}
