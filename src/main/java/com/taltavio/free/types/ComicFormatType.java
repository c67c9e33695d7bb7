/*
 * Classifies a file as a comic: archives by their extension, and a folder as a directory comic
 * when it holds enough supported images and no subfolders. getComicFormatTypeFromFile is the entry
 * point; it picks between the folder rule and the extension lookup and returns null for anything
 * that is not a comic.
 */
package com.taltavio.free.types;

import com.taltavio.free.utils.TaltavioUtils;

import java.io.File;

public enum ComicFormatType {
	CBR(1, new String[] {"cbr", "rar"}), 
	CBZ(2, new String[] {"cbz", "zip"}),
	/**
	 * DIR lists no extensions, so the extension lookup never returns it; only the folder check
	 * does.
	 */
	DIR(3, new String[] {});
	
	private static int DIR_IMG_THRESHOLD = 5; // minimum number of
												// supported image formats to
												// be considered a directory
												// comic
	private long id;
	private String[] extensions;

	ComicFormatType(long id, String[] extensions) {
		setId(id);
		setExtensions(extensions);
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}

	public String[] getExtensions() {
		return extensions;
	}

	public void setExtensions(String[] extensions) {
		this.extensions = extensions;
	}

	public static ComicFormatType getComicFormatTypeById(long id) {
		ComicFormatType[] cfts = ComicFormatType.values();
		for (ComicFormatType cft : cfts) {
			if (cft.getId() == id) {
				return cft;
			}
		}
		return null;
	}

	public static ComicFormatType getComicFormatTypeFromFile(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files == null || files.length == 0) {
					return null;
				} else {
					// A directory without subdirectories that holds enough
					// images is opened as a comic. Otherwise, it's just a
					// standard directory!
					int numImages = 0;
					// Any subfolder ends the scan at once with null, even after enough images;
					// other files that are not supported images are allowed and simply not
					// counted.
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory()) {
							return null;
						}
						
						if (ImageFormatType.getImageFormatType(files[i].getName()) != null) {
							numImages++;
						}
					}
					
					// With the threshold of 5, a folder of four pages and a text file returns
					// null, while five .png pages return DIR.
					if (numImages >= ComicFormatType.DIR_IMG_THRESHOLD) {
						return ComicFormatType.DIR;
					}
					
					return null;
				}
			} else {
				String filename = file.getName();
				return ComicFormatType.getComicFormatTypeFromFilename(filename);
			}
		}
		return null;
	}

	private static ComicFormatType getComicFormatTypeByExtension(String ext) {
		if (ext == null || ext.length() == 0) {
			return null;
		}

		ComicFormatType[] cfts = ComicFormatType.values();

		for (ComicFormatType cft : cfts) {
			String[] validExtensions = cft.getExtensions();

			for (int i = 0; i < validExtensions.length; i++) {
				// Case is ignored and each extension belongs to one type, so "ZIP" resolves to CBZ
				// and "RAR" to CBR.
				if (validExtensions[i].equalsIgnoreCase(ext)) {
					return cft;
				}
			}
		}
		return null;
	}

	private static ComicFormatType getComicFormatTypeFromFilename(
			String filename) {
		// Only the text after the last dot counts: "issue.tar.cbr" gives "cbr", and a name ending
		// in a dot gives an empty extension and so null.
		String ext = TaltavioUtils.getExtension(filename);
		if (ext != null && ext.length() > 0) {
			return ComicFormatType.getComicFormatTypeByExtension(ext);
		}
		return null;
	}
}
