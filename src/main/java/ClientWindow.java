/*
 * A Swing chat client: the Connect button asks for a host and username, opens a socket to port 101
 * and sends the name, asking again while the server replies "E1". It then enables the input field
 * and the Send button and starts the background reader. Each message goes out through Send, from
 * the Send button or the Enter key. The reader takes each server message as a text line followed
 * by an "r,g,b" color line, prefixes the current time and appends it to the shared styled log in
 * that color. The static fields tie the constructor's listeners, Connect and the static worker
 * together, and Connect sets inFromServer before it starts the worker.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ClientWindow extends JFrame {

	Socket clientSocket;
	DataOutputStream outToServer;
	BufferedReader inFromUser;
	public JTextField txtIn;
	static BufferedReader inFromServer;
	static JButton btnSendMessage;
	static String username;
	static JTextPane textAreaLog;
	public static JFrame frm;
	public static String checkMessage;
	public static StyledDocument doc;

	public ClientWindow() {
		frm = new JFrame("Clientside");
		frm.setResizable(false);
		frm.setBounds(400, 400, 400, 400);
		frm.getContentPane().setLayout(null);
		frm.setVisible(true);
		txtIn = new JTextField("You are not connected to a server.");
		txtIn.setEnabled(false);
		txtIn.setBounds(10, 279, 266, 20);
		txtIn.setVisible(true);
		txtIn.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {

				// Clears only the exact prompt shown after connecting, so a draft left by a failed
				// send stays.
				if (txtIn.getText().equals("Enter a message to send"))
					txtIn.setText("");
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		txtIn.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Enter reuses the Send button's handler, and doClick fires nothing while the
				// button is disabled, so Enter does nothing before connecting.
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					btnSendMessage.doClick();
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

		});
		Border border = BorderFactory.createLineBorder(Color.BLACK);
		frm.getContentPane().add(txtIn);
		JButton connect = new JButton("Connect to Server");
		connect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Connect();
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
			}
		});
		connect.setBounds(10, 310, 174, 41);
		frm.getContentPane().add(connect);
		JButton quit = new JButton("Quit");
		quit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Closing the socket makes the worker's blocked read fail. Before any
					// connection clientSocket is null, and that exception is not caught here, but
					// the finally block still exits.
					doc.insertString(doc.getLength(), "--Quitting--\n", null);
					clientSocket.close();
					worker.cancel(true);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				} finally {
					System.exit(0);
				}
			}
		});
		quit.setVisible(true);
		quit.setBounds(200, 310, 174, 41);
		frm.getContentPane().add(quit);
		btnSendMessage = new JButton("Send");
		btnSendMessage.setEnabled(false);
		btnSendMessage.setBounds(286, 278, 89, 23);
		btnSendMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A failed send keeps the text in the field and says so in the log.
				try {
					// The newline ends each message, the same way Connect ends the username.
					Send(txtIn.getText() + '\n');
					txtIn.setText("");
				} catch (IOException e1) {
					try {
						doc.insertString(doc.getLength(), "--Error sending message--" + "\n", null);
					} catch (BadLocationException e2) {
						e2.printStackTrace();
					}
				}
			}
		});
		frm.getContentPane().add(btnSendMessage);
		textAreaLog = new JTextPane();
		textAreaLog.setFont(new Font("Consolas", Font.PLAIN, 12));
		textAreaLog.setEditable(false);
		textAreaLog.setBounds(10, 11, 364, 257);
		textAreaLog.setBorder(
				BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// Allows scrolling
		doc = textAreaLog.getStyledDocument();
		JScrollPane scrollPaneLog = new JScrollPane(textAreaLog);
		DefaultCaret caret = (DefaultCaret) textAreaLog.getCaret();
		// ALWAYS_UPDATE moves the caret to text inserted from any thread, so the log scrolls to
		// the newest line.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		scrollPaneLog.setBounds(10, 11, 364, 257);
		frm.getContentPane().add(scrollPaneLog);
		frm.repaint();
	}

	public static void main(String args[]) {
		ClientWindow window = new ClientWindow();

	}

	public void Send(String text) throws IOException {

			// writeBytes keeps only the low eight bits of each char, so text outside Latin-1
			// changes on the wire. A failure goes to the caller.
			outToServer.writeBytes(text);
	}

	public void Connect() throws BadLocationException { // Passes the name of
														// the server in and
														// appropriately
														// connects it
		String hostname;
		hostname = JOptionPane.showInputDialog(null, "Please input the remote hostname to connect to:`");
		username = JOptionPane.showInputDialog(null, "Please input your username:");
		doc.insertString(doc.getLength(), "--Connecting to " + hostname + "--" + "\n", null);
		try {
			// Any failure from here on is caught below and logged, including a null from readLine
			// if the server closes during the name exchange.
			clientSocket = new Socket(hostname, 101);
			doc.insertString(doc.getLength(), "--Connected to " + hostname + "--" + "\n", null);
			outToServer = new DataOutputStream(clientSocket.getOutputStream());
			Send(username + "\n");
			inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			// Each name gets one reply line: "E1" means the name is taken and another is asked
			// for. Any other line ends the loop and is dropped without being logged.
			while (inFromServer.readLine().equals("E1")) {
				username = JOptionPane.showInputDialog(null, "Username taken, please enter a new one:");
				Send(username + "\n");
			}
			frm.setTitle("Clientside - Connected to " + hostname + " as " + username);
			txtIn.setText("Enter a message to send");
			txtIn.setEnabled(true);
			btnSendMessage.setEnabled(true);
			// A SwingWorker runs doInBackground only once, so a second successful Connect starts
			// no second reader.
			worker.execute();
		} catch (Exception e1) {
			doc.insertString(doc.getLength(), "--Error connecting to " + hostname + "--" + "\n", null);
			e1.printStackTrace();
		}

	}

	/**
	 * Checked by the worker before each read. Otherwise the loop ends only at end of stream or on
	 * an exception.
	 */
	static ThreadBoolean exit = new ThreadBoolean(false);
	static SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() { // Updates
																					// the
																					// logs
		@Override
		protected Boolean doInBackground() throws Exception {
			while (!exit.isTrue()) {
				String message = inFromServer.readLine();
				if (message == null) { // The server closed the connection.
					doc.insertString(doc.getLength(), "--Disconnected from server--" + "\n", null);
					break;
				}
				// Each server message is two lines: the text, then its color as "r,g,b".
				String color = inFromServer.readLine();
				// Reusing the name replaces the earlier named style, but text already inserted
				// keeps its own color.
				Style style = textAreaLog.addStyle("Colorful", null);
				StyleConstants.setForeground(style, ParseColor(color));
				SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				// For example, "hi" received at 14:05:09 is logged as "14:05:09 | hi".
				message = time.format(cal.getTime()) + " | " + message;
				doc.insertString(doc.getLength(), message + "\n", style);	
			}
			// An exception in the loop, such as a failed read after Quit closes the socket, also
			// ends the worker, and the worker keeps it rather than showing it.
			return true;
		}
	};

	public static Color ParseColor(String color) { // Parses a color given its
													// string representation.
		String[] arr = color.split(",");
		int Red = Integer.parseInt(arr[0]);
		int Green = Integer.parseInt(arr[1]);
		int Blue = Integer.parseInt(arr[2]);
		return new Color(Red, Green, Blue);
	}
}
