/*
 * Checks what HTMLControl items put into rendered HTML: the data set as rawdata rows with column
 * names, pixel sizes, generated div ids, per-row data in a list, bookmarks and hide rules. Some
 * cases render both in one go and from a report document.
 */
package com.obvivio.birt.report.item.htmlcontrol;

import static org.junit.Assert.*;

import org.junit.Test;

public class HtmlControlTest {

	@Test
	public void exampleShowsAllRowsItsPixelSizeAndAFreshIdInOneGoAndFromADocument() throws Exception {
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			String html = Birt.html(Birt.EXAMPLE, i == 1);
			// The id is viz- followed by 36 hex digits or dashes, and the two renders must give
			// different ids.
			ids[i] = Birt.find(html, "<div id=\"(viz-[0-9a-f-]{36})\" style=\"width:300px;height:192px;\">");
			assertTrue(html, html.contains("var data = {\"rawdata\":[[\"South\",25],[\"North\",10],[\"East\",7]],"
					+ "\"cols\":[\"region\",\"amount\"]};"));
		}
		assertNotEquals(ids[0], ids[1]);
	}

	@Test
	public void groupsWithSummaryDataGiveOneRowPerGroupWithItsAggregateAndAFilterWithoutExpressionIsLeftOut() throws Exception {
		assertTrue(Birt.html(Birt.ITEMS, false).contains("G{\"rawdata\":[[\"North\",15],[\"South\",25]],\"cols\":[\"region\",\"total\"]}"));
	}

	@Test
	public void controlWithoutDataSetInAListGivesItsOwnRowOnEveryRow() throws Exception {
		for (int i = 0; i < 2; i++) {
			String html = Birt.html(Birt.ITEMS, i == 1);
			// Each list row's control carries only that row's amount, so all three amounts appear,
			// each as a one-row data set.
			int[] amounts = {10, 25, 5};
			for (int amount : amounts)
				assertTrue(html, html.contains("R{\"rawdata\":[[" + amount + ",\"Jan 02, 2024 13:30:00\"]],\"cols\":[\"amount\",\"at\"]}"));
		}
	}

	@Test
	public void bookmarkExpressionHtmlHideRuleAndUnsetHtmlTakeEffect() throws Exception {
		String html = Birt.html(Birt.ITEMS, false);
		assertTrue(html.contains("<div id=\"grouped-1\" "));
		assertFalse(html.contains("HIDDEN"));
		assertTrue(html, html.contains(" style=\" width: 120px; height: 40px; overflow:hidden;\"></div>"));
	}
}
