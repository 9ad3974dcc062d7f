/*
 * Handles the action returned from a spreadsheet editing view. It reads the submitted SpreadJS
 * JSON and compares each mapped editable cell with its recorded original value. Only changed cells
 * are kept in the edited-cell map held in the ExtPluginContext. It then runs the spread_return
 * extension to write those cells back, optionally submits the parent view, passes return data to
 * the parent, and closes the view. The cell mapping, edited cells and return data are all shared
 * through PdsSpreadHelper on the context. The comparison must run before the edited cells are read
 * and written back.
 */
package kd.scm.pds.formplugin.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.spread.PdsSpreadCellMapping;
import kd.scm.pds.common.spread.PdsSpreadHelper;
import kd.scm.pds.common.spread.PdsSpreadReturnHandler;

/**
 * 表格操作处理器
 * 
 * 核心功能：
 * 1. 解析前端发送的表格数据
 * 2. 与原始值比较，过滤无实际变更的单元格
 * 3. 仅将真正有变化的数据写回表单
 * 4. 提交时触发父视图的提交操作
 */
public class PdsSpreadActionProcessor implements IExtPluginHandler { 
    
    private static final long serialVersionUID = 1L;
    
    /**
     * 核心主处理流程：
     * 1. 获取前端传递的 SpreadData 数据
     * 2. 对比并过滤出真正有变化的单元格
     * 3. 仅将有变化的数据写回表单
     * 4. 关闭当前视图
     */
    @Override
    public void process(ExtPluginContext ctx) {
        String spreadJson = PdsSpreadHelper.getSpreadActionJson(ctx);
        Boolean isSubmit = PdsSpreadHelper.getSpreadActionSubmit(ctx);
        // A missing submit flag is treated as false, so only a save-style return happens.
        this.processAction(ctx, spreadJson, isSubmit != null && isSubmit);
    }
    
    /**
     * 执行核心处理逻辑
     */
    private void processAction(ExtPluginContext ctx, String spreadJson, boolean isSubmit) {
        IFormView view = ctx.getView();
        
        // 第一步：解析并过滤出有变化的单元格
        populateEditedCellsFromJson(ctx, spreadJson);
        
        // 第二步：如果没有有效变更，直接关闭视图
        Map<String, Object> editedCells = PdsSpreadHelper.getEditedCells(ctx);
        // With no changed cells the view closes without write-back, parent submit or return data.
        // If parsing failed, earlier edited cells are still present and would be written instead.
        if (editedCells == null || editedCells.isEmpty()) {
            view.close();
            return;
        }
        
        // 第三步：回写有变化的数据
        writeBackData(ctx);

        // 第四步：submit 时触发父视图的提交操作
        if (isSubmit) {
            // The parent submit runs only after the write-back plugin has executed.
            invokeParentOperation(view, view.getParentView(), true);
        }

        // 第五步：获取 returnData 并返回给父视图
        Map<String, Object> returnData = PdsSpreadHelper.getReturnData(ctx);
        if (returnData != null) {
            view.returnDataToParent(returnData);
        }
        
        // 第六步：关闭当前视图
        view.close();
    }
    
    /**
     * 解析前端发送的数据，过滤出有变化的单元格，填充 editedCells
     */
    private void populateEditedCellsFromJson(ExtPluginContext ctx, String spreadJson) {
        PdsSpreadCellMapping cellMapping = PdsSpreadHelper.getCellMapping(ctx);
        // Without a mapping or JSON the stored edited cells are left exactly as they were.
        if (cellMapping == null || spreadJson == null || spreadJson.isEmpty()) {
            return;
        }
        
        Map<String, Object> editedCells = PdsSpreadHelper.getEditedCells(ctx);
        if (editedCells == null) {
            // The new map is stored on the context so that processAction reads the same instance
            // afterwards.
            editedCells = new HashMap<>(16);
            PdsSpreadHelper.setEditedCells(ctx, editedCells);
        }
        
        // 使用临时 Map 接收过滤结果，避免 JSON 解析异常时清空原有数据
        Map<String, Object> comparedCells = new HashMap<>(16);
        boolean comparisonSucceeded = false;
        
        try {
            JSONObject dataTable = parseSpreadDataTable(spreadJson);
            if (dataTable == null) {
                // Returning here skips the success flag, so the existing edited cells are kept.
                return;
            }
            
            String sep = "|";
            int totalChecked = 0;
            int totalChanged = 0;
            
            // Only cells listed in the mapping are compared; a mapped cell missing from the JSON
            // row or column is skipped, not treated as cleared.
            for (PdsSpreadCellMapping.CellRef ref : cellMapping.getEditableCells()) {
                int row = ref.getSpreadRow();
                int col = ref.getSpreadCol();
                
                JSONObject rowObj = dataTable.getJSONObject(String.valueOf(row));
                if (rowObj == null) {
                    continue;
                }
                JSONObject cellObj = rowObj.getJSONObject(String.valueOf(col));
                if (cellObj == null) {
                    continue;
                }
                
                Object value = cellObj.get("value");
                // A null cell value compares as the empty string.
                String currentStr = (value != null) ? value.toString() : "";
                String originalStr = ref.getOriginalValue();
                
                // A cell with no recorded original value always counts as changed.
                boolean changed = (originalStr == null
                        || PdsSpreadHelper.isValueChanged(originalStr, currentStr));
                
                if (changed) {
                    // Keys have the form row|col; for example, row 3, column 5 is stored as "3|5"
                    // with the current text.
                    String coordKey = row + sep + col;
                    comparedCells.put(coordKey, currentStr);
                    totalChanged++;
                }
                totalChecked++;
            }
            
            comparisonSucceeded = true;
            
        } catch (Exception e) {
            // 解析失败时不修改 editedCells，保留原有变更标记
        }
        
        // 仅在解析成功后才替换 editedCells
        if (comparisonSucceeded) {
            // The earlier marks are replaced, not merged, so a cell edited earlier but now back at
            // its original value drops out.
            editedCells.clear();
            editedCells.putAll(comparedCells);
        }
    }

    /**
     * 从 SpreadJS 的 JSON 中根解析出真正的 dataTable，以便后续对比原值和新值
     */
    private JSONObject parseSpreadDataTable(String spreadJson) {
        // 解码前端发送的 JSON 字符串
        String rawJson = PdsSpreadHelper.decodeSpreadJson(spreadJson);
        // 1. 提取 SpreadJS 深层嵌套的数据
        JSONObject json = JSON.parseObject(rawJson);
        // The expected path is sheets, then a sheet, then data, then dataTable, with row numbers
        // and then column numbers as string keys. A null or malformed JSON throws here, and the
        // caller's catch keeps the old edits.
        JSONObject sheets = json.getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return null;
        }

        // 2. 动态获取 sheets 下第一个 Sheet 的名字（如 "sheet1"）
        String firstKey = sheets.keySet().iterator().next();
        JSONObject sheet = sheets.getJSONObject(firstKey);
        if (sheet == null) {
            return null;
        }
        
        JSONObject dataObj = sheet.getJSONObject("data");
        return (dataObj != null) ? dataObj.getJSONObject("dataTable") : null;
    }
    
    /**
     * 通过扩展插件机制执行回写操作
     * 
     * @param ctx 扩展插件上下文
     */
    private void writeBackData(ExtPluginContext ctx) {
        // Write-back is delegated to the spread_return extension point, with
        // PdsSpreadReturnHandler named as the handler class and the same context carrying the
        // edited cells.
        ExtPluginFactory.executeExtplugin(
            "spread_return",
            ctx,
            false,
            PdsSpreadReturnHandler.class.getName());
    }

    /**
     * 调用父视图操作，并将父视图的指令发送到前端
     *
     * @param currentView 当前关闭视图
     * @param parentView 父视图
     * @param isSubmit true=submit，false=save
     */
    public static void invokeParentOperation(IFormView currentView, IFormView parentView, boolean isSubmit) {
        // Without a parent view there is nothing to save or submit.
        if (parentView == null) {
            return;
        }
        String opKey = isSubmit ? "submit" : "save";
        parentView.invokeOperation(opKey);
        // The parent's resulting client actions are sent through the current view, which is still
        // open at this point.
        currentView.sendFormAction(parentView);
    }
}
