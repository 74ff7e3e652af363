/*
 * Engine factory that turns model extended-item handles into Control objects. Each control is
 * created once and reused for later requests with the same handle until release empties the cache.
 * The extension name picks the control class, and every control gets this factory as its
 * back-reference.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine;

import com.obvivio.birt.report.item.htmlcontrol.engine.elements.HtmlButtonControl;
import com.obvivio.birt.report.item.htmlcontrol.engine.elements.HtmlControl;

import java.util.HashMap;

import org.eclipse.birt.report.engine.extension.ExtendedItemFactoryBase;
import org.eclipse.birt.report.engine.extension.IExtendedItem;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

public class ControlFactory extends ExtendedItemFactoryBase {
	
	HashMap<ExtendedItemHandle, Control> controls = new HashMap<ExtendedItemHandle, Control>();
	
	boolean mapped = false;
	
	public IExtendedItem createExtendedItem(ExtendedItemHandle handle){
		
		// Repeat requests for the same handle return the cached control, so its ID counter and
		// mapped flag carry over between requests.
		if (this.controls.containsKey(handle)){
			return this.controls.get(handle);
		}
		
		Control control = createControl(handle);
		this.controls.put(handle, control);
		
		return control;
	}
	
	private Control createControl(ExtendedItemHandle handle){
		
		String name = handle.getExtensionName();
		// Only the exact name "HTMLButton" yields a button control; any other name, null included,
		// falls through to HtmlControl.
		if ("HTMLButton".equals(name)){
			HtmlButtonControl con = new HtmlButtonControl(handle);
			con.setFactory(this);
			return con;
		}
		else{
			HtmlControl con = new HtmlControl(handle);
			con.setFactory(this);
			return con;
		}
	}
	
	public void release(){
		this.controls.clear();
	}
	
	public boolean isMapped(){
		return this.mapped;
	}
	public void setMapped(boolean m){
		this.mapped = m;
	}
}
