/*
 * Exercises JsFiddlerUtil's export of the example's SalesControl into HTML, JS and CSS panes. With
 * no content set it runs the design itself and takes a generated _bk_ id and the design's size.
 * With a content and result sets it takes the content's bookmark and width and reads rows from the
 * given results. A run against a missing data set still exports the column names with no rows.
 */
package com.obvivio.birt.report.item.htmlcontrol;

import static org.junit.Assert.*;

import com.obvivio.birt.report.item.htmlcontrol.engine.util.JsFiddlerUtil;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.impl.ReportContent;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.extension.IQueryResultSet;
import org.eclipse.birt.report.engine.ir.DimensionType;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.junit.Test;

public class JsFiddlerUtilTest {

	private static final String ROWS = "[[\"South\",25],[\"North\",10],[\"East\",7]]";

	/**
	 * Shared setup: the JS assertions look for this server URL and for these initialize and create
	 * script bodies.
	 */
	private static JsFiddlerUtil export(ExtendedItemHandle widget) {
		JsFiddlerUtil util = new JsFiddlerUtil(Birt.ENGINE);
		util.setWidget(widget);
		util.setServerURL("http://localhost/birt");
		util.setWidgetScript("init();", "create();");
		return util;
	}

	@Test
	public void designPathRunsACloneAndFillsAllThreePanes() throws Exception {
		ExtendedItemHandle widget = (ExtendedItemHandle) Birt.design(Birt.EXAMPLE).findElement("SalesControl");
		Map<String, String> out = export(widget).createJsFiddleOutput();

		// The HTML pane must start with the div, and the captured id is the one the JS create call
		// has to use.
		String id = Birt.find(out.get(JsFiddlerUtil.HTML_OUTPUT), "^<div id='(_bk_\\d+)' style='width:300px;height:2in;' >\n");
		assertTrue(out.get(JsFiddlerUtil.HTML_OUTPUT).contains("var data = {\"rawdata\":" + ROWS));
		String js = out.get(JsFiddlerUtil.JS_OUTPUT);
		assertTrue(js, js.startsWith("function onInitialize( ) {\ninit();\n};\nfunction onCreate( ) {\ncreate();\n};\n"));
		assertTrue(js, js.contains("actuate.spa.widget.setResourceURL ('http://localhost/birt');"));
		assertTrue(js, js.contains("actuate.spa.widget.create({\nid:'" + id + "',data:{"));
		assertTrue(js, js.contains("\"rows\":" + ROWS));
		assertTrue(js, js.endsWith(",onInitialize,onCreate);"));
		assertEquals("div { border: 1px solid #888; }", out.get(JsFiddlerUtil.CSS_OUTPUT));
		// The exported widget keeps its name and its null bookmark after the export.
		assertEquals("SalesControl", widget.getName());
		assertNull(widget.getBookmark());
	}

	@Test
	public void renderPathTakesTheContentsBookmarkAndSize() throws Exception {
		ExtendedItemHandle widget = (ExtendedItemHandle) Birt.design(Birt.EXAMPLE).findElement("SalesControl");
		IContent content = new ReportContent().createForeignContent();
		content.setBookmark("sales-1");
		content.setWidth(new DimensionType(300, "px"));
		final Object[][] rows = {{"South", 25}, {"North", 10}};
		final int[] at = {-1};
		// A dynamic proxy serves as the IQueryResultSet. next moves a cursor over the rows and
		// getRowIndex returns it. Any other call is treated as a column lookup and gives the
		// region or the amount, chosen by its first argument.
		IBaseResultSet rset = (IBaseResultSet) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IQueryResultSet.class}, (proxy, method, args) -> {
					if (method.getName().equals("next"))
						return ++at[0] < rows.length;
					if (method.getName().equals("getRowIndex"))
						return (long) at[0];
					return rows[at[0]]["region".equals(args[0]) ? 0 : 1];
				});
		JsFiddlerUtil util = export(widget);
		util.setContent(content);
		util.setResultSets(new IBaseResultSet[] {rset});
		Map<String, String> out = util.createJsFiddleOutput();

		assertTrue(out.get(JsFiddlerUtil.HTML_OUTPUT).startsWith("<div id='sales-1' "));
		String js = out.get(JsFiddlerUtil.JS_OUTPUT);
		assertTrue(js, js.contains("id:'sales-1',data:{"));
		assertTrue(js, js.contains("\"rows\":[[\"South\",25],[\"North\",10]]"));
		// The height is 480, the same default MeasurementUtilTest sees for an item without a
		// height.
		assertEquals("{\"bookmark\":\"sales-1\",\"width\":\"300px\",\"height\":\"480\"}",
				Birt.find(js, "birtOpts:(\\{.*?\\})\\}"));
	}

	@Test
	public void failedRunStillExportsColumnsWithoutRowsAndNoUnsetSize() throws Exception {
		ExtendedItemHandle widget = (ExtendedItemHandle) Birt.design(Birt.EXAMPLE).findElement("SalesControl");
		// With the height set to null, the style keeps the width only, which the regex group
		// checks.
		widget.setProperty("dataSet", "Missing");
		widget.setProperty("height", null);
		Map<String, String> out = export(widget).createJsFiddleOutput();

		assertTrue(out.get(JsFiddlerUtil.JS_OUTPUT).contains("data:{\"columns\":[\"region\",\"amount\"],\"rows\":[]"));
		String html = out.get(JsFiddlerUtil.HTML_OUTPUT);
		assertTrue(html, html.contains("var data = {\"rawdata\":[],\"cols\":[\"region\",\"amount\"]}"));
		Birt.find(html, "^<div id='_bk_\\d+' style='(width:300px;)' >");
	}
}
