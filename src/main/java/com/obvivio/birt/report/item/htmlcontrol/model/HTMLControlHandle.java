package com.obvivio.birt.report.item.htmlcontrol.model;

import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.extension.ReportItem;

/**
 * The model's report item of an HTMLControl: reads the item's own properties through its handle.
 */
public class HTMLControlHandle extends ReportItem {

	private ExtendedItemHandle handle;

	public HTMLControlHandle(ExtendedItemHandle handle){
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
	 * The handle set last, so readers follow a copied element rather than the first one given.
	 */
	public ExtendedItemHandle getHandle(){
		return this.handle;
	}

	/**
	 * Null when unset, in which case HtmlControlPresentation renders nothing.
	 */
	public String getHtml(){
		return this.handle.getStringProperty("html");
	}
}
