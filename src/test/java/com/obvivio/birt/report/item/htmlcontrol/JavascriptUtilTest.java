/*
 * Pins how JavascriptUtil turns Java values into JavaScript literals and how its HTML and string
 * escapes behave, including null and empty input.
 */
package com.obvivio.birt.report.item.htmlcontrol;

import static org.junit.Assert.*;

import com.obvivio.birt.report.item.htmlcontrol.engine.util.JavascriptUtil;

import java.util.Date;

import org.junit.Test;

public class JavascriptUtilTest {

	@Test
	public void valuesBecomeJavascriptLiterals() {
		assertEquals("null", JavascriptUtil.convertToJavascript(null));
		// The int 3 comes out as 3.0. Strings escape quotes, backslashes and newlines as \x hex
		// codes, while the private-use character passes through unchanged.
		assertEquals("3.0", JavascriptUtil.convertToJavascript(3));
		assertEquals("new Date(1700000000000)", JavascriptUtil.convertToJavascript(new Date(1700000000000L)));
		assertEquals("\"a\\x22b\\x5cc\\x0a\\ue000\"", JavascriptUtil.convertToJavascript("a\"b\\c\n\ue000"));
		assertEquals("\"x\"", JavascriptUtil.convertToJavascript('x'));
		assertEquals("[ true , \"s\" , [ null ] ]",
				JavascriptUtil.convertToJavascript(new Object[] {true, "s", new Object[] {null}}));
	}

	@Test
	public void htmlEscapesCoverMarkupAndDoubleQuotesOnly() {
		assertEquals("&lt;b a=&quot;1&quot;&gt;&amp;'", JavascriptUtil.escapeHtmlAttr("<b a=\"1\">&'"));
		assertEquals("&lt;i&gt;&amp;&quot;'", JavascriptUtil.escapeHtmlText("<i>&\"'"));
		assertEquals("", JavascriptUtil.escapeJavaScriptString(""));
		assertNull(JavascriptUtil.escapeJavaScriptString(null));
	}
}
