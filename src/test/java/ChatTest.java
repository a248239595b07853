/*
 * Runs one chat end to end: a server is launched in its own JVM from stubs/ChatServer.java on port
 * 101, a plain socket client holds the name "ann", and the Swing ClientWindow joins as "bob". The
 * helpers edt, await and answer let the test thread drive the window on the event thread and fill
 * in its input dialogs. The steps are: a failed connect, a name clash, two sends, checks on what
 * ann receives and on the log colors, and a send after the server is killed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.Test;

public class ChatTest {

	// Runs a call on the event thread and gives its result; fails when the thread is stuck.
	static <T> T edt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeLater(task);
		// The timed get throws TimeoutException after 30 seconds, so a blocked event thread fails
		// the test instead of hanging it.
		return task.get(30, TimeUnit.SECONDS);
	}

	// Waits up to 30 seconds for the condition to hold.
	static void await(Callable<Boolean> condition) throws Exception {
		// 300 tries with 100 ms sleeps gives roughly 30 seconds, plus the time each edt call
		// takes.
		for (int i = 0; !edt(condition); i++) {
			assertTrue("timed out", i < 300);
			Thread.sleep(100);
		}
	}

	// Answers the input dialog that is showing, as OK does, and gives its message.
	static Object answer(String text) throws Exception {
		// A lambda can only capture effectively final locals, so the one-element array lets the
		// lambda hand back the pane it found.
		JOptionPane[] pane = new JOptionPane[1];
		await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			return pane[0] != null;
		});
		return edt(() -> {
			pane[0].setInputValue(text);
			// Setting the value fires the property change that JOptionPane's own dialogs close on,
			// just as pressing OK does.
			pane[0].setValue(JOptionPane.OK_OPTION);
			return pane[0].getMessage();
		});
	}

	static String log() throws Exception {
		return ClientWindow.doc.getText(0, ClientWindow.doc.getLength());
	}

	@Test
	public void chatsThroughTheServer() throws Exception {
		// Launching java on a source file runs it without a separate compile step, and inheritIO
		// sends the server's output to the test output.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ChatServer.java").inheritIO().start();
		Socket ann = null;
		try {
			// A plain client holds the name "ann" as soon as the server takes connections.
			for (int i = 0; ann == null; i++)
				try {
					ann = new Socket("localhost", 101);
				} catch (IOException e) {
					assertTrue("server did not start", i < 300);
					Thread.sleep(100);
				}
			ann.setSoTimeout(30000);
			BufferedReader annIn = new BufferedReader(new InputStreamReader(ann.getInputStream()));
			new PrintStream(ann.getOutputStream(), true).println("ann");
			// The server answers "E1" only when the name is taken, so any other reply means ann
			// holds the name that bob will later clash with.
			assertNotEquals("E1", annIn.readLine());

			ClientWindow.main(new String[0]);
			JTextField field = (JTextField) ClientWindow.frm.getContentPane().getComponent(0);
			AbstractButton connect = ClientWindowTest.button("Connect to Server");
			AbstractButton send = ClientWindowTest.button("Send");

			// invokeLater is used because the click opens modal dialogs that block the event
			// thread until answer fills them in from this thread.
			SwingUtilities.invokeLater(connect::doClick);
			answer("no.such.host.invalid");
			answer("bob");
			// The .invalid top-level domain never resolves, so this connect must fail, and the
			// field and Send button must stay disabled.
			await(() -> log().endsWith("--Connecting to no.such.host.invalid--\n--Error connecting to no.such.host.invalid--\n"));
			assertFalse(edt(() -> field.isEnabled() || send.isEnabled()));

			SwingUtilities.invokeLater(connect::doClick);
			answer("localhost");
			// "ann" is held by the socket above, so the window asks again, and the prompt text is
			// what answer returns.
			answer("ann");
			assertEquals("Username taken, please enter a new one:", answer("bob"));
			await(() -> ClientWindow.frm.getTitle().equals("Clientside - Connected to localhost as bob"));
			assertTrue(log().endsWith("--Connecting to localhost--\n--Connected to localhost--\n"));
			assertEquals("Enter a message to send", edt(field::getText));
			assertTrue(edt(() -> field.isEnabled() && send.isEnabled()));

			assertEquals("", edt(() -> {
				field.setText("hello");
				send.doClick();
				return field.getText();
			}));
			assertEquals("", edt(() -> {
				field.setText("hi there");
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				return field.getText();
			}));
			// Each log line is expected as "HH:MM:SS | name: text", and (?s) lets .* run across
			// the earlier lines.
			await(() -> log().matches("(?s).*\n\\d\\d:\\d\\d:\\d\\d \\| bob: hello\n\\d\\d:\\d\\d:\\d\\d \\| bob: hi there\n"));
			assertEquals("bob: hello", annIn.readLine());
			// The server follows each message with an "r,g,b" line; it picks one color per
			// connection, so both messages carry the same color.
			Color color = ClientWindow.ParseColor(annIn.readLine());
			assertEquals("bob: hi there", annIn.readLine());
			assertEquals(color, ClientWindow.ParseColor(annIn.readLine()));
			for (String text : new String[] { "bob: hello", "bob: hi there" })
				assertEquals(color, StyleConstants.getForeground(
						ClientWindow.doc.getCharacterElement(log().indexOf(text)).getAttributes()));

			// Once the server has gone a send fails; the text stays in the field and the log says so.
			server.destroyForcibly().waitFor();
			// Writes can still succeed for a while after the server dies, so the send is retried
			// until one fails and leaves the text in the field.
			await(() -> {
				field.setText("anyone there?");
				send.doClick();
				return field.getText().equals("anyone there?");
			});
			assertTrue(log().contains("--Error sending message--\n"));
		} finally {
			if (ann != null)
				ann.close();
			server.destroyForcibly();
		}
	}
}
