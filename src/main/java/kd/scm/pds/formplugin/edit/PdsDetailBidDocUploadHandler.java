/*
 * Enroll handler that rebuilds a supplier's bid document records in "src_biddoctplf7" after a
 * successful enrollment. It first deletes the records that match the bill's project, supplier and
 * bill type. It then creates one record for each entry row that has bid attachments, copies that
 * row's fields into it, and sets project, supplier, bill type, status, time, IP and round. Both
 * steps use the same rule: bill type "3" for "tnd_bidenroll" bills and "4" for all others. Any
 * exception is logged and rethrown as a business exception that carries the stack trace.
 */
package kd.scm.pds.formplugin.edit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

public class PdsDetailBidDocUploadHandler implements IPdsEnrollHandler {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {
		// Nothing is written when the enrollment did not succeed. Deleting before uploading makes
		// a repeated run replace the matching records instead of adding to them.
		if(context.isSucced()) {
			try {
				deleteEntryAttach(context);
				uploadEntryAttach(context);
			}
			catch(Exception e) {
				BizLog.log("supplier enroll--"+e.getMessage()+"--"+this.getClass().getName());
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}
	}
	
	public void deleteEntryAttach(PdsEnrollContext context) {
		QFilter qfilter = new QFilter("project", "=", getProjectId(context));
		qfilter.and("supplier", "=", getSupplierId(context));
		
		if("tnd_bidenroll".equals(context.getBillObj().getDataEntityType().getName())) {
			qfilter.and("billtype", "=", "3");
		}else {
			qfilter.and("billtype", "=", "4");
		}
		DeleteServiceHelper.delete("src_biddoctplf7", qfilter.toArray());
	}
	
	public void uploadEntryAttach(PdsEnrollContext context) {
		DynamicObjectCollection rows = null;
		// The "tnd_vie_attachment" and "src_vie_attachment" bills keep their rows in
		// "entryentity2"; every other bill uses "entryentity".
		if("tnd_vie_attachment".equals(context.getBillObj().getDataEntityType().getName())
				||"src_vie_attachment".equals(context.getBillObj().getDataEntityType().getName())) {
			rows = context.getBillObj().getDynamicObjectCollection("entryentity2");
		}else {
			rows = context.getBillObj().getDynamicObjectCollection("entryentity");
		}
		List<DynamicObject> bidDocList = new ArrayList<DynamicObject>(rows.size());
		Set<String> excludedFields = new HashSet<String>();
		excludedFields.add("seq");
		List<String> properties = null;
		for(DynamicObject row : rows) {
			// Rows without bid attachments are skipped, so for a bill with no attachments the
			// handler only deletes.
			if(null == row.getDynamicObjectCollection("bidattach") || row.getDynamicObjectCollection("bidattach").size() == 0) {
				continue;
			}
			DynamicObject newRow = BusinessDataServiceHelper.newDynamicObject("src_biddoctplf7");
			
			// The target property list is read once, from the first new object, and reused for
			// every row; "seq" is excluded from the copy.
			if(null == properties) {
				properties = DynamicObjectUtil.getDynamicAllProperties(newRow);
			}
			PdsCommonUtils.copyDynamicObjectValue(row, newRow, properties, excludedFields, -1);
			PdsCommonUtils.setPrimaryKey(newRow);
			if("tnd_bidenroll".equals(context.getBillObj().getDataEntityType().getName())) {
				newRow.set("billtype", "3");
				newRow.set("entrystatus", "C");
			}else {
				newRow.set("billtype", "4");
				newRow.set("entrystatus", "C");	
				// Only bills other than "tnd_bidenroll" link the record to the row's "purlistid".
				newRow.set("purlist", row.get("purlistid"));
			}
			
			newRow.set("project", getProjectId(context));
			newRow.set("suppliertype", "bd_supplier");
			newRow.set("supplier", getSupplierId(context));
			newRow.set("parentid", getProjectId(context));
			newRow.set("billdate", TimeServiceHelper.now());
			newRow.set("supplierip", PdsCommonUtils.getLoginIp());
			newRow.set("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
			
			bidDocList.add(newRow);
		}
		PdsCommonUtils.saveDynamicObjects(bidDocList);
	}
	
	public long getProjectId(PdsEnrollContext context) {
		return context.getBillObj().getLong("project.id");
	}
	
	public long getSupplierId(PdsEnrollContext context) {
		// "tnd_bidenroll" bills hold the supplier in "supplier"; other bills hold it in
		// "supplierid".
		if("tnd_bidenroll".equals(context.getBillObj().getDataEntityType().getName())) {
			return context.getBillObj().getLong("supplier.id");
		}
		return context.getBillObj().getLong("supplierid.id");
	}

}
