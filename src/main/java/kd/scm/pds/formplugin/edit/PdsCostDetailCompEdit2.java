/*
 * Extends the cost detail composition edit plugin. Before binding, a blank "type" field is set to
 * "2". When a quantity, ratio or price field changes, or a row is deleted, the inherited
 * calcEntryAmount recalculates amounts for the entry that owns the change.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 成本明细组成Edit插件
 */
public class PdsCostDetailCompEdit2 extends PdsCostDetailCompEdit {
    @Override
	public void beforeBindData(EventObject event) {
    	super.beforeBindData(event);
    	// The default is filled only when the value is blank, so a type already stored on the
    	// record is kept.
    	if (StringUtils.isBlank(getModel().getValue("type")))
    	{
    		getModel().setValue("type", "2");
    	}
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        switch (key) {
            case "qty":
            case "ratio":
            case "subqty":
            case "subratio":
            case "subprice":
            case "subtaxprice":
            case "subuncost":
                // The parent of the changed property is the entry the field belongs to;
                // calcEntryAmount receives that entry's name and the simple name of its class.
                calcEntryAmount(
                        args.getProperty().getParent().getName(),
                        args.getProperty().getParent().getClass().getSimpleName());
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        super.afterDeleteRow(args);
        this.calcEntryAmount(args.getEntryProp().getName(), args.getEntryProp().getClass().getSimpleName());
    }
}
