package kd.scm.pds.common.supplierscheme;

/**
 * 供应商（专家）筛选方案：其简单类名是方案匹配字段配置（pds_extfilter）的编码
 */
public interface ISupplierScheme {
}
