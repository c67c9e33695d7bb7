/*
 * Two reading directions, each with a numeric id and a short string value; the lookups map an id
 * or a string back to its constant and return null when none match.
 */
package com.taltavio.free.preferences;

public enum ReadingDirectionType {
	LEFT_TO_RIGHT(1, "ltr"), RIGHT_TO_LEFT(2, "rtl");
	private int id;
	private String value;
	
	ReadingDirectionType(int id, String value) {
		this.id = id;
		this.value = value;
	}
	
	public int getId() {
		return id;
	}
	/**
	 * The setters change the shared enum constant itself, so a new id or value is seen by every
	 * user and by the lookups below.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	public static ReadingDirectionType getReadingDirectionTypeById(int id) {
		ReadingDirectionType[] types = ReadingDirectionType.values();
		for (int i = 0; i < types.length; i++) {
			if (id == types[i].getId()) {
				return types[i];
			}
		}
		return null;
	}
	
	public static ReadingDirectionType getReadingDirectionTypeByValue(String value) {
		ReadingDirectionType[] types = ReadingDirectionType.values();
		for (int i = 0; i < types.length; i++) {
			// Matching ignores case, so "RTL" finds RIGHT_TO_LEFT; value must not be null, since
			// it is dereferenced here.
			if (value.equalsIgnoreCase(types[i].getValue())) {
				return types[i];
			}
		}
		return null;
	}
}
