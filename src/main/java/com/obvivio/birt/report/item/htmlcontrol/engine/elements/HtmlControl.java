/*
 * Engine item for the generic HTML control element, which ControlFactory uses for every extension
 * name other than the button. It supplies an executor, a presentation and a query. The query
 * delegates to HtmlControlQueryHelper to build the data-engine query from the item's data set,
 * bindings, filters, sorts and groups. It then marks a grouped top-level query as summary-only
 * when the item's "summaryData" property asks for it.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.elements;

import com.obvivio.birt.report.item.htmlcontrol.engine.Control;
import com.obvivio.birt.report.item.htmlcontrol.engine.executor.HtmlControlExecutor;
import com.obvivio.birt.report.item.htmlcontrol.engine.presentation.HtmlControlPresentation;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.report.engine.extension.IReportItemExecutor;
import org.eclipse.birt.report.engine.extension.IReportItemPresentation;
import org.eclipse.birt.report.engine.extension.IReportItemQuery;
import org.eclipse.birt.report.engine.extension.ReportItemQueryBase;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

/**
 * This Control is the engine version of an Html Control element.
 */

public class HtmlControl extends Control {

	public HtmlControl(ExtendedItemHandle handle) {
		super(handle);
	}

	public IReportItemExecutor createExecutor() {
		return new HtmlControlExecutor();
	}

	public IReportItemPresentation createPresentation() {
		return new HtmlControlPresentation();
	}
		
	public IReportItemQuery createQuery() {
		return new HtmlControlQuery();
	}
	
	private static class HtmlControlQuery extends ReportItemQueryBase {

		public IDataQueryDefinition[] createReportQueries(
				IDataQueryDefinition parent) throws BirtException {
			// The model adaptor from the current data request session is what the helper uses to
			// turn model expressions into data-engine expressions.
			IDataQueryDefinition[] queries = new HtmlControlQueryHelper(
					(ExtendedItemHandle) modelHandle).createBaseQuery(parent,
					context.getDataRequestSession().getModelAdaptor());

			if (queries != null && queries.length > 0
					&& queries[0] instanceof QueryDefinition) {
				// The summary flag is set only when at least one group is defined; with zero
				// groups the QueryDefinition keeps its own default.
				boolean hasGroups = modelHandle.getPropertyHandle(
						"groups").getContentCount() > 0;
				if (hasGroups) {
					((QueryDefinition) queries[0])
							.setIsSummaryQuery(modelHandle
									.getBooleanProperty("summaryData"));
				}
			}
			return queries;
		}
		
	}
}
