package com.obvivio.birt.report.item.htmlcontrol.engine.presentation;

import com.obvivio.birt.report.item.htmlcontrol.engine.Control;
import com.obvivio.birt.report.item.htmlcontrol.engine.elements.ButtonConstants;
import com.obvivio.birt.report.item.htmlcontrol.engine.util.JavascriptUtil;

import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.extension.ReportItemPresentationBase;

/**
 * Shows an HTML button from the map that HtmlButtonExecutor left as the content's raw value, its
 * params handed to the page as a script object on the button.
 */
public class HtmlButtonPresentation extends ReportItemPresentationBase implements ButtonConstants {

	/**
	 * Must be set before onRowSets, which reads the instance id from it.
	 */
	private Control control;

	public void setControl(Control control) {
		this.control = control;
	}

	public int getOutputType() {
		return OUTPUT_AS_HTML_TEXT;
	}

	public Object onRowSets(IBaseResultSet[] results) throws BirtException {
		// The raw value must be the map left at execution; anything else fails this cast.
		Map<String, String> map = (Map<String, String>) ((IForeignContent) content).getRawValue();
		// One call per rendered instance, so each button on the page gets an id of its own.
		String id = modelHandle.getID() + "_" + control.getInstanceID();
		StringBuilder html = new StringBuilder("<button id=\"").append(id).append("\"");
		// Title, image and text are each optional, and a null entry leaves that part out.
		if (map.get(TITLE) != null) {
			html.append(" title=\"").append(JavascriptUtil.escapeHtmlAttr(map.get(TITLE))).append("\"");
		}
		html.append(">");
		if (map.get(IMAGE) != null) {
			html.append("<img src=\"").append(JavascriptUtil.escapeHtmlAttr(map.get(IMAGE))).append("\"/>");
		}
		if (map.get(TEXT) != null) {
			html.append(JavascriptUtil.escapeHtmlText(map.get(TEXT)));
		}
		// PARAMS holds the body of an object literal, such as region : "North", limit : "10". It
		// is wrapped in braces here and escaped only for a script block, so its quotes reach the
		// page as written.
		html.append("</button><script type=\"text/javascript\">document.getElementById(\"").append(id)
				.append("\").params = ").append(JavascriptUtil.escapeHtmlScript("{ " + map.get(PARAMS) + " }"))
				.append(";</script>");
		return html.toString();
	}
}
