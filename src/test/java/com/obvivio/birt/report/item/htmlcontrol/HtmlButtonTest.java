/*
 * Checks the button HTML rendered in one go from the example and items designs: its id, tooltip,
 * image, text and params script.
 */
package com.obvivio.birt.report.item.htmlcontrol;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class HtmlButtonTest {

	@Test
	public void exampleButtonShowsTextTooltipImageAndParams() throws Exception {
		String html = Birt.html(Birt.EXAMPLE, false);
		// The id is the element id 6 and an instance number joined by an underscore, and the
		// captured id must then appear in the params script.
		String id = Birt.find(html, "<button id=\"(6_\\d+)\" title=\"Opens the details\"><img src=\"images/details.png\"></img>Show details</button>");
		assertTrue(html, html.contains("document.getElementById(\"" + id + "\").params = { region : \"North\", limit : \"10\" };"));
	}

	@Test
	public void buttonsInAListGetADistinctIdOnEveryRow() throws Exception {
		Set<String> ids = new HashSet<String>();
		Matcher m = Pattern.compile("<button id=\"(22_\\d+)\"").matcher(Birt.html(Birt.ITEMS, false));
		while (m.find())
			ids.add(m.group(1));
		// Three rows must give three distinct ids, because the set drops any id that repeats.
		assertEquals(3, ids.size());
	}

	@Test
	public void nullVariableIsLeftOutAndFileContentTakesContentFile() throws Exception {
		String html = Birt.html(Birt.ITEMS, false);
		assertTrue(html, html.contains("><img src=\"pic.png\"></img>South</button>"));
		assertTrue(html, html.contains(".params = { set : \"1.0\" };"));
	}
}
