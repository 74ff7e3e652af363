/*
 * Translates a report item's model settings into BIRT data-engine query definitions.
 * createBaseQuery first builds one query: either a QueryDefinition over the item's data set,
 * carrying parameter bindings, column bindings, filters and sorts, or, when no data set is set, a
 * subquery nested in the parent query, or a parentless QueryDefinition if there is none. It then
 * appends one group definition per model group, each with its own key, interval, sort direction,
 * sorts and filters. The static helpers each convert one kind of model handle and pass the model
 * adapter along for expression conversion.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IInputParameterBinding;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.BaseQueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ConditionalExpression;
import org.eclipse.birt.data.engine.api.querydefn.FilterDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.InputParameterBinding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.engine.adapter.ModelDteApiAdapter;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.model.api.AggregationArgumentHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataGroupHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.ModuleUtil;
import org.eclipse.birt.report.model.api.ParamBindingHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.SortKeyHandle;

public final class HtmlControlQueryHelper {

	/** the unique identifier of the extension */
	public static final String PLUGIN_ID = "com.obvivio.birt.report.item.htmlcontrol.engine";

	/**
	 * The sub query's name.
	 */
	public static final String HTMLCONTROL_SUBQUERY = "htmlcontrol_subquery";

	/**
	 * The model element handle who possesses that query
	 */
	private ReportItemHandle fReportItemHandle;

	/**
	 * Constructor
	 * 
	 * @param handle
	 */
	public HtmlControlQueryHelper(ReportItemHandle handle) {
		fReportItemHandle = handle;
	}

	/**
	 * Creates list of <code>IDataQueryDefinition</code> instances, or
	 * <code>null</code> if current element defines no base query.
	 * 
	 * @param parent
	 *            The query's parent query definition
	 * @throws BirtException
	 */
	public IDataQueryDefinition[] createBaseQuery(IDataQueryDefinition parent,
			IModelAdapter modelAdapter) throws BirtException {

		// Throws BirtException when the item names a data set that cannot be resolved; groups are
		// added only after the query exists, since handleGroup appends to its group list.
		BaseQueryDefinition query = createQueryDefinition(parent, modelAdapter);
		if (query == null)
			return null;

		// Groups are appended in the order the model lists them.
		List<DataGroupHandle> groups = getGroups();
		if (groups != null && groups.size() > 0) {
			Iterator<DataGroupHandle> iter = groups.iterator();
			while (iter.hasNext()) {
				handleGroup(iter.next(), query, modelAdapter);
			}
		}

		// A non-null result always holds exactly one query.
		return new IDataQueryDefinition[] { query };
	}

	/**
	 * A missing "groups" property yields an empty immutable list rather than null.
	 */
	private List<DataGroupHandle> getGroups() {
		PropertyHandle handle = fReportItemHandle
				.getPropertyHandle("groups");
		if (handle != null)
			return handle.getContents();
		return Collections.emptyList();
	}

	/**
	 * Builds one group definition from a model group, adds it to the query's groups and returns
	 * it; the key comes from the "keyExpr" expression property, adapted to a data-engine
	 * expression.
	 */
	private static IGroupDefinition handleGroup(DataGroupHandle handle,
			IBaseQueryDefinition query, IModelAdapter modelAdapter) {

		GroupDefinition groupDefn = new GroupDefinition(handle.getGroupName());
		groupDefn
				.setKeyExpression(modelAdapter.adaptExpression((Expression) handle
						.getExpressionProperty("keyExpr")
						.getValue()));

		// A null interval leaves the definition's default, while interval range and start are
		// copied unconditionally.
		String interval = handle.getInterval();
		if (interval != null)
			groupDefn.setInterval(parseInterval(interval));

		groupDefn.setIntervalRange(handle.getIntervalRange());
		groupDefn.setIntervalStart(handle.getIntervalBase());

		// A null sort direction leaves the definition's own default direction.
		String direction = handle.getSortDirection();
		if (direction != null)
			groupDefn.setSortDirection(parseSortDirection(direction));

		// Group-level sorts and filters come from the group handle's own iterators, separate from
		// the item-level ones added in addSortAndFilter.
		groupDefn.getSorts().addAll(createSorts(handle, modelAdapter));
		groupDefn.getFilters().addAll(createFilters(handle, modelAdapter));
		query.getGroups().add(groupDefn);

		return groupDefn;
	}

	/**
	 * Maps a model interval name to the data-engine constant by exact, case-sensitive match, e.g.
	 * "quarter" gives QUARTER_INTERVAL while "Year" or any unknown string gives NO_INTERVAL.
	 */
	private static int parseInterval(String interval) {
		if ("year".equals(interval))
			return IGroupDefinition.YEAR_INTERVAL;
		if ("month".equals(interval))
			return IGroupDefinition.MONTH_INTERVAL;
		if ("week".equals(interval))
			return IGroupDefinition.WEEK_INTERVAL;
		if ("quarter".equals(interval))
			return IGroupDefinition.QUARTER_INTERVAL;
		if ("day".equals(interval))
			return IGroupDefinition.DAY_INTERVAL;
		if ("hour".equals(interval))
			return IGroupDefinition.HOUR_INTERVAL;
		if ("minute".equals(interval))
			return IGroupDefinition.MINUTE_INTERVAL;
		if ("prefix".equals(interval))
			return IGroupDefinition.STRING_PREFIX_INTERVAL;
		if ("second".equals(interval))
			return IGroupDefinition.SECOND_INTERVAL;
		if ("interval".equals(interval))
			return IGroupDefinition.NUMERIC_INTERVAL;

		return IGroupDefinition.NO_INTERVAL;
	}

	/**
	 * Maps "asc" and "desc" exactly; any other value trips the assertion when assertions are
	 * enabled and otherwise falls back to ascending.
	 */
	private static int parseSortDirection(String direction) {
		if ("asc".equals(direction))
			return ISortDefinition.SORT_ASC;
		if ("desc".equals(direction))
			return ISortDefinition.SORT_DESC;
		assert (false);
		return ISortDefinition.SORT_ASC;
	}

	private static List<ISortDefinition> createSorts(DataGroupHandle group,
			IModelAdapter modelAdapter) {
		return createSorts(group.sortsIterator(), modelAdapter);
	}

	/**
	 * Chooses between a data-set query and a subquery: a set but unresolvable data set name is an
	 * error, while an empty or absent name goes to createSubQuery.
	 */
	private BaseQueryDefinition createQueryDefinition(
			IDataQueryDefinition parent, IModelAdapter modelAdapter)
			throws BirtException {

		BaseQueryDefinition query = null;
		BaseQueryDefinition parentQuery = null;

		// Only a BaseQueryDefinition parent can be nested under; any other parent type, or null,
		// is treated as no parent.
		if (parent instanceof BaseQueryDefinition)
			parentQuery = (BaseQueryDefinition) parent;

		DataSetHandle dsHandle = fReportItemHandle.getDataSet();
		if (dsHandle == null) {
			// getDataSet returned null, so a non-empty raw "dataSet" name means the named data set
			// could not be resolved; the EngineException's localized message becomes the resource
			// key.
			String dsName = (String) fReportItemHandle.getProperty("dataSet");
			if (dsName != null && dsName.length() > 0) {
				Exception ex = new EngineException("Error.UndefinedDatasetError",
						dsName);
				throw new BirtException(PLUGIN_ID,
						getResourceKey(ex), null, null, ex);

			}
			query = createSubQuery(fReportItemHandle, parentQuery, modelAdapter);
		} else {
			// The parent, if any, is passed to the new query's constructor, and the data set is
			// referenced by its qualified name.
			query = new QueryDefinition(parentQuery);
			((QueryDefinition) query).setDataSetName(dsHandle
					.getQualifiedName());

			// Bind parameters of data set.
			((QueryDefinition) query).getInputParamBindings().addAll(
					createParamBindings(
							fReportItemHandle.paramBindingsIterator(),
							modelAdapter));

			// Bind result set columns before adding sorts and filters
			Iterator iter = fReportItemHandle.columnBindingsIterator();
			while (iter.hasNext()) {
				ComputedColumnHandle binding = (ComputedColumnHandle) iter
						.next();
				addColumnBinding(query, binding, modelAdapter);
			}

			addSortAndFilter(fReportItemHandle, query, modelAdapter);

		}

		return query;
	}

	private static List<IFilterDefinition> createFilters(DataGroupHandle group,
			IModelAdapter modelAdapter) {
		return createFilters(group.filtersIterator(), modelAdapter);
	}

	/**
	 * Creates the input parameter bindings from the model parameter bindings.
	 * Parameter bindings without an expression are skipped.
	 * 
	 * @param iter
	 *            iterator of those model parameter binding
	 * @return the created input parameter binding list to be set into base
	 *         query.
	 */
	private List<IInputParameterBinding> createParamBindings(Iterator iter,
			IModelAdapter modelAdapter) {

		// Always returns a list, empty for a null iterator, so the result can go straight to
		// addAll.
		ArrayList<IInputParameterBinding> list = new ArrayList<IInputParameterBinding>();
		if (iter == null)
			return list;

		while (iter.hasNext()) {
			ParamBindingHandle modelParamBinding = (ParamBindingHandle) iter
					.next();

			IInputParameterBinding binding = createParamBinding(
					modelParamBinding, modelAdapter);

			if (binding != null)
				list.add(binding);
		}

		return list;
	}

	/**
	 * Only the first expression in the binding's list is used; a binding whose list is null or
	 * empty yields null and is dropped by createParamBindings.
	 */
	private IInputParameterBinding createParamBinding(ParamBindingHandle handle,
			IModelAdapter modelAdapter) {

		Expression expression = getParamBindingExpression(handle);
		if (expression == null)
			return null;

		ScriptExpression expr = modelAdapter.adaptExpression(expression);
		return new InputParameterBinding(handle.getParamName(), expr);
	}

	private Expression getParamBindingExpression(ParamBindingHandle param) {
		List<Expression> expressions = param.getExpressionListHandle()
				.getListValue();
		if (expressions != null && !expressions.isEmpty())
			return expressions.get(0);
		return null;
	}

	/**
	 * add the computed column binding <code>transfer</code>.
	 * 
	 * @param transfer
	 *            the transfer whose bindings is requested
	 * @param columnBinding
	 *            the model representation
	 * @throws BirtException
	 */

	private void addColumnBinding(IBaseQueryDefinition transfer,
			ComputedColumnHandle columnBinding, IModelAdapter modelAdapter)
			throws BirtException {
		// The binding name comes from the column handle and every other attribute is adapted from
		// the model; a DataException from any setter is rethrown as a BirtException carrying
		// PLUGIN_ID and the exception's localized message.
		IBinding binding = new Binding(columnBinding.getName());
		try {
			binding.setDisplayName(columnBinding.getDisplayName());
			binding
					.setDataType(DataAdapterUtil
							.adaptModelDataType(columnBinding.getDataType()));
			binding
					.setExpression(modelAdapter
							.adaptExpression((Expression) columnBinding
									.getExpressionProperty(
											"expression")
									.getValue()));
			// Aggregate target and function are set only when the model defines them, so a plain
			// column binding stays a non-aggregate.
			if (columnBinding.getAggregateOn() != null) {
				binding.addAggregateOn(columnBinding.getAggregateOn());
			}

			if (columnBinding.getAggregateFunction() != null) {
				binding
						.setAggrFunction(DataAdapterUtil
								.adaptModelAggregationType(columnBinding
										.getAggregateFunction()));
			}

			// The filter string is only a presence check; the adapted value comes from the
			// "filterExpr" expression property.
			String filter = columnBinding.getFilterExpression();
			if (filter != null) {
				binding
						.setFilter(modelAdapter
								.adaptExpression((Expression) columnBinding
										.getExpressionProperty(
												"filterExpr")
										.getValue()));
			}

			// Arguments with a null value are skipped; the rest are added under their own names
			// with their "value" expression adapted.
			Iterator arguments = columnBinding.argumentsIterator();
			if (arguments != null) {
				while (arguments.hasNext()) {
					AggregationArgumentHandle argumentHandle = (AggregationArgumentHandle) arguments
							.next();

					String argument = argumentHandle.getValue();
					if (argument != null) {
						binding
								.addArgument(
										argumentHandle.getName(),
										modelAdapter
												.adaptExpression((Expression) argumentHandle
														.getExpressionProperty(
																"value")
														.getValue()));
					}
				}
			}

			// The binding is added only after every attribute is set, so if any step throws, the
			// query gets nothing.
			transfer.addBinding(binding);
		} catch (DataException ex) {
			throw new BirtException(PLUGIN_ID,
					getResourceKey(ex), null, null, ex);
		}
	}

	/**
	 * populate both sorts and filter into given BaseQueryDefinition
	 * <code>query</code>.
	 * 
	 * @param handle
	 *            The datasource whose query will get sort and filter info from;
	 * @param query
	 *            The query definition object that the sort and filter get
	 *            appending to;
	 */
	private void addSortAndFilter(ReportItemHandle handle,
			BaseQueryDefinition query, IModelAdapter modelAdapter) {

		// Extended items take filters from filtersIterator and sorts from the "sort" property;
		// listing items use their own sort and filter iterators; any other item type gets neither.
		if (handle instanceof ExtendedItemHandle) {
			query.getFilters().addAll(
					createFilters(
							((ExtendedItemHandle) handle).filtersIterator(),
							modelAdapter));
			PropertyHandle propertyHandle = handle
					.getPropertyHandle("sort");
			// This relies on the "sort" property being defined for the item, since its handle is
			// used without a null check.
			Iterator iterator = propertyHandle.iterator();
			query.getSorts().addAll(createSorts(iterator, modelAdapter));
		} else if (handle instanceof ListingHandle) {
			query.getFilters().addAll(
					createFilters(((ListingHandle) handle).filtersIterator(),
							modelAdapter));
			query.getSorts().addAll(
					createSorts(((ListingHandle) handle).sortsIterator(),
							modelAdapter));
		}
	}

	/**
	 * Converts each filter condition in iterator order; a null iterator yields an empty list.
	 */
	private static List<IFilterDefinition> createFilters(Iterator iter,
			IModelAdapter modelAdapter) {

		ArrayList<IFilterDefinition> filters = new ArrayList<IFilterDefinition>();
		if (iter == null)
			return filters;

		while (iter.hasNext()) {
			FilterConditionHandle filterHandle = (FilterConditionHandle) iter
					.next();

			IFilterDefinition filter = createFilter(filterHandle, modelAdapter);
			// Conditions with no expression give no filter and are left out.
			if (filter != null)
				filters.add(filter);
		}

		return filters;
	}

	private static ISortDefinition createSort(SortKeyHandle handle,
			IModelAdapter modelAdapter) {
		SortDefinition sort = new SortDefinition();
		// The key comes from the "key" expression property; the direction must be non-null, since
		// equals is called on it.
		sort
				.setExpression(modelAdapter.adaptExpression((Expression) handle
						.getExpressionProperty("key").getValue()));
		// "asc" sorts ascending and any other direction descending. Unlike parseSortDirection, there
		// is no assertion here.
		sort.setSortDirection(handle.getDirection().equals("asc") ? ISortDefinition.SORT_ASC
				: ISortDefinition.SORT_DESC);
		return sort;
	}

	/**
	 * Sorts keep the iterator's order and none are skipped, unlike in createFilters.
	 */
	private static List<ISortDefinition> createSorts(Iterator iter,
			IModelAdapter modelAdapter) {
		ArrayList<ISortDefinition> sorts = new ArrayList<ISortDefinition>();
		if (iter == null)
			return sorts;

		while (iter.hasNext()) {
			SortKeyHandle handle = (SortKeyHandle) iter.next();
			sorts.add(createSort(handle, modelAdapter));
		}

		return sorts;
	}

	/**
	 * Creates filter by using the properties provided by specified handle.
	 * 
	 * @param handle
	 *            the handle that provides the filter information
	 * @param modelAdapter
	 *            the adapter
	 * @return the filter instance, or <code>null</code> if the handle has no
	 *         filter expression
	 */

	private static IFilterDefinition createFilter(FilterConditionHandle handle,
			IModelAdapter modelAdapter) {
		// A null or empty expression string yields no filter; with no operator, the raw string
		// alone becomes a script filter, e.g. "row.x > 5".
		String filterExpr = handle.getExpr();
		if (filterExpr == null || filterExpr.length() == 0)
			return null;

		String filterOpr = handle.getOperator();
		if (filterOpr == null || filterOpr.length() == 0)
			return new FilterDefinition(new ScriptExpression(filterExpr));

		// The model operator name is converted to the data-engine operator code before either
		// branch below uses it.
		int dteOpr = ModelDteApiAdapter.toDteFilterOperator(filterOpr);

		if (ModuleUtil.isListFilterValue(handle)) {
			// List filter value: adapt every value expression as an operand.
			List<ScriptExpression> valueList = new ArrayList<ScriptExpression>(
					handle.getValue1ExpressionList().getListValue().size());
			for (Expression value : handle.getValue1ExpressionList()
					.getListValue()) {
				valueList.add(modelAdapter.adaptExpression(value));
			}
			return new FilterDefinition(new ConditionalExpression(
					modelAdapter.adaptExpression((Expression) handle
							.getExpressionProperty("expr").getValue()), dteOpr,
					valueList));
		}

		// For non-list operators only the first value1 expression is used; an empty or null list
		// leaves value1 null, and it is still passed to adaptExpression.
		Expression value1 = null;
		List<Expression> val1list = handle.getValue1ExpressionList()
				.getListValue();
		if (val1list != null && val1list.size() > 0)
			value1 = val1list.get(0);

		// The tested expression comes from "expr" and the second operand from "value2", both
		// adapted like value1.
		return new FilterDefinition(new ConditionalExpression(modelAdapter
				.adaptExpression((Expression) handle.getExpressionProperty(
						"expr").getValue()), dteOpr, modelAdapter
				.adaptExpression(value1), modelAdapter
				.adaptExpression((Expression) handle.getExpressionProperty(
						"value2").getValue())));
	}

	/**
	 * Creates the query definition for a sub query of the current element.
	 * 
	 * @param handle
	 *            the datasource where the sub query is defined;
	 * @param parentQuery
	 *            The sub query's parent query definition;
	 * @throws BirtException
	 */
	private BaseQueryDefinition createSubQuery(ReportItemHandle handle,
			BaseQueryDefinition parentQuery, IModelAdapter modelAdapter)
			throws BirtException {

		// With no parent, a standalone QueryDefinition with no data set is created; otherwise a
		// subquery named HTMLCONTROL_SUBQUERY is registered on the parent and first gets mirrored
		// aggregate bindings.
		BaseQueryDefinition query = null;
		if (parentQuery == null) {
			query = new QueryDefinition(null);
		} else {
			query = new SubqueryDefinition(HTMLCONTROL_SUBQUERY, parentQuery);
			// addSubQueryAggBinding copies only the bindings the parent holds at this moment, so
			// bindings added to the parent later are not mirrored.
			parentQuery.getSubqueries().add(query);
			addSubQueryAggBinding((SubqueryDefinition) query);
		}
		// The item's own column bindings follow the mirrored ones, then sorts and filters, in the
		// same way as for a data-set query.
		Iterator iter = handle.columnBindingsIterator();
		while (iter.hasNext()) {
			ComputedColumnHandle binding = (ComputedColumnHandle) iter.next();
			addColumnBinding(query, binding, modelAdapter);
		}

		addSortAndFilter(handle, query, modelAdapter);
		return query;
	}

	/**
	 * For each aggregate binding of the parent query, adds a same-named, non-exportable binding of
	 * the same type that reads the outer row, e.g. parent aggregate "total" gives the expression
	 * row._outer["total"].
	 */
	private void addSubQueryAggBinding(SubqueryDefinition subquery)
			throws BirtException {
		IBaseQueryDefinition query = subquery.getParentQuery();

		Map<String, IBinding> bindings = query.getBindings();
		if (bindings != null) {
			for (Map.Entry<String, IBinding> entry : bindings.entrySet()) {
				IBinding binding = entry.getValue();
				// Non-aggregate parent bindings are not mirrored.
				if (binding.getAggrFunction() != null) {
					IBinding colBinding = new Binding(binding.getBindingName());
					colBinding.setDataType(binding.getDataType());
					colBinding.setExportable(false);
					colBinding
							.setExpression(new ScriptExpression(
									"row._outer[\"" + binding.getBindingName()
											+ "\"]"));
					subquery.addBinding(colBinding);
				}
			}
		}
	}

	/**
	 * The cause's localized message is used as the resource key of the wrapping BirtException.
	 */
	private static String getResourceKey(Throwable cause) {
		return cause.getLocalizedMessage();
	}
}
