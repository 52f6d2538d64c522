/*
 * Runs TestEmail.main with scripted answers on System.in, capturing System.out, against one
 * GreenMail server shared by all tests in the class with SMTP, POP3 and IMAP on dynamic ports.
 * startServer creates user bob and delivers two messages that the receiving tests expect listed;
 * run and assertListed are also used by MapiTest and MboxTest. Answers follow TestEmail's prompt
 * order: job (0 receive, 1 send), server type, then host, port, user, password and one more
 * answer, plus sender and recipient when sending.
 */
package com.zaldetra.testmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Runs TestEmail as a user does, its answers on System.in, against an in-process GreenMail.
 */
public class TestEmailTest {

	static GreenMail m_GreenMail;
	static GreenMailUser m_User;

	@BeforeAll
	static void startServer() throws Exception {
		// Dynamic ports keep the servers from clashing with anything already bound on the machine.
		m_GreenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		m_GreenMail.start();
		m_User = m_GreenMail.setUser("bob@localhost", "bob", "secret");
		m_User.deliver(message("First message", "alice@localhost", null));
		// A null Cc sets no CC header, so the first message lists an empty CC line.
		m_User.deliver(message("Second message", "carol@localhost", "dave@localhost"));
	}

	@AfterAll
	static void stopServer() {
		m_GreenMail.stop();
	}

	static MimeMessage message(String strSubject, String strFrom, String strCc) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
		message.setFrom(new InternetAddress(strFrom));
		message.setRecipients(RecipientType.TO, "bob@localhost");
		if (strCc != null) message.setRecipients(RecipientType.CC, strCc);
		message.setSubject(strSubject);
		message.setText("Hello " + strSubject);
		return message;
	}

	/**
	 * Runs TestEmail.main with one answer a line and returns what it printed.
	 */
	public static String run(String... answers) {
		// The streams are restored in finally so a failing run does not leave later tests or
		// JUnit's own output redirected.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// One answer per line with a trailing newline so the last answer is also a complete
			// line; for example run("0", "2", path) feeds "0\n2\npath\n".
			System.setIn(new ByteArrayInputStream((String.join("\n", answers) + "\n").getBytes()));
			// Autoflush makes printed output reach the buffer as it is written.
			System.setOut(new PrintStream(printed, true));
			TestEmail.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * Asserts that a receiving run listed these messages, each as its Subject, From, To and CC
	 * lines, and closed the connection.
	 */
	static void assertListed(String output, String... messages) {
		// Checks the reported count equals the number of expected messages and each block appears
		// as a substring, so extra messages would fail only through the count.
		assertTrue(output.contains("Total number of messages found :" + messages.length), output);
		for (String strMessage : messages) {
			assertTrue(output.contains(strMessage), output);
		}
		assertTrue(output.contains("Connection terminated"), output);
	}

	static String port(int iPort) {
		return String.valueOf(iPort);
	}

	@Test
	void sendsBySmtpWithAndWithoutUser() throws Exception {
		String smtp = port(m_GreenMail.getSmtp().getPort());
		// Empty user and password answers send without login; recipients at smtp.test let
		// getReceivedMessagesForDomain pick out just these two sends, in order.
		String output = run("1", "0", "127.0.0.1", smtp, "", "", "0", "sender@localhost", "erin@smtp.test");
		assertTrue(output.contains("Sent simple message"), output);
		output = run("1", "0", "127.0.0.1", smtp, "bob", "secret", "0", "bob@localhost", "frank@smtp.test");
		assertTrue(output.contains("Sent simple message"), output);

		MimeMessage[] received = m_GreenMail.getReceivedMessagesForDomain("smtp.test");
		assertEquals(2, received.length);
		assertEquals("sender@localhost", received[0].getFrom()[0].toString());
		assertEquals("erin@smtp.test", received[0].getRecipients(RecipientType.TO)[0].toString());
		assertTrue(received[0].getSubject().startsWith("This is simple text from test utility."));
		assertEquals("2", received[0].getHeader("X-Priority", null));
		assertEquals("frank@smtp.test", received[1].getRecipients(RecipientType.TO)[0].toString());
	}

	@Test
	void receivesByPop3AndImap() {
		String[] ports = { port(m_GreenMail.getPop3().getPort()), port(m_GreenMail.getImap().getPort()) };
		for (int iLoop = 0; iLoop < ports.length; iLoop++) {
			// The loop index doubles as the server type answer: 0 for POP3, 1 for IMAP.
			String output = run("0", String.valueOf(iLoop), "127.0.0.1", ports[iLoop], "bob", "secret", "0");
			assertListed(output, " Subject :First message\n From \t :alice@localhost\n To \t :bob@localhost\n CC \t :\n",
					" Subject :Second message\n From \t :carol@localhost\n To \t :bob@localhost\n CC \t :dave@localhost\n");
		}
	}

	@Test
	void reportsConnectAuthenticationAndAddressErrors() throws Exception {
		int iFree;
		// Binding port 0 and closing the socket yields a port with no listener, so the POP3
		// connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			iFree = socket.getLocalPort();
		}
		String output = run("0", "0", "127.0.0.1", port(iFree), "bob", "secret", "0");
		assertTrue(output.contains("Could not connect to Email server Name/IP :127.0.0.1, Email Server Type :POP3 , Email Server Port :" + iFree), output);

		// The right user with a wrong password is expected to produce the authentication failure
		// message.
		output = run("0", "1", "127.0.0.1", port(m_GreenMail.getImap().getPort()), "bob", "wrong", "0");
		assertTrue(output.contains("Could not connect to Email server Name/IP :127.0.0.1 because of Authentication Failed. "), output);

		// The doubled @ makes the recipient address malformed.
		output = run("1", "0", "127.0.0.1", port(m_GreenMail.getSmtp().getPort()), "", "", "0", "bob@localhost", "bob@@localhost");
		assertTrue(output.contains("Incorrect email address used :"), output);
	}
}
