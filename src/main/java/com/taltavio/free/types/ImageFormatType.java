/*
 * Maps file names to supported image formats by extension, ignoring case; each constant holds an
 * id, a short label returned by getName and the extensions it accepts. The file and name lookups
 * both end in the extension lookup, and any miss returns null.
 */
package com.taltavio.free.types;

import java.io.File;

public enum ImageFormatType {
	JPG (1, "jpg", new String[] {"jpg", "jpeg"}),
	PNG (2, "png", new String[] {"png"}),
	GIF (3, "gif", new String[] {"gif", "giff"}),
	BMP (4, "bmp", new String[] {"bmp", "bmpp", "bmpf"});
	
	private int id;
	/**
	 * Separate from Enum.name(): getName() on JPG returns "jpg", while name() returns "JPG".
	 */
	private String name;
	private String[] formatLabels;
	
	ImageFormatType(int id, String name, String[] formatLabels) {
		this.id = id;
		this.name = name;
		this.formatLabels = formatLabels;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String[] getFormatLabels() {
		return formatLabels;
	}
	public void setFormatLabels(String[] formatLabels) {
		this.formatLabels = formatLabels;
	}
	
	public static ImageFormatType getImageFormatTypeFromFile(File file) {
		// Only the file's name is inspected, never its contents.
		if (file == null || !file.exists()) {
			return null;
		}
		
		String filename = file.getName();
		return ImageFormatType.getImageFormatType(filename);
	}
	
	public static ImageFormatType getImageFormatType(String filename) {
		if (filename == null 
				|| filename.length() <= 0 
				|| !filename.contains(".")) {
			return null;
		}
		
		// The cut keeps the dot, e.g. "page01.JPEG" gives ".JPEG", which the lookup strips before
		// matching JPG.
		String ext = filename.substring(filename.lastIndexOf("."));
		return ImageFormatType.getImageFormatTypeByExtension(ext);
	}
	
	public static ImageFormatType getImageFormatTypeByExtension(String extension) {
		if (extension == null 
				|| extension.length() <= 0) {
			return null;
		}
		// Removing every dot lets callers pass "png" or ".png" alike.
		extension = extension.replace(".", "");
		
		ImageFormatType[] imageFormatTypes = ImageFormatType.values();
		for (ImageFormatType ift : imageFormatTypes) {
			String[] formatLabels = ift.getFormatLabels();
			for (String formatLabel : formatLabels) {
				if (extension.equalsIgnoreCase(formatLabel)) {
					return ift;
				}
			}
		}
		return null;
	}
}
