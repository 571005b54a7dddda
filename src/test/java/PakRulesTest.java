/*
 * Builds a pak file by hand and reads it back through GameUtil: openPak must keep the entries in
 * GameUtil.files and return that same array, loadText and split must give back the text lines, and
 * a missing pak must throw with its path in the message. The second test pins readShort and
 * readInt as big-endian reads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class PakRulesTest extends GameHarness {
	@Test
	public void pakEntriesAndStoryLines() throws Exception {
		byte[] image = new byte[200]; // a length byte of 0x80 or more must not turn negative
		image[0] = 1;
		image[199] = (byte) 0xC8;
		byte[] text = "^2G\nPL\u524d\u9762\n\n^:E".getBytes("UTF-8");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout: entry count 2, one int length per entry (200, then the text's byte length), then
		// the entry bodies in order.
		out.writeInt(2);
		out.writeInt(image.length);
		out.writeInt(text.length);
		out.write(image);
		out.write(text);
		// The file goes into the root of the test classes so the resource path "/pakrules.pak"
		// finds it; the finally block deletes it even when an assert fails.
		File f = new File(new File(PakRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "pakrules.pak");
		FileOutputStream file = new FileOutputStream(f);
		file.write(bytes.toByteArray());
		file.close();
		try {
			assertSame(GameUtil.openPak("/pakrules.pak"), GameUtil.files);
			assertEquals(2, GameUtil.files.length);
			assertArrayEquals(image, GameUtil.files[0]);
			// The empty line between two '\n' must stay as "" in the split result.
			assertArrayEquals(new String[] { "^2G", "PL\u524d\u9762", "", "^:E" }, GameUtil.split(GameUtil.loadText(1), '\n'));
		} finally {
			f.delete();
		}
		try {
			GameUtil.openPak("/missing.pak");
			fail("a missing pak must not pass as an empty one");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().indexOf("/missing.pak") >= 0);
		}
	}

	@Test
	public void levelNumbersAreBigEndianWithHighBytesKept() {
		byte[] b = { (byte) 0x80, 0x01, (byte) 0xFF, (byte) 0xFE, 0x12, (byte) 0x9A };
		// Bytes 0x80, 0x01 read as a short come out negative, so the mask recovers 0x8001; readInt
		// over bytes 2 to 5 gives 0xFFFE129A.
		assertEquals(0x8001, GameUtil.readShort(b, 0) & 0xFFFF); // level block offsets, masked by TileMap
		assertEquals(0x129A, GameUtil.readShort(b, 4));
		assertEquals(0xFFFE129A, GameUtil.readInt(b, 2)); // pak lengths, collision masks
	}
}
