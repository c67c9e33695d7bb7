/*
 * Checks the three format handlers and PageGenerator against comics made by Comics. It covers page
 * order, type detection by content rather than by extension, damaged pages, and comics without
 * images. Each page is identified by comparing the extracted file with the png of its write index.
 */
package com.taltavio.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.taltavio.free.exceptions.CorruptedFileException;
import com.taltavio.free.exceptions.NotAComicException;
import com.taltavio.free.formats.CBRHandler;
import com.taltavio.free.formats.CBZHandler;
import com.taltavio.free.formats.DirHandler;
import com.taltavio.free.formats.FormatHandler;
import com.taltavio.free.worker.PageGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FormatHandlersTest {
	private File root;

	@Before
	public void setUp() {
		root = Comics.root();
	}

	/** Asserts that page k of the handler is the image written as the archive's entry order[k]. */
	private static void assertPages(FormatHandler handler, int... order) throws Exception {
		assertEquals(order.length, handler.getNumPages());
		for (int k = 0; k < order.length; k++) {
			// order[k] is the write index of the entry expected as page k, so its bytes are png(20
			// + order[k]).
			assertArrayEquals("page " + k, Comics.png(20 + order[k]),
					Files.readAllBytes(handler.getFullSizeFile(k).toPath()));
		}
	}

	@Test
	public void cbzOrdersNumericNamesNumericallyAndOthersByName() throws Exception {
		// In the first archive, 1.png, written third, is page 0. In the second, notes.txt is left
		// out and a10.png comes before a2.png, so the pages are entries 2, 3 and 0.
		assertPages(new CBZHandler(Comics.cbz(root, "a.cbz", "10.png", "2.png", "1.png")), 2, 1, 0);
		assertPages(new CBZHandler(Comics.cbz(root, "b.cbz", "b.png", "notes.txt", "a10.png",
				"a2.png")), 2, 3, 0);
	}

	@Test
	public void cbrOrdersNumericNamesNumericallyAndOthersByName() throws Exception {
		assertPages(new CBRHandler(Comics.cbr(root, "a.cbr", "10.png", "2.png", "1.png")), 2, 1, 0);
		assertPages(new CBRHandler(Comics.cbr(root, "b.cbr", "b.png", "a.png")), 1, 0);
	}

	@Test
	public void imageFolderOrdersPagesNumerically() throws Exception {
		// Eleven pages check that 10.png and 11.png come after 9.png.
		assertPages(new DirHandler(Comics.imageFolder(root, "dir", 11)), 0, 1, 2, 3, 4, 5, 6, 7, 8,
				9, 10);
	}

	@Test
	public void mislabelledArchivesStillOpen() throws Exception {
		File zipAsCbr = Comics.cbz(root, "zip.cbr", "1.png", "2.png");
		File rarAsCbz = Comics.cbr(root, "rar.cbz", "1.png", "2.png", "3.png");
		assertEquals(2, new PageGenerator(zipAsCbr).getNumPages());
		assertEquals(3, new PageGenerator(rarAsCbz).getNumPages());
		File garbage = new File(root, "garbage.cbz");
		Files.write(garbage.toPath(), new byte[] { 1, 2, 3 });
		// A three-byte file is neither kind of archive, so the PageGenerator constructor throws.
		assertThrows(IllegalArgumentException.class, () -> new PageGenerator(garbage));
	}

	@Test
	public void aDamagedPageLeavesNoPartialPageBehind() throws Exception {
		File cbz = Comics.cbz(root, "damaged.cbz", "1.png");
		File cbr = Comics.cbr(root, "damaged.cbr", "1.png");
		// The cbz entry's data starts with an invalid deflate block; the cbr entry fails its CRC.
		damage(cbz, 30 + "1.png".length());
		// The 7 leading bytes, a 13-byte block, and a file block of 7 + 25 + name length come
		// before the page data; the damaged byte lies 10 bytes into that data.
		damage(cbr, 7 + 13 + 32 + "1.png".length() + 10);
		for (FormatHandler handler : new FormatHandler[] { new CBZHandler(cbz), new CBRHandler(cbr) }) {
			assertNull(handler.getFullSizeFile(0));
			// Asked a second time, the handler must not return a file left over from the failed
			// first attempt.
			assertNull("nothing half written is reused", handler.getFullSizeFile(0));
		}
	}

	private static void damage(File file, int offset) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		bytes[offset] = (byte) 0xff;
		Files.write(file.toPath(), bytes);
	}

	@Test
	public void archivesAndFoldersWithoutImagesFail() throws Exception {
		// The three kinds fail differently: an empty ZIP opens with 0 pages and returns a null
		// page, while the RAR and the folder throw in their constructors.
		CBZHandler emptyCbz = new CBZHandler(Comics.cbz(root, "none.cbz"));
		assertEquals(0, emptyCbz.getNumPages());
		assertNull(emptyCbz.getPage(0, 100, 100, true));
		try {
			new CBRHandler(Comics.cbr(root, "none.cbr"));
			fail("a RAR without images is refused");
		} catch (CorruptedFileException expected) {
		}
		File emptyFolder = new File(root, "empty");
		emptyFolder.mkdirs();
		try {
			new DirHandler(emptyFolder);
			fail("a folder without images is refused");
		} catch (NotAComicException expected) {
		}
	}
}
