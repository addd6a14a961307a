/*
 * Calls static helpers of ChatController and one ChatPanel directly, with no MIDlet started, and
 * checks each result against hand-worked values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The hit test, the index and window rules of ChatController, and the link selection of ChatPanel. */
public class ChatControllerTest {
	@Test
	public void rectanglesThatOnlyTouchDoNotHit() {
		assertTrue(ChatController.hitTest(10, 10, 1, 1, 0, 0, 11, 11));
		// Taking each four arguments as x, y, width, height: a box at x 11 only touches the right
		// edge of one spanning 0..10, so a shared edge is a miss.
		assertFalse(ChatController.hitTest(11, 10, 1, 1, 0, 0, 11, 11));
		assertFalse(ChatController.hitTest(0, 0, 5, 5, 0, 5, 5, 5));
	}

	@Test
	public void wrapIndexStaysInRangeBelowZero() {
		// -1 wraps to 2, the last index of 3.
		assertEquals(2, ChatController.wrapIndex(-1, 3));
		assertEquals(0, ChatController.wrapIndex(3, 3));
	}

	@Test
	public void visibleRangeKeepsTheSelectionAtTheRightEdge() {
		assertArrayEquals(new int[] {0, 6}, ChatController.visibleRange(5, 9, 6));
		// Selection 8 of 9 with a window of 6 slides the window to 3..9, keeping it at the right
		// end.
		assertArrayEquals(new int[] {3, 9}, ChatController.visibleRange(8, 9, 6));
		assertArrayEquals(new int[] {0, 4}, ChatController.visibleRange(2, 4, 6));
	}

	@Test
	public void linksAreNumberedThroughAllLines() {
		ChatPanel panel = new ChatPanel(0, 0, 100, 100);
		panel.lines.addElement("<\u989c\u8272ff0000>Ok?");
		panel.lines.addElement("<\u786e\u5b9a\u662f><\u5b9a\u4f4d80><\u786e\u5b9a\u5426>");
		// The colour tag of the first line is not counted, so link 0 is the second line's first
		// tag.
		assertEquals("<\u786e\u5b9a\u662f>", panel.selectedLink());
		panel.scrollRight();
		panel.scrollRight();
		assertEquals("<\u786e\u5b9a\u5426>", panel.selectedLink());
		panel.clear();
		assertNull(panel.selectedLink());
	}
}
