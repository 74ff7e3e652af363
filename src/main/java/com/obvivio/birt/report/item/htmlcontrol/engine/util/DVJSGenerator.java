/*
 * Fills an HTML control's markup template by replacing four literal placeholder tokens with a
 * fresh element id, the item's pixel width and height, and JSON data. A caller can first check the
 * template with needJsonData, then pass extracted data to setJsonData, which reshapes it and keeps
 * it on the instance. generateHTML measures the item's design handle through MeasurementUtil and
 * substitutes everything in one pass. If no data was set, the data token becomes "{}".
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.util;

import com.obvivio.birt.report.item.htmlcontrol.model.HTMLControlHandle;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.json.JSONException;
import org.json.JSONObject;

public class DVJSGenerator
{
	public static final String MARKUP_DATA = "{{actuate-data}}"; //$NON-NLS-1$

	public static final String MARKUP_HEIGHT = "{{actuate-height}}"; //$NON-NLS-1$

	public static final String MARKUP_WIDTH = "{{actuate-width}}"; //$NON-NLS-1$

	public static final String MARKUP_ID = "{{actuate-id}}"; //$NON-NLS-1$

	private static final String EMPTY_DATA = "{}"; //$NON-NLS-1$

	private HTMLControlHandle dv;

	/**
	 * Reshaped JSON held between setJsonData and generateHTML; null means the data token is
	 * replaced with EMPTY_DATA.
	 */
	private JSONObject data;

	public DVJSGenerator( HTMLControlHandle dv, int dpi )
	{
		this.dv = dv;
		data = null;
	}

	/**
	 * Keeps only two keys under new names, so {"rows":[[1]],"columns":["a"],"labels":["A"]}
	 * becomes {"rawdata":[[1]],"cols":["a"]}. Passing null clears data set earlier. Returns this
	 * so generateHTML can be chained, and a JSON failure is rethrown as BirtException.
	 */
	public DVJSGenerator setJsonData( JSONObject jsData ) throws BirtException
	{
		if ( jsData == null )
		{
			data = null;
		}
		else
		{
			try
			{
				data = new JSONObject( );
				if ( jsData.has( "rows" ) ) //$NON-NLS-1$
				{
					data.put( "rawdata", jsData.get( "rows" ) ); //$NON-NLS-1$  //$NON-NLS-2$
				}
				if ( jsData.has( "columns" ) ) //$NON-NLS-1$
				{
					data.put( "cols", jsData.get( "columns" ) ); //$NON-NLS-1$  //$NON-NLS-2$
				}
			}
			catch ( JSONException e )
			{
				throw new BirtException( );
			}
		}
		return this;
	}

	/**
	 * Only a literal occurrence of MARKUP_DATA counts, and null text gives false.
	 */
	public static boolean needJsonData( String htmlText )
	{
		if ( htmlText != null
				&& htmlText.indexOf( MARKUP_DATA ) != -1 )
			return true;
		return false;
	}

	public String generateHTML( )
	{
		// Width and height are whole pixel counts, turned into decimal strings before
		// substitution.
		int[] dimensionVals = getPixelSize( this.dv.getHandle( ) );
		String width = String.valueOf( dimensionVals[0] );
		String height = String.valueOf( dimensionVals[1] );

		return generateHTML( width, height, this.dv.getHtml( ) );
	}

	private String generateHTML( String width, String height, String content )
	{
		return replaceMarkups( content, width, height, data );
	}

	private String replaceMarkups( String content, String width,
			String height, JSONObject jsonData )
	{
		// Each token is matched literally through Pattern.quote and every occurrence is replaced.
		// quoteReplacement stops '$' or '\' in the values from being read as group references. The
		// UUID is drawn once per call, so all MARKUP_ID occurrences in one output share one "viz-"
		// id, while separate calls get different ids.
		return content
				.replaceAll( Pattern.quote( MARKUP_ID ),
						"viz-" + UUID.randomUUID( ).toString( ) )
				.replaceAll( Pattern.quote( MARKUP_WIDTH ),
						Matcher.quoteReplacement( width ) )
				.replaceAll( Pattern.quote( MARKUP_HEIGHT ),
						Matcher.quoteReplacement( height ) ).replaceAll(
						Pattern.quote( MARKUP_DATA ),
						Matcher.quoteReplacement( jsonData == null ? EMPTY_DATA : jsonData.toString( ) ) );
	}

	private int[] getPixelSize( ExtendedItemHandle exHandle )
	{
		MeasurementUtil msUtil = new MeasurementUtil( );
		int width = msUtil.getWidth( exHandle );
		int height = msUtil.getHeight( exHandle );

		return new int[]{
				width, height
		};
	}
}
