package com.solrevan.nomore;

/**
 * The older classes' name for {@link com.solrevan.nomore.data.Shortcut}.
 */
public class Shortcut extends com.solrevan.nomore.data.Shortcut {

	public Shortcut(long id, int type, String name, String content) {
		super(id, type, name, content);
	}
}
