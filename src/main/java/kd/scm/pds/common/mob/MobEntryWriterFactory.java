/*
 * Hands out the mobile form entry writer: resolve never consults the entry type and always returns
 * a new MobEntryWriter.
 */
package kd.scm.pds.common.mob;

/**
 * 移动表单分录写入器工厂
 */
public class MobEntryWriterFactory {

    private MobEntryWriterFactory() {
    }

    /**
     * 分录类型的写入器；各分录类型按配置的目标分录写入，共用一个写入器
     *
     * @param entryType 配置的分录类型
     */
    public static IMobEntryWriter resolve(String entryType) {
        return new MobEntryWriter();
    }
}
