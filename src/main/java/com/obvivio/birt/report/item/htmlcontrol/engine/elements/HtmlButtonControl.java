/*
 * Engine item for the HTML button element: it supplies its own executor and presentation and
 * inherits the null query from Control. Only the presentation is given a link back to this
 * control.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.elements;

import com.obvivio.birt.report.item.htmlcontrol.engine.Control;
import com.obvivio.birt.report.item.htmlcontrol.engine.executor.HtmlButtonExecutor;
import com.obvivio.birt.report.item.htmlcontrol.engine.presentation.HtmlButtonPresentation;

import org.eclipse.birt.report.engine.extension.IReportItemExecutor;
import org.eclipse.birt.report.engine.extension.IReportItemPresentation;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

public class HtmlButtonControl extends Control {

	public HtmlButtonControl(ExtendedItemHandle handle) {
		super(handle);
	}

	public IReportItemExecutor createExecutor() {
		return new HtmlButtonExecutor();
	}

	public IReportItemPresentation createPresentation() {
		// The presentation is handed this control before it is returned, so the link is set before
		// the engine uses it.
		HtmlButtonPresentation presentation =  new HtmlButtonPresentation();
		presentation.setControl(this);
		return presentation;
	}
}
