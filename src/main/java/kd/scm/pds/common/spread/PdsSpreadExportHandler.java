/*
 * Builds a CSV download from the data rows placed on the extension context. The header row is the
 * column keys from exportKeys, and each later row reads those keys from one data map in the same
 * order. The text is encoded as UTF-8 and stored in the temporary file cache under the report
 * title, or the entity key when the title is blank. The returned URL is passed to the view for
 * download, and PdsSpreadImportHandler.parseCsv reads the same layout back.
 */
package kd.scm.pds.common.spread;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 报表导出：数据行写成 CSV 文件（UTF-8，首行为列标识：行维度别名、列分组的编码与名称字段、数值别名），
 * 放入临时文件缓存后提供下载；导入读同样格式的文件
 */
public class PdsSpreadExportHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /** 临时文件保留秒数 */
    private static final int TIMEOUT = 7200;

    @Override
    public void process(ExtPluginContext ctx) {
        IFormView view = ctx.getView();
        PdsSpreadFullConfig config = PdsSpreadHelper.getFullConfig(ctx);
        List<Map<String, Object>> dataList = PdsSpreadHelper.getDataList(ctx);
        List<String> keys = exportKeys(config);
        List<List<String>> records = new ArrayList<>();
        records.add(keys);
        for (Map<String, Object> data : dataList) {
            List<String> record = new ArrayList<>();
            // Missing keys become empty strings through strVal, so every record has exactly as
            // many values as the header.
            keys.forEach(key -> record.add(PdsSpreadHelper.strVal(data.get(key))));
            records.add(record);
        }
        byte[] bytes = toCsv(records).getBytes(StandardCharsets.UTF_8);
        String name = (PdsSpreadHelper.isNotBlank(config.getTitle()) ? config.getTitle() : config.getEntityKey()) + ".csv";
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, bytes, TIMEOUT);
        view.download(url);
    }

    /** 导出的列：行维度别名、列分组的编码与名称字段、数值别名 */
    static List<String> exportKeys(PdsSpreadFullConfig config) {
        List<String> keys = new ArrayList<>();
        // Row dimension mappings (role "1") come first and value mappings (role "3") come last,
        // both in configuration order.
        config.getFieldMappingsByRole("1").forEach(mapping -> keys.add(mapping.resolveAlias()));
        PdsSpreadMatrixConfig display = config.getDisplayConfig();
        if (display != null && display.getColGroup() != null) {
            String code = display.getColGroup().getCodeFieldKey();
            if (code != null && !code.isEmpty()) {
                keys.add(code);
            }
            // The name field is skipped when already present, e.g. when it is also a row dimension
            // alias, so it never appears twice; the code field gets no such check.
            if (!keys.contains(display.getColGroup().getFieldKey())) {
                keys.add(display.getColGroup().getFieldKey());
            }
        }
        config.getFieldMappingsByRole("3").forEach(mapping -> keys.add(mapping.resolveAlias()));
        return keys;
    }

    /** CSV 文本：含逗号、引号或换行的值加引号 */
    static String toCsv(List<List<String>> records) {
        StringBuilder text = new StringBuilder();
        for (List<String> record : records) {
            for (int i = 0; i < record.size(); i++) {
                String value = record.get(i);
                // A value containing a comma, quote, CR or LF is quoted and its inner quotes
                // doubled, so a"b,c becomes "a""b,c". Each record ends with CRLF.
                boolean quote = value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r");
                text.append(i == 0 ? "" : ",").append(quote ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
            }
            text.append("\r\n");
        }
        return text.toString();
    }
}
