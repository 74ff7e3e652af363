package com.obvivio.birt.report.item.htmlcontrol.engine.elements;

/**
 * Keys of the map that HtmlButtonExecutor hands to HtmlButtonPresentation as the content's raw
 * value.
 */
public interface ButtonConstants {
	
	static final String TITLE = "title";
	static final String TEXT = "text";
	static final String IMAGE = "image";
	static final String PARAMS = "params";
}
