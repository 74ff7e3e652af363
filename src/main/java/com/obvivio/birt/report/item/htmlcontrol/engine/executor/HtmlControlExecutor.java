/*
 * Generic HTML control executor: beyond ControlExecutor's shared processing, it only marks the
 * content as "object/external" and sets no raw value.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.executor;

import java.util.logging.Logger;

import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

public class HtmlControlExecutor extends ControlExecutor
{

	private static Logger logger = Logger
			.getLogger( HtmlControlExecutor.class.getName( ) );

	@Override
	protected void doExecute( ExtendedItemHandle handle, IForeignContent content )
	{
		content.setRawType( "object/external" );
	}

}
