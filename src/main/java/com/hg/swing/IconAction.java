/*
 * Base for actions whose name doubles as tooltip through SHORT_DESCRIPTION; subclasses act on
 * whatever they keep in component.
 */
package com.hg.swing;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action with a name (also its tooltip) and an icon, working on a component.
 */
public abstract class IconAction extends AbstractAction {

	public Object component;

	public IconAction(String name, Icon icon, Object component) {
		super(name, icon);
		putValue(SHORT_DESCRIPTION, name);
		this.component = component;
	}
}
