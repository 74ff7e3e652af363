/*
 * Builds the JSON object with "columns", "labels" and "rows" arrays that an HTML control's data
 * placeholder consumes. Rows come either from an extraction result, read by column index, or from
 * a query result set, read by the binding names of the nearest container that owns data bindings.
 * generateDummyData gives the same columns with an empty "rows" array. getBindingHolder finds that
 * container, and getColumnNames and getColumnLabels walk its bindings in the same order, so names,
 * labels and each row's cells line up by position. convertValue turns date values into text before
 * they are stored.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.util;

import com.obvivio.birt.report.item.htmlcontrol.model.HTMLControlHandle;

import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IDataIterator;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.extension.IQueryResultSet;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtil
{
	/**
	 * No locale is given, so month abbreviations follow the JVM default locale.
	 */
	private final DateFormat dateDf = new SimpleDateFormat( "MMM dd, yyyy" ); //$NON-NLS-1$

	private final DateFormat datetimeDf = new SimpleDateFormat(
			"MMM dd, yyyy HH:mm:ss" ); //$NON-NLS-1$

	/**
	 * Recursive walk up the containers, returning the first ReportItemHandle that references
	 * another item's binding, has a cube or data set, or declares at least one column binding.
	 * Non-item elements are skipped over, and reaching a null container returns null. Example: an
	 * HTML control with no bindings inside a table bound to a data set yields the table.
	 */
	private ReportItemHandle getBindingHolder( DesignElementHandle handle )
	{
		if ( handle == null )
		{
			return null;
		}
		if ( handle instanceof ReportItemHandle )
		{
			ReportItemHandle designHandle = (ReportItemHandle) handle;
			// has data set or binding
			if ( designHandle.getDataBindingReference( ) != null
					|| designHandle.getCube( ) != null
					|| designHandle.getDataSet( ) != null
					|| designHandle.columnBindingsIterator( ).hasNext( ) )
			{
				return designHandle;
			}
		}
		return getBindingHolder( handle.getContainer( ) );
	}

	/**
	 * Order follows the binding iterator, the same order getColumnLabels uses; a null holder gives
	 * an empty list.
	 */
	private List<String> getColumnNames( ReportItemHandle modelHandle )
	{
		List<String> colNames = new ArrayList<String>( );
		if ( modelHandle != null )
		{
			Iterator<ComputedColumnHandle> itr = modelHandle
					.columnBindingsIterator( );
			while ( itr.hasNext( ) )
			{
				ComputedColumnHandle cch = itr.next( );
				colNames.add( cch.getName( ) );
			}
		}
		return colNames;
	}

	/**
	 * Runs parallel to getColumnNames, so index i holds the display text of the binding named at
	 * index i.
	 */
	private List<String> getColumnLabels( ReportItemHandle modelHandle )
	{
		List<String> colLabels = new ArrayList<String>( );
		if ( modelHandle != null )
		{
			Iterator<ComputedColumnHandle> itr = modelHandle
					.columnBindingsIterator( );
			while ( itr.hasNext( ) )
			{
				ComputedColumnHandle cch = itr.next( );
				colLabels.add( cch.getDisplayText( ) );
			}
		}
		return colLabels;
	}

	/**
	 * Only a data binding with a data set, or a report item reference with a reference name,
	 * counts as having its own result set. Any other binding type returns false.
	 */
	public static boolean hasOwnResultSet( ExtendedItemHandle extItem )
	{
		int bindingType = extItem.getDataBindingType( );
		if ( bindingType == ReportItemHandle.DATABINDING_TYPE_DATA )
		{
			if ( extItem.getDataSet( ) != null )
				return true;
		}
		else if ( bindingType == ReportItemHandle.DATABINDING_TYPE_REPORT_ITEM_REF )
		{
			if ( extItem.getDataBindingReferenceName( ) != null )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Names, labels and cells all come from the extraction's own metadata, read by index 0 to
	 * count-1, so every row lines up with "columns". The iterator is closed in finally even when
	 * JSON building fails, and a JSONException becomes an EngineException.
	 */
	public JSONObject generateJsArrayDataSet( IExtractionResults extract )
			throws BirtException
	{
		IDataIterator iter = null;
		try
		{
			IResultMetaData metaData = extract.getResultMetaData( );
			// Only the first result iterator of the extraction is read.
			iter = extract.nextResultIterator( );

			JSONObject jsdata = new JSONObject( );
			JSONArray names = new JSONArray( );
			JSONArray labels = new JSONArray( );
			for ( int i = 0; i < metaData.getColumnCount( ); i++ )
			{
				names.put( metaData.getColumnName( i ) );
				labels.put( metaData.getColumnLabel( i ) );
			}

			JSONArray rows = new JSONArray( );
			while ( iter.next( ) )
			{
				JSONArray row = new JSONArray( );
				for ( int i = 0; i < metaData.getColumnCount( ); i++ )
				{
					row.put( convertValue( iter.getValue( i ) ) );
				}
				rows.put( row );
			}

			jsdata.put( "columns", names ); //$NON-NLS-1$
			jsdata.put( "labels", labels ); //$NON-NLS-1$
			jsdata.put( "rows", rows ); //$NON-NLS-1$

			return jsdata;
		}
		catch ( JSONException ex )
		{
			throw new EngineException(
					"Failed to generate json output", ex ); //$NON-NLS-1$
		}
		finally
		{
			if ( iter != null )
			{
				iter.close( );
			}
		}
	}

	public JSONObject generateJsArrayDataSet( HTMLControlHandle controlHandle,
			IBaseResultSet[] rsets ) throws BirtException
	{
		IBaseResultSet rset = null;
		// Only the first result set is used; a null or empty array passes null on, which ends in
		// an empty "rows" array.
		if ( rsets != null && rsets.length > 0 )
		{
			rset = rsets[0];
		}
		return generateJsArrayDataSet( controlHandle, rset );
	}

	public JSONObject generateJsArrayDataSet( HTMLControlHandle controlHandle,
			IBaseResultSet rset ) throws BirtException
	{
		// Bindings come from the holder found by walking up from the control, which may be the
		// control itself or one of its containers.
		ReportItemHandle bindingContainer = getBindingHolder( controlHandle
				.getHandle( ) );

		List<String> colNames = getColumnNames( bindingContainer );
		List<String> colLabels = getColumnLabels( bindingContainer );

		return generateQueryDataSet( controlHandle, colNames, colLabels, rset );
	}

	public JSONObject generateDummyData( HTMLControlHandle controlHandle )
			throws BirtException
	{
		ReportItemHandle bindingContainer = getBindingHolder( controlHandle
				.getHandle( ) );

		List<String> colNames = getColumnNames( bindingContainer );
		List<String> colLabels = getColumnLabels( bindingContainer );

		// Same "columns" and "labels" a real run would give, but "rows" is always an empty array.
		return generateDummyDataSet( controlHandle, colNames, colLabels );
	}

	private JSONObject generateDummyDataSet(
			HTMLControlHandle controlHandle, List<String> colNames,
			List<String> colLabels ) throws EngineException
	{
		try
		{
			JSONArray names = new JSONArray( colNames );
			JSONArray labels = new JSONArray( colLabels );
			JSONArray rows = new JSONArray( );

			JSONObject jsdata = new JSONObject( );
			jsdata.put( "columns", names ); //$NON-NLS-1$
			jsdata.put( "labels", labels ); //$NON-NLS-1$
			jsdata.put( "rows", rows ); //$NON-NLS-1$

			return jsdata;
		}
		catch ( JSONException e )
		{
			throw new EngineException(
					"Failed to generate json output", e ); //$NON-NLS-1$
		}
	}

	private JSONObject generateQueryDataSet( HTMLControlHandle controlHandle,
			List<String> colNames, List<String> colLabels, IBaseResultSet rset )
			throws BirtException
	{
		try
		{
			JSONArray names = new JSONArray( colNames );
			JSONArray labels = new JSONArray( colLabels );
			// The cast needs rset to be an IQueryResultSet or null; any other IBaseResultSet type
			// throws ClassCastException.
			JSONArray rows = exportJsArrayDataSet( (IQueryResultSet) rset, colNames );

			JSONObject jsdata = new JSONObject( );
			jsdata.put( "columns", names ); //$NON-NLS-1$
			jsdata.put( "labels", labels ); //$NON-NLS-1$
			jsdata.put( "rows", rows ); //$NON-NLS-1$

			return jsdata;
		}
		catch ( JSONException e )
		{
			throw new EngineException(
					"Failed to generate json output", e ); //$NON-NLS-1$
		}
	}

	private JSONArray exportJsArrayDataSet( IQueryResultSet rset,
			List<String> colNames ) throws BirtException
	{
		JSONArray rows = new JSONArray( );
		if ( rset == null )
		{
			return rows;
		}

		// Run and rendered in one go, the executor has already moved the result set onto its
		// first row; rendered from a document, it still stands before it.
		boolean hasRow = rset.getRowIndex( ) >= 0 || rset.next( );
		// A row index below 0 means the set is not yet positioned, so next() runs once first; with
		// no rows both tests fail and the empty array is returned.
		while ( hasRow )
		{
			rows.put( exportJsArrayDataRow( rset, colNames ) );
			hasRow = rset.next( );
		}

		return rows;
	}

	private JSONArray exportJsArrayDataRow( IQueryResultSet rset,
			List<String> colNames ) throws BirtException
	{
		JSONArray row = new JSONArray( );
		for ( int i = 0; i < colNames.size( ); i++ )
		{
			String colName = colNames.get( i );
			// Cells are looked up by binding name, so each lands at the same index as its name in
			// "columns".
			Object value = rset.getValue( colName );
			row.put( convertValue( value ) );
		}
		return row;
	}

	private Object convertValue( Object value )
	{
		// java.sql.Date is tested first because it extends java.util.Date and would otherwise get
		// the date-time format. A java.sql.Timestamp also extends java.util.Date, so it falls to
		// datetimeDf and loses its fractional seconds, while Time values pass through unchanged.
		if ( value instanceof Date )
		{
			value = dateDf.format( (java.util.Date) value );
		}
		else if ( value instanceof Time )
		{
			// use the default value
		}
		else if ( value instanceof java.util.Date )
		{
			value = datetimeDf.format( (java.util.Date) value );
		}
		return value;
	}
}
