package com.obvivio.birt.report.item.htmlcontrol.engine.elements;

/**
 * Shared property name strings for the HTML button element.
 */
public interface ButtonConstants {
	
	static final String TITLE = "title";
	static final String TEXT = "text";
	static final String IMAGE = "image";
	static final String PARAMS = "params";
}
