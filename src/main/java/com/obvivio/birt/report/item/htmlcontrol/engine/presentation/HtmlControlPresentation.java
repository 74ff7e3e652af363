/*
 * Renders an HTMLControl item as HTML text: it reads the item's html property from the model,
 * builds a DVJSGenerator for it at the current dpi, and returns the generated HTML. The result
 * sets are turned into a JavaScript data set only when the HTML calls for data.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.presentation;

import com.obvivio.birt.report.item.htmlcontrol.engine.util.DVJSGenerator;
import com.obvivio.birt.report.item.htmlcontrol.engine.util.DataUtil;
import com.obvivio.birt.report.item.htmlcontrol.model.HTMLControlHandle;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.extension.ReportItemPresentationBase;

/**
 * Shows an HTML control as its HTML with the markups filled in, the data only where the HTML
 * asks for it.
 */
public class HtmlControlPresentation extends ReportItemPresentationBase {

	public int getOutputType() {
		return OUTPUT_AS_HTML_TEXT;
	}

	public Object onRowSets(IBaseResultSet[] results) throws BirtException {
		HTMLControlHandle control = (HTMLControlHandle) modelHandle.getReportItem();
		// An item with no html set returns null before any generator or data work is done.
		if (control.getHtml() == null)
			return null;
		DVJSGenerator generator = new DVJSGenerator(control, dpi);
		// needJsonData decides from the HTML alone, so rows are read from the results only when
		// they will be used.
		if (DVJSGenerator.needJsonData(control.getHtml())) {
			generator.setJsonData(new DataUtil().generateJsArrayDataSet(control, results));
		}
		return generator.generateHTML();
	}
}
