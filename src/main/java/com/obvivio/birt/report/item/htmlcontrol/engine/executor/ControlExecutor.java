/*
 * Executes an extended report item into foreign content. execute creates the content and runs the
 * item's query. It then links the content to its parent's content and applies the bookmark and
 * TOC, the inline highlight and expression styles, and the hide-rule visibility. Last, it calls
 * the subclass hook doExecute to fill in the item-specific raw data. The query's result set is
 * kept in rsets, exposed through getQueryResults to executors that look up their ancestors, and
 * released in close. Several helpers log evaluation errors as warnings and return null rather than
 * throwing.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.executor;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IDataQueryDefinition;
import org.eclipse.birt.report.engine.adapter.ExpressionUtil;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.css.dom.StyleDeclaration;
import org.eclipse.birt.report.engine.executor.ExecutionContext;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.extension.IExecutorContext;
import org.eclipse.birt.report.engine.extension.IQueryResultSet;
import org.eclipse.birt.report.engine.extension.IReportItemExecutor;
import org.eclipse.birt.report.engine.extension.ReportItemExecutorBase;
import org.eclipse.birt.report.engine.ir.Expression;
import org.eclipse.birt.report.engine.ir.HighlightDesign;
import org.eclipse.birt.report.engine.ir.HighlightRuleDesign;
import org.eclipse.birt.report.engine.ir.ReportItemDesign;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExpressionHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.HideRuleHandle;

public abstract class ControlExecutor extends ReportItemExecutorBase
{
	/**
	 * Null until executeQuery gets a non-null result set, which it stores as the only element of
	 * this array.
	 */
	private IBaseResultSet[] rsets;
	
	private static Logger logger = Logger.getLogger( ControlExecutor.class
			.getName( ) );

	@Override
	public void close( ) throws BirtException
	{
		// When set, rsets holds exactly one result set, so closing index 0 releases everything
		// this executor opened.
		if ( rsets != null )
		{
			rsets[0].close( );
		}
		super.close( );
	}

	public IContent execute( )
	{
		IForeignContent content = (IForeignContent) getContext( )
				.getReportContent( ).createForeignContent( );
		// The query runs before any expression below is evaluated, so the item's result set is
		// already opened and moved to its first row by then.
		executeQuery( );
		Object modelObj = getModelObject( );
		// The assert only runs with assertions enabled; otherwise a model object of another type
		// fails at the cast on the next line.
		assert ( modelObj instanceof ExtendedItemHandle );
		ExtendedItemHandle handle = (ExtendedItemHandle) modelObj;
		setupContent( content );
		processBookmark( handle, content );
		processStyle( handle, content );
		processVisibility( handle, content );
		// The subclass hook comes last, so it works on content that already carries its parent,
		// bookmark, style and visibility.
		doExecute( handle, content );
		return content;
	}

	protected abstract void doExecute( ExtendedItemHandle handle,
			IForeignContent content );

	/**
	 * Reads an expression property and evaluates it with its declared type. It returns the
	 * result's toString text, or null when the expression text is unset or the result is null; for
	 * example, a numeric result 3 yields "3". Evaluation errors propagate as BirtException.
	 */
	protected String evaluate( DesignElementHandle handle, String propName )
			throws BirtException
	{
		ExpressionHandle exprHandle = handle.getExpressionProperty( propName );
		String expr = exprHandle.getStringValue( );
		if ( expr == null )
		{
			return null;
		}
		String type = exprHandle.getType( );
		Object result = evaluate( expr, type );
		return result != null ? result.toString( ) : null;
	}

	/**
	 * The "constant" type returns the text as is, without evaluation. Any other non-null type is
	 * passed to the context with the expression, and a null type uses the context's default
	 * evaluation.
	 */
	protected Object evaluate( String expression, String type )
			throws BirtException
	{
		if ( "constant".equals( type ) )
		{
			return expression;
		}
		if ( type != null )
		{
			return getContext( ).evaluate( type, expression );
		}
		return getContext( ).evaluate( expression );
	}

	/**
	 * When there is no parent executor, or the parent has no content, the content is left without
	 * a parent.
	 */
	void setupContent( IContent content )
	{
		IReportItemExecutor parent = getParent( );
		if ( parent != null )
		{
			IContent parentContent = parent.getContent( );
			if ( parentContent != null )
			{
				content.setParent( parentContent );
			}
		}
	}

	/**
	 * Evaluates expr through the execution context and trims the text, e.g. " intro " becomes
	 * "intro". On a null expression, a failed evaluation or a null result it returns "_bt_bk_"
	 * plus a random UUID.
	 */
	private String createBookmark( String expr )
	{
		ExecutionContext context = (ExecutionContext) getContext( );
		String bookmark = null;
		if ( expr != null )
		{
			try
			{
				Object tmp = context.evaluate( expr );
				bookmark = tmp == null ? null : tmp.toString( ).trim( );
			}
			catch ( BirtException ex )
			{
				logger.log( Level.WARNING, ex.getLocalizedMessage( ), ex );
			}
		}
		if ( bookmark == null )
		{
			bookmark = "_bt_bk_" + UUID.randomUUID( );
		}
		return bookmark;
	}

	/**
	 * Sets the content's bookmark from the item's bookmark expression, trimmed as in
	 * createBookmark, and then its TOC from the design's TOC expression. A failure in the TOC step
	 * is only logged, and the bookmark is kept.
	 */
	private void processBookmark( ExtendedItemHandle handle, IContent content )
	{
		String expression = handle.getBookmark( );
		IReportContent reportContent = content.getReportContent( );
		IExecutorContext context = getContext( );
		String bookmark = null;
		if ( expression != null )
		{
			try
			{
				Object tmp = context.evaluate( expression );
				bookmark = tmp == null ? null : tmp.toString( ).trim( );
			}
			catch ( BirtException ex )
			{
				logger.log( Level.WARNING, ex.getLocalizedMessage( ), ex );
			}
		}
		// Fallback when there is no bookmark expression, it fails, or it yields null. The value is
		// "_bt_bk_" followed by a random UUID, so items executed together still differ.
		if ( bookmark == null )
		{
			bookmark = "_bt_bk_" + UUID.randomUUID( );
		}
		content.setBookmark( bookmark );

		try
		{
			// The engine design for this item is found by looking up the model handle in the
			// report design.
			ReportItemDesign design = (ReportItemDesign) reportContent
					.getDesign( ).findDesign( handle );
			Expression tocExpr = design.getTOC( );
			if ( tocExpr != null )
			{
				Object toc = executorContext.evaluate( tocExpr );
				if ( toc == null )
				{
					// A TOC expression that yields null still gives the content an empty-string
					// TOC entry.
					toc = "";
				}
				content.setTOC( toc );
			}
		}
		catch ( BirtException ex )
		{
			logger.log( Level.WARNING, ex.getLocalizedMessage( ), ex );
		}
	}

	/**
	 * Returns null, after logging a warning, when evaluation or conversion throws; callers treat
	 * null as not true.
	 */
	protected Boolean evaluateBoolean( Expression expr )
	{
		try
		{
			Object value = executorContext.evaluate( expr );
			return DataTypeUtil.toBoolean( value );
		}
		catch ( BirtException ex )
		{
			logger.log( Level.WARNING, ex.getLocalizedMessage( ), ex );
		}
		return null;
	}

	/**
	 * Returns null, after logging a warning, when evaluation or conversion throws.
	 */
	protected String evaluateString( Expression expr )
	{
		try
		{
			Object value = executorContext.evaluate( expr );
			return DataTypeUtil.toString( value );
		}
		catch ( BirtException ex )
		{
			logger.log( Level.WARNING, ex.getLocalizedMessage( ), ex );
		}
		return null;
	}

	/**
	 * Joins with commas the formats of each hide rule whose expression yields Boolean true, and
	 * sets the result as the style's visible format. Example: rules for pdf (true), viewer (true)
	 * and xls (false) give "pdf,html".
	 */
	protected void processVisibility( ExtendedItemHandle handle,
			IContent content )
	{
		StringBuffer buffer = new StringBuffer( );
		Iterator visibilityRulesIterator = handle.visibilityRulesIterator( );
		if ( visibilityRulesIterator != null )
		{
			while ( visibilityRulesIterator.hasNext( ) )
			{
				HideRuleHandle ruleHandle = (HideRuleHandle) visibilityRulesIterator
						.next( );
				ExpressionHandle valueExpr = ruleHandle
						.getExpressionProperty( "valueExpr" ); //$NON-NLS-1$
				Object value = null;
				// An unset rule expression leaves value null, so that rule never hides the item.
				if ( valueExpr.isSet( ) )
				{
					String type = valueExpr.getType( );
					try
					{
						value = evaluate( valueExpr.getStringExpression( ),
								type );
					}
					catch ( BirtException e )
					{
						logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
					}
				}
				// Only an actual Boolean true counts; a string "true" or any other type is
				// ignored.
				if ( value != null && value instanceof Boolean
						&& ( (Boolean) value ).booleanValue( ) )
				{
					String format = ruleHandle.getFormat( );
					if ( "viewer".equalsIgnoreCase( format ) )
					{
						format = "html";
					}
					// A dot after the first character causes quoting, e.g. a.b becomes "a.b" with
					// quotes; a dot at index 0 is not quoted.
					if ( format != null && format.indexOf( "." ) > 0 )
					{
						format = "\"" + format + "\"";
					}
					buffer.append( format );
					buffer.append( "," );
				}
			}
			// Strips the trailing comma; when no rule matched, the visible format is left
			// untouched.
			if ( buffer.length( ) != 0 )
			{
				buffer.setLength( buffer.length( ) - 1 );
				content.getStyle( ).setVisibleFormat( buffer.toString( ) );
			}
		}
	}

	/**
	 * Highlight rules are applied first, and expression styles are then written onto the same
	 * declaration. No inline style is set when the design isn't found or it has neither highlights
	 * nor expression styles.
	 */
	protected void processStyle( ExtendedItemHandle handle, IContent content )
	{
		IReportContent report = content.getReportContent( );
		ReportItemDesign design = (ReportItemDesign) report.getDesign( )
				.findDesign( handle );
		if ( design != null )
		{
			HighlightDesign highlight = design.getHighlight( );
			StyleDeclaration inlineStyle = null;
			if ( highlight != null )
			{
				inlineStyle = createHighlightStyle( report,
						design.getHighlight( ) );
			}
			Map<Integer, Expression> expressionStyles = design
					.getExpressionStyles( );
			if ( expressionStyles != null )
			{
				if ( inlineStyle == null )
					inlineStyle = (StyleDeclaration) report.createStyle( );
				populateExpressionStyles( inlineStyle, expressionStyles );
			}
			if ( inlineStyle != null )
			{
				content.setInlineStyle( inlineStyle );
			}
		}
	}

	/**
	 * Each matching rule copies its style properties onto one declaration in rule order, so a
	 * later match can overwrite an earlier one.
	 */
	private StyleDeclaration createHighlightStyle( IReportContent report,
			HighlightDesign highlight )
	{
		StyleDeclaration style = (StyleDeclaration) report.createStyle( );
		ExpressionUtil expressionUtil = new ExpressionUtil( );
		for ( HighlightRuleDesign rule : highlight.getRules( ) )
		{
			if ( rule == null )
				continue;
			Expression expression = rule.getConditionExpr( );
			// A rule with no condition gets one built from its test expression, operator and
			// values.
			if ( expression == null )
			{
				IConditionalExpression condExpr = null;
				if ( rule.ifValueIsList( ) )
				{
					condExpr = expressionUtil.createConditionExpression(
							rule.getTestExpression( ), rule.getOperator( ),
							rule.getValue1List( ) );
				}
				else
				{
					condExpr = expressionUtil.createConditionalExpression(
							rule.getTestExpression( ), rule.getOperator( ),
							rule.getValue1( ), rule.getValue2( ) );
				}
				expression = Expression.newConditional( condExpr );
				// The built condition is stored on the shared design rule, so later executions of
				// the same design reuse it.
				rule.setConditionExpr( expression );
			}
			// A null result from a failed evaluation counts as not matching.
			Boolean value = evaluateBoolean( expression );
			if ( value != null && value.booleanValue( ) )
			{
				style.setProperties( rule.getStyle( ) );
			}
		}
		return style;
	}

	/**
	 * Each map key is a style property index and each value is its expression. The expression's
	 * string result is written at that index, and entries with a null expression are skipped.
	 */
	private void populateExpressionStyles( StyleDeclaration style,
			Map<Integer, Expression> expressionStyles )
	{
		Set<Map.Entry<Integer, Expression>> entrySet = expressionStyles.entrySet( );
		for ( Map.Entry<Integer, Expression> entry : entrySet )
		{
			Expression expression = entry.getValue( );
			int propertyIndex = entry.getKey( ).intValue( );
			if ( expression != null )
			{
				String value = evaluateString( expression );
				style.setCssText( propertyIndex, value );
			}
		}
	}

	/**
	 * A leaf item: it never has child executors.
	 */
	public IReportItemExecutor getNextChild( )
	{
		return null;
	}

	public boolean hasNextChild( )
	{
		return false;
	}

	/**
	 * Runs the item's query nested under the first ancestor, nearest first, that has a non-empty
	 * result array, using that ancestor's first result set as the parent. With no such ancestor
	 * the parent result set is null.
	 */
	private void executeQuery( )
	{
		IExecutorContext context = getContext( );
		IDataQueryDefinition[] queries = context
				.getQueries( (ExtendedItemHandle) getModelObject( ) );

		if ( queries != null && queries.length > 0 )
		{
			IReportItemExecutor parent = getParent( );
			IBaseResultSet prset = null;
			for ( ; parent != null; parent = parent.getParent( ) )
			{
				IBaseResultSet[] prsets = parent.getQueryResults( );
				if ( prsets != null && prsets.length > 0 )
				{
					prset = prsets[0];
					break;
				}
			}

			// Only the first query definition is executed.
			IBaseResultSet rset = context.executeQuery( prset, queries[0] );
			if ( rset != null )
			{
				if ( rset instanceof IQueryResultSet )
				{
					IQueryResultSet qrset = (IQueryResultSet) rset;
					try
					{
						// A query result set still before its first row is advanced once so that
						// row-bound expressions have data.
						if ( qrset.isBeforeFirst( ) )
						{
							qrset.next( );
						}
					}
					catch ( BirtException ex )
					{
					}
				}
				rsets = new IBaseResultSet[]{rset};
			}
			return;
		}
	}
	
	/**
	 * Null when no query ran; the parent loop in executeQuery skips executors that return null or
	 * an empty array.
	 */
	public IBaseResultSet[] getQueryResults( )
	{
		return rsets;
	}
}
