/*
 * Gives the model a report item for each extended item it opens, wrapping that element's handle:
 * an ActionItemHandle for the HTMLButton extension and an HTMLControlHandle for every other name.
 */
package com.obvivio.birt.report.item.htmlcontrol.model;

import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.extension.IMessages;
import org.eclipse.birt.report.model.api.extension.IReportItem;
import org.eclipse.birt.report.model.api.extension.ReportItemFactory;

/**
 * Makes the model's report item of both items, chosen by extension name as ControlFactory does.
 */
public class HtmlReportItemFactory extends ReportItemFactory {

	public IReportItem newReportItem(DesignElementHandle extendedItemHandle){
		ExtendedItemHandle handle = (ExtendedItemHandle) extendedItemHandle;
		// The literal comes first, so a null extension name falls through to the HTMLControl item
		// instead of throwing.
		if ("HTMLButton".equals(handle.getExtensionName())){
			return new ActionItemHandle(handle);
		}
		return new HTMLControlHandle(handle);
	}

	public IMessages getMessages(){
		return null;
	}
}
