package com.solrevan.nomore.data;

/**
 * One row of the shortcuts table: type 0 is a web address, type 1 a phone number.
 */
public class Shortcut {

	private long id;
	private final int type;
	private final String name;
	private final String content;

	public Shortcut(long id, int type, String name, String content) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.content = content;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}
}
