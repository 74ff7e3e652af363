/*
 * Opens the example design, requires it to load without errors, and checks that the factory gave
 * SalesControl an HTMLControlHandle and DetailsButton an ActionItemHandle.
 */
package com.obvivio.birt.report.item.htmlcontrol;

import static org.junit.Assert.*;

import com.obvivio.birt.report.item.htmlcontrol.model.ActionItemHandle;
import com.obvivio.birt.report.item.htmlcontrol.model.HTMLControlHandle;

import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.junit.Test;

public class ReportItemFactoryTest {

	@Test
	public void exampleDesignOpensWithEachItemsReportItem() throws Exception {
		ReportDesignHandle design = Birt.design(Birt.EXAMPLE);
		// Comparing the printed list with [] puts any design errors into the failure message.
		assertEquals("[]", design.getErrorList().toString());
		assertTrue(((ExtendedItemHandle) design.findElement("SalesControl")).getReportItem() instanceof HTMLControlHandle);
		assertTrue(((ExtendedItemHandle) design.findElement("DetailsButton")).getReportItem() instanceof ActionItemHandle);
	}
}
