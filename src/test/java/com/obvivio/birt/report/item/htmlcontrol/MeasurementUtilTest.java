/*
 * Checks MeasurementUtil's conversion of lengths to pixels and its defaults, both on a new label
 * and on content, and percent widths inside a rendered report.
 */
package com.obvivio.birt.report.item.htmlcontrol;

import static org.junit.Assert.*;

import com.obvivio.birt.report.item.htmlcontrol.engine.util.MeasurementUtil;

import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.impl.ReportContent;
import org.eclipse.birt.report.engine.ir.DimensionType;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.junit.Test;

public class MeasurementUtilTest {

	@Test
	public void unitsConvertToPixelsAt96Dpi() throws Exception {
		LabelHandle label = Birt.design(Birt.EXAMPLE).getElementFactory().newLabel(null);
		MeasurementUtil util = new MeasurementUtil();
		assertEquals(640, util.getWidth(label));
		assertEquals(480, util.getHeight(label));
		String[] sizes = {"1in", "2.54cm", "25.4mm", "6pc", "12pt", "300px", "2em", "50%"};
		// widths is one entry shorter than sizes, so 50% is checked only as a height. Absolute
		// units give 96 per inch and 12pt gives 16, while 2em gives 0. A percent height gives 480,
		// and an unset size gives 480 for height and 640 for width.
		int[] widths = {96, 96, 96, 96, 16, 300, 0};
		int[] heights = {96, 96, 96, 96, 16, 300, 0, 480};
		for (int i = 0; i < sizes.length; i++) {
			label.setProperty("width", sizes[i]);
			label.setProperty("height", sizes[i]);
			if (i < widths.length)
				assertEquals(sizes[i], widths[i], util.getWidth(label));
			assertEquals(sizes[i], heights[i], util.getHeight(label));
		}
		IContent content = new ReportContent().createForeignContent();
		content.setHeight(new DimensionType(50, "%"));
		assertEquals(480, util.getHeight(content));
	}

	@Test
	public void percentWidthResolvesAgainstItsGridAndTheMasterPage() throws Exception {
		String html = Birt.html(Birt.ITEMS, false);
		assertTrue(html, html.contains(">W200</div>"));
		assertTrue(html, html.contains(">L528</div>"));
	}
}
