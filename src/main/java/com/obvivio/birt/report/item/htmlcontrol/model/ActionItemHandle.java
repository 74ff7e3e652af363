package com.obvivio.birt.report.item.htmlcontrol.model;

import java.util.List;

import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.VariableElementHandle;
import org.eclipse.birt.report.model.api.extension.ReportItem;

/**
 * The model's report item of an HTMLButton: its tooltip, image content type and variables.
 */
public class ActionItemHandle extends ReportItem {

	/**
	 * Replaced by setHandle, so every getter reads through the handle set last.
	 */
	private ExtendedItemHandle handle;

	public ActionItemHandle(ExtendedItemHandle handle){
		this.handle = handle;
	}

	/**
	 * The model hands over the handle of each element that holds this item, a copied one
	 * included.
	 */
	public void setHandle(ExtendedItemHandle handle){
		this.handle = handle;
	}

	/**
	 * Null when the property is unset.
	 */
	public String getToolTip(){
		return this.handle.getStringProperty("toolTip");
	}

	/**
	 * "url" or "file", or null when no image is set.
	 */
	public String getContentType(){
		return this.handle.getStringProperty("contentType");
	}

	/**
	 * The contents of the "variables" list property, read fresh on each call.
	 */
	public List<VariableElementHandle> getAllVariable(){
		return this.handle.getPropertyHandle("variables").getContents();
	}
}
