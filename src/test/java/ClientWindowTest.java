/*
 * Tests ClientWindow on its own: ParseColor on good and bad input, and Quit ending the program
 * with exit code 0. The Quit test runs main in a child JVM and watches that process end. The
 * button helper only searches the direct children of the window's content pane, and ChatTest uses
 * it too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ClientWindowTest {

	// Finds a button of the window by its label.
	static AbstractButton button(String text) {
		for (Component c : ClientWindow.frm.getContentPane().getComponents())
			if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(text))
				return (AbstractButton) c;
		throw new AssertionError("no button " + text);
	}

	@Test
	public void parseColorReadsRgbAndThrowsOnBadInput() {
		assertEquals(new Color(255, 128, 0), ClientWindow.ParseColor("255,128,0"));
		// The bad inputs have too few parts, parts that are not numbers, and a value above Color's
		// 0-255 range; any RuntimeException is accepted.
		for (String bad : new String[] { "1,2", "a,b,c", "256,0,0" }) {
			try {
				ClientWindow.ParseColor(bad);
				fail("no exception for " + bad);
			} catch (RuntimeException expected) {
			}
		}
	}

	// Run in a child JVM by quitEndsTheProgram: opens the window as main does and presses Quit.
	public static void main(String[] args) throws Exception {
		ClientWindow.main(args);
		SwingUtilities.invokeAndWait(() -> button("Quit").doClick());
	}

	@Test
	public void quitEndsTheProgram() throws Exception {
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "ClientWindowTest").inheritIO().start();
		try {
			// waitFor returns false if the child is still running after 30 seconds.
			assertTrue("Quit did not end the program", child.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, child.exitValue());
		} finally {
			child.destroyForcibly();
		}
	}
}
