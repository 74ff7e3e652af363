/*
 * Starts one report engine when the class loads and lets tests open designs, render them to HTML
 * and pull a regex group out of the output. Rendered HTML is cached per design path and render
 * mode, so tests that share a design render it only once. Any engine task error fails the render
 * as an AssertionError.
 */
package com.obvivio.birt.report.item.htmlcontrol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * Test helper: one real BIRT engine with the plug-in on the class path, and each design's HTML
 * rendered once in one go and once from a report document.
 */
public final class Birt {

	public static final String EXAMPLE = "examples/sales.rptdesign";
	public static final String ITEMS = "src/test/resources/items.rptdesign";

	/**
	 * Built during class initialization, so a startup failure makes Birt fail to initialize and
	 * every test that touches it fails.
	 */
	public static final IReportEngine ENGINE = start();

	private static final Map<String, String> rendered = new HashMap<String, String>();

	private static IReportEngine start() {
		// The locale is fixed first so that numbers and dates in the output, such as the date
		// strings the tests expect, do not depend on the machine.
		Locale.setDefault(Locale.US);
		try {
			EngineConfig config = new EngineConfig();
			Platform.startup(config);
			return ((IReportEngineFactory) Platform.createFactoryObject(
					IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY)).createReportEngine(config);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static ReportDesignHandle design(String path) throws Exception {
		return (ReportDesignHandle) ENGINE.openReportDesign(path).getDesignHandle();
	}

	/** The design's HTML, run and rendered in one go, or run to a document and rendered from it. */
	public static synchronized String html(String path, boolean fromDocument) throws Exception {
		// The key joins path and flag, for example examples/sales.rptdesigntrue, so the two render
		// modes of one design are cached apart.
		String key = path + fromDocument;
		// This check and the put below run under the method's lock, so concurrent callers render
		// each key at most once.
		if (!rendered.containsKey(key)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			HTMLRenderOption option = new HTMLRenderOption();
			option.setOutputFormat("html");
			option.setOutputStream(out);
			if (fromDocument) {
				// The run writes a report document to a temporary file, which is reopened for a
				// separate render task and deleted afterwards.
				File doc = File.createTempFile("items", ".rptdocument");
				IRunTask run = ENGINE.createRunTask(ENGINE.openReportDesign(path));
				run.run(doc.getPath());
				finish(run);
				IReportDocument document = ENGINE.openReportDocument(doc.getPath());
				IRenderTask render = ENGINE.createRenderTask(document);
				render.setRenderOption(option);
				render.render();
				finish(render);
				document.close();
				doc.delete();
			} else {
				IRunAndRenderTask task = ENGINE.createRunAndRenderTask(ENGINE.openReportDesign(path));
				task.setRenderOption(option);
				task.run();
				finish(task);
			}
			rendered.put(key, out.toString("UTF-8"));
		}
		return rendered.get(key);
	}

	private static void finish(IEngineTask task) {
		// Errors are checked before close, so a task with errors throws without being closed.
		if (!task.getErrors().isEmpty())
			throw new AssertionError(task.getErrors().toString());
		task.close();
	}

	/** The first group of the first match, failing when there is none. */
	public static String find(String text, String regex) {
		// The search matches anywhere in the text, and the regex needs at least one group because
		// group(1) is returned.
		Matcher m = Pattern.compile(regex).matcher(text);
		if (!m.find())
			throw new AssertionError("no " + regex + " in " + text);
		return m.group(1);
	}
}
