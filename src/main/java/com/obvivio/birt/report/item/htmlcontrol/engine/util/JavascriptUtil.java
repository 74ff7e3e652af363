/*
 * Turns Java values into JavaScript literal source, escapes text for JavaScript strings and HTML,
 * and loads a class-path resource as text. convertToJavascript recurses through Object arrays and
 * sends strings, characters and unknown objects through escapeJavaScriptString. That method keeps
 * ordinary characters and hex-escapes the rest through encodeHex. The HTML helpers replace &, <, >
 * and double quote with entities.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class JavascriptUtil
{

	public static String convertToJavascript( Object value )
	{
		StringBuilder builder = new StringBuilder( );
		convertToJavascript( value, builder );
		return builder.toString( );
	}

	/**
	 * Numbers are always written as doubles, so 3 becomes 3.0. A Date is written as new
	 * Date(<millis>) with the millis unquoted. Arrays must be Object[]; a primitive array fails
	 * the cast.
	 */
	public static void convertToJavascript( Object value, StringBuilder builder )
	{
		// Null at any depth, array elements included, writes the JavaScript keyword null.
		if ( value == null )
		{
			builder.append( "null" ); //$NON-NLS-1$
			return;
		}
		if ( value instanceof Number )
		{
			builder.append( ( (Number) value ).doubleValue( ) );
		}
		else if ( value instanceof Date )
		{
			builder.append( "new Date(" ).append( ( (Date) value ).getTime( ) ) //$NON-NLS-1$
					.append( ")" ); //$NON-NLS-1$
		}
		else if ( value instanceof String )
		{
			builder.append( "\"" ); //$NON-NLS-1$
			escapeJavaScriptString( (String) value, builder );
			builder.append( "\"" ); //$NON-NLS-1$
		}
		else if ( value instanceof Character )
		{
			builder.append( "\"" ); //$NON-NLS-1$
			escapeJavaScriptString( value.toString( ), builder );
			builder.append( "\"" ); //$NON-NLS-1$
		}
		else if ( value instanceof Boolean )
		{
			builder.append( ( (Boolean) value ).booleanValue( ) );
		}
		else if ( value.getClass( ).isArray( ) )
		{
			Object[] tmpArray = (Object[]) value;

			// Elements are wrapped in "[ " and " ]" and separated by " , ", so {1, "a"} becomes [
			// 1.0 , "a" ].
			builder.append( "[ " ); //$NON-NLS-1$
			int length = tmpArray.length;
			for ( int index = 0; index < length; index++ )
			{
				convertToJavascript( tmpArray[index], builder );
				if ( index != length - 1 )
				{
					builder.append( " , " ); //$NON-NLS-1$
				}
			}
			builder.append( " ]" ); //$NON-NLS-1$
		}
		else if ( value != null )
		{
			builder.append( "\"" ); //$NON-NLS-1$
			escapeJavaScriptString( value.toString( ), builder );
			builder.append( "\"" ); //$NON-NLS-1$
		}
	}

	private static void encodeHex( char ch, StringBuilder sb )
	{
		if ( ch <= 0xF )
		{
			sb.append( "\\x" ); //$NON-NLS-1$
			sb.append( "0" ); //$NON-NLS-1$
			sb.append( Integer.toHexString( ch ) );
		}
		else if ( ch <= 0xFF )
		{
			sb.append( "\\x" ); //$NON-NLS-1$
			sb.append( Integer.toHexString( ch ) );
		}
		else if ( ch <= 0xFFF )
		{
			sb.append( "\\u" ); //$NON-NLS-1$
			sb.append( "0" ); //$NON-NLS-1$
			sb.append( Integer.toHexString( ch ) );
		}
		else
		{
			sb.append( "\\u" ); //$NON-NLS-1$
			sb.append( Integer.toHexString( ch ) );
		}
	}

	private static void escapeJavascript( char ch, StringBuilder sb )
	{
		// Printable characters up to 0xD7FF pass through, except backslash and double quote.
		// Control characters below space and everything from 0xD800 up, surrogate halves included,
		// are escaped; a newline becomes \x0a.
		if ( ch >= ' ' && ch != '\\' && ch != '"' && ch <= 0xD7FF )
		{
			sb.append( ch );
		}
		else
		{
			encodeHex( ch, sb );
		}
	}

	public static String escapeJavaScriptString( String string )
	{
		// Null and empty input are returned as they are.
		if ( string == null || string.length( ) == 0 )
		{
			return string;
		}
		StringBuilder sb = new StringBuilder( );
		escapeJavaScriptString( string, sb );
		return sb.toString( );
	}

	private static void escapeJavaScriptString( String string, StringBuilder sb )
	{
		for ( int i = 0; i < string.length( ); i++ )
		{
			char ch = string.charAt( i );
			escapeJavascript( ch, sb );
		}
	}

	public static String escapeHtmlAttr( String string )
	{
		StringBuilder sb = new StringBuilder( );

		// The input must not be null, and each of the four characters maps to one entity while all
		// others are copied.
		for ( int i = 0; i < string.length( ); i++ )
		{
			char ch = string.charAt( i );
			switch ( ch )
			{
				case '&' :
					sb.append( "&amp;" );
					break;
				case '<' :
					sb.append( "&lt;" );
					break;
				case '>' :
					sb.append( "&gt;" );
					break;
				case '"' :
					sb.append( "&quot;" );
					break;
				default :
					sb.append( ch );
					break;
			}
		}

		return sb.toString( );
	}

	public static String escapeHtmlScript( String string )
	{
		return string;
	}

	public static String escapeHtmlText( String string )
	{
		StringBuilder sb = new StringBuilder( );

		// Uses the same mapping as escapeHtmlAttr, so double quotes in text are also turned into
		// entities.
		for ( int i = 0; i < string.length( ); i++ )
		{
			char ch = string.charAt( i );
			switch ( ch )
			{
				case '&' :
					sb.append( "&amp;" );
					break;
				case '<' :
					sb.append( "&lt;" );
					break;
				case '>' :
					sb.append( "&gt;" );
					break;
				case '"' :
					sb.append( "&quot;" );
					break;
				default :
					sb.append( ch );
					break;
			}
		}

		return sb.toString( );
	}

	public static String loadScript( String name )
	{
		// A name without a leading '/' resolves against this class's package, and a missing
		// resource returns "".
		InputStream in = JavascriptUtil.class.getResourceAsStream( name );

		if ( in == null )
		{
			return ""; //$NON-NLS-1$
		}

		BufferedReader br = null;

		try
		{
			br = new BufferedReader( new InputStreamReader( in ) );

			StringBuilder builder = new StringBuilder( );
			String data = br.readLine( );
			while ( data != null )
			{
				// Every line gets "\n", so CRLF endings become LF and a final newline is added
				// even when the resource lacks one; bytes are decoded with the platform default
				// charset.
				builder.append( data ).append( "\n" ); //$NON-NLS-1$
				data = br.readLine( );
			}
			br.close( );
			return builder.toString( );
		}
		catch ( Exception ex )
		{
			// Any read failure also yields "", so callers can't tell it apart from a missing
			// resource.
			br = null;

			return ""; //$NON-NLS-1$
		}
	}
}
