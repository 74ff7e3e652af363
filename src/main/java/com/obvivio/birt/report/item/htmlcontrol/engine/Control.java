/*
 * Base engine-side report item that keeps its model handle and fields for engine API components.
 * Every create method here returns null, so the engine gets no such component unless a subclass
 * overrides that method. ControlFactory caches one instance per handle and sets itself as the
 * factory. Each instance also keeps a mapped flag and its own counter for instance IDs.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine;

import org.eclipse.birt.report.engine.extension.IExtendedItem;
import org.eclipse.birt.report.engine.extension.IReportEventHandler;
import org.eclipse.birt.report.engine.extension.IReportItemExecutor;
import org.eclipse.birt.report.engine.extension.IReportItemPreparation;
import org.eclipse.birt.report.engine.extension.IReportItemPresentation;
import org.eclipse.birt.report.engine.extension.IReportItemQuery;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

public class Control implements IExtendedItem {
	
	// engine API components
	protected ExtendedItemHandle handle;
	protected IReportEventHandler eventHandler;
	protected IReportItemExecutor executor;
	protected IReportItemPreparation preparation;
	protected IReportItemPresentation presentation;
	protected IReportItemQuery query;
	
	protected ControlFactory factory;
	private boolean mapped;
	/**
	 * Starts at 1 and is shared by every caller of getInstanceID on this instance, so IDs are
	 * unique per control, not across controls.
	 */
	private int instanceID = 1;
	
	protected Control(ExtendedItemHandle h){
		this.handle = h;
	}
	
	public IReportEventHandler createEventHandler() {
		return null;
	}

	public IReportItemExecutor createExecutor() {
		return null;
	}

	public IReportItemPreparation createPreparation() {
		return null;
	}

	public IReportItemPresentation createPresentation() {
		return null;
	}

	public IReportItemQuery createQuery() {
		return null;
	}

	/**
	 * Drops the handle and component references; the factory back-reference, the mapped flag and
	 * the ID counter are kept.
	 */
	public void release() {
		this.handle = null;
		this.eventHandler = null;
		this.executor = null;
		this.preparation = null;
		this.presentation = null;
		this.query = null;
	}
	
	public ControlFactory getFactory(){
		return this.factory;
	}
	public void setFactory(ControlFactory f){
		this.factory = f;
	}
	
	public boolean isMapped(){
		return this.mapped;
	}
	public void setMapped(boolean m){
		this.mapped = m;
	}
	/**
	 * Post-increment returns the current value and then advances it: the first call gives 1, the
	 * second 2, and so on.
	 */
	public int getInstanceID(){
		return this.instanceID++;
	}
}
