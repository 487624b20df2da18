/*
 * Stores a known headStick record before the first start, then checks the scores, names and
 * settings read from it. After toggling vibration on and exiting with #, it expects the same bytes
 * back with only the vibration byte set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Record 1 of "headStick": five big-endian scores, five 10-byte names, music, vibration, 0. */
public class ExitTest {
	@Test
	public void startReadsTheRecordAndExitWritesIt() throws Exception {
		byte[] stored = new byte[73];
		for (int i = 0; i < 5; i++) {
			// Byte 2 of each 4-byte score, so score i reads (9-i)*256: 2304 first, 1280 fifth.
			stored[i * 4 + 2] = (byte) (9 - i);
			System.arraycopy(("Reader " + i + "  ").getBytes(), 0, stored, 20 + i * 10, 10);
		}
		stored[70] = 1;
		Phone.start();
		RecordStore rs = RecordStore.openRecordStore("headStick", true);
		rs.addRecord(stored, 0, 73);
		rs.closeRecordStore();

		GameCanvas canvas = Phone.play(Phone.STAR);
		assertEquals(9 * 256, BallOnStick.highScores[0]);
		assertEquals(5 * 256, BallOnStick.highScores[4]);
		assertEquals("Reader 4  ", BallOnStick.highNames[4]);
		assertFalse(BallOnStick.vibrationEnabled);

		canvas.selectedIndex = 5;
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.vibrationEnabled);
		Phone.key(Phone.HASH);
		Phone.waitFor(() -> Phone.current() instanceof HovrForm);
		stored[71] = 1;
		assertArrayEquals(stored, Phone.record("headStick"));
	}
}
