/*
 * Builds a button's raw value as a string map keyed by ButtonConstants entries. The map holds the
 * tooltip, the evaluated text, an image URI chosen by content type and a parameter string built
 * from the action's variables. The map goes on the content with type "object/external". If any
 * evaluation throws BirtException, it is logged as severe and the content gets no raw value or
 * type.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.executor;

import com.obvivio.birt.report.item.htmlcontrol.engine.elements.ButtonConstants;
import com.obvivio.birt.report.item.htmlcontrol.engine.util.JavascriptUtil;
import com.obvivio.birt.report.item.htmlcontrol.model.ActionItemHandle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.VariableElementHandle;

/**
 * HTML Button
 * 
 */
public class HtmlButtonExecutor extends ControlExecutor implements
		ButtonConstants
{

	private static Logger logger = Logger.getLogger( HtmlButtonExecutor.class
			.getName( ) );

	@Override
	protected void doExecute( ExtendedItemHandle handle, IForeignContent content )
	{
		processButtonValue( handle, content );

	}

	private void processButtonValue( ExtendedItemHandle handle,
			IForeignContent content )
	{
		
		try
		{
			ActionItemHandle actionHandle = (ActionItemHandle) handle
					.getReportItem( );
			HashMap<String, String> map = new HashMap<String, String>( );
			String tooltip = actionHandle.getToolTip( );
			if ( tooltip != null )
			{
				map.put( TITLE, tooltip );
			}

			// text
			String text = evaluate( handle, "text" );
			if ( text != null )
			{
				map.put( TEXT, text );
			}

			// content type
			String imageType = actionHandle.getContentType( );
			if ( imageType != null )
			{
				
				String imageUri = null;

				// Content type "url" reads contentUrl and "file" reads contentFile; any other type
				// still puts an IMAGE entry, with a null value.
				if ( imageType.equals( "url" ) )
				{
					imageUri = evaluate( handle, "contentUrl" );
				}
				else if ( imageType.equals( "file" ) )
				{
					imageUri = evaluate( handle, "contentFile" );
				}
				map.put( IMAGE, imageUri );
			}

			//handle action parameter(s)
			StringBuffer builder = new StringBuffer();
			// Each variable with a non-null name and value adds "name : converted value, ". For
			// variables a and b the result reads "a : A, b : B", where A and B are the
			// convertToJavascript results.
			List<VariableElementHandle> variables = actionHandle.getAllVariable( );
			Iterator<VariableElementHandle> iterator = variables.iterator();
			while (iterator.hasNext()){
				VariableElementHandle variable = iterator.next();
				String name = variable.getVariableName();
				// evaluate returns the result's toString text, so the converter receives a String
				// here.
				Object argvalue =  evaluate( variable, "value" );
				if (name != null && argvalue != null)
				{
					builder.append(name).append(" : ");
					builder.append( JavascriptUtil.convertToJavascript(argvalue)).append(", ");
				}
			}
			//remove the trailing ", "
			if (builder.length() > 2)
			{
				builder.setLength( builder.length() - 2);
			}
			// With no usable variables the builder is empty, so PARAMS maps to "".
			map.put( PARAMS, builder.toString() );
			
			content.setRawValue( map );
			content.setRawType( "object/external" );
		}
		catch ( BirtException ex )
		{
			logger.log( Level.SEVERE, ex.getMessage( ), ex );
		}
		
	}

	
}
