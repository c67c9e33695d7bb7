/*
 * Builds the test library on disk and in the database. root creates and registers the folder,
 * while cbz, cbr and imageFolder write comics built from png. store writes a read state through
 * ComicDAO. Tests compare what the handlers extract with png output to tell which written entry
 * became which page.
 */
package com.taltavio.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.taltavio.free.dao.ComicDAO;
import com.taltavio.free.data.Comic;
import com.taltavio.free.utils.ContextConstants;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Test helper: makes a root folder and comics in it (CBZ, stored RAR 4, folders of images).
 * Page i of a comic is a PNG 20 + i pixels wide and twice as high, so pages can be told apart.
 */
public class Comics {

	/** A fresh root folder on external storage, stored as the app's root. */
	public static File root() {
		// The app keeps its cache folder from the first test of the run; it may be gone by now.
		ContextConstants.build(RuntimeEnvironment.getApplication()).CACHE_DIR.mkdirs();
		File root = new File(Environment.getExternalStorageDirectory(), "comics");
		root.mkdirs();
		// Stored under the same preference file and key that StartExample writes for the root
		// folder.
		RuntimeEnvironment.getApplication().getSharedPreferences("fileBrowserPref",
				Context.MODE_PRIVATE).edit().putString("rootDirPref", root.getAbsolutePath()).commit();
		return root;
	}

	public static byte[] png(int width) throws IOException {
		// Pixels keep their zero default; only the size differs from page to page, and that is
		// enough to give each page different bytes.
		BufferedImage image = new BufferedImage(width, 2 * width, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public static File cbz(File dir, String name, String... pages) throws IOException {
		File file = new File(dir, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < pages.length; i++) {
				zip.putNextEntry(new ZipEntry(pages[i]));
				// The data depends on the index, not the name, so name order and page order can be
				// checked separately.
				zip.write(png(20 + i));
			}
		}
		return file;
	}

	/** A RAR 4 archive whose entries are stored uncompressed. */
	public static File cbr(File dir, String name, String... pages) throws IOException {
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
			// The leading bytes and the block values below are fixed; every block passes through
			// block, which adds its length and checksum.
			out.write(block(0x73, 0, buffer(6)));
			for (int i = 0; i < pages.length; i++) {
				byte[] data = png(20 + i);
				byte[] fileName = pages[i].getBytes(StandardCharsets.US_ASCII);
				CRC32 crc = new CRC32();
				crc.update(data);
				ByteBuffer b = buffer(25 + fileName.length);
				// Packed and unpacked sizes are both the page length because the data follows
				// exactly as written; the CRC32 of the data comes next.
				b.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
						.putInt(0x41210000).put((byte) 20).put((byte) 0x30)
						.putShort((short) fileName.length).putInt(0x20).put(fileName);
				out.write(block(0x74, 0x8000, b));
				out.write(data);
			}
			out.write(block(0x7b, 0x4000, buffer(0)));
		}
		return file;
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] block(int type, int flags, ByteBuffer body) {
		ByteBuffer b = buffer(7 + body.capacity());
		// Seven header bytes, all little-endian: a two-byte checksum slot, the type, the flags and
		// the total length; the body follows. Example: a six-byte body gives a 13-byte block.
		b.putShort((short) 0).put((byte) type).putShort((short) flags)
				.putShort((short) (7 + body.capacity())).put(body.array());
		CRC32 crc = new CRC32();
		// The CRC32 covers everything after the checksum slot, and putShort keeps only its low 16
		// bits in that slot.
		crc.update(b.array(), 2, b.capacity() - 2);
		b.putShort(0, (short) crc.getValue());
		return b.array();
	}

	public static File imageFolder(File dir, String name, int pages) throws IOException {
		File folder = new File(dir, name);
		folder.mkdirs();
		for (int i = 0; i < pages; i++) {
			// Files are named 1.png to N.png, so file i + 1 holds the page of width 20 + i.
			try (OutputStream out = new FileOutputStream(new File(folder, (i + 1) + ".png"))) {
				out.write(png(20 + i));
			}
		}
		return folder;
	}

	/** Stores a three-page comic in the root folder as read up to the given page, just now. */
	public static Comic store(String path, int page) {
		ComicDAO dao = new ComicDAO(RuntimeEnvironment.getApplication()).open();
		Comic comic = new Comic();
		comic.setName(new File(path).getName());
		comic.setDirectory("/");
		comic.setPath(path);
		// With three pages, page 2 counts as finished in the file browser and page 1 as 66
		// percent.
		comic.setNumPages(3);
		comic.setCurrentPage(page);
		comic.setLastReadDate(System.currentTimeMillis());
		dao.createComic(comic);
		dao.close();
		return comic;
	}

	public static void idle() {
		// Runs everything posted to the main looper, such as the licence callback's runnables.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
