/*
 * Runs an interactive console check of mail server connectivity. main reads answers from standard
 * input through the shared reader br, picks incoming or outgoing mail and a protocol, and collects
 * the host, port, credentials and SSL flag. It then passes them to receiveEmail or sendEmail.
 * sendEmail reads the sender and recipient from the same reader and sends one text message, while
 * receiveEmail opens a Store and prints the headers of up to five inbox messages. Both print their
 * parameters first and turn a failure into one console message, adding a stack trace when
 * printStacktrace is set. main opens br before either method runs and closes it in its finally
 * block.
 */
package com.zaldetra.testmail;

import com.sun.mail.util.MailConnectException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class TestEmail {

	/**
	 * Socket factory class name given to JavaMail as mail.<protocol>.socketFactory.class whenever
	 * the user asks for SSL.
	 */
	private static final String SSL_SOCKET_FACTORY = "javax.net.ssl.SSLSocketFactory";
	/**
	 * Shared console reader, assigned in main. sendEmail also reads its two address prompts from
	 * it, so main must set it before sendEmail is called.
	 */
	static BufferedReader br = null;

	/**
	 * Controls whether caught exceptions also print their stack trace, in addition to the one-line
	 * message.
	 */
	static boolean printStacktrace = false;

	public static void main(String[] args) {

		try {
			if (args.length > 0) {
				// Boolean.parseBoolean yields true only for "true" in any letter case. For
				// example, "TRUE" gives true, while "yes" or "1" gives false.
				printStacktrace = Boolean.parseBoolean(args[0]);
			}
			br = new BufferedReader(new InputStreamReader(System.in));
			System.out.print(
					"This utility will test the mail server connectivity by sending or receiving email as per input parameters.\n");
			System.out.print("Please provide following input.\n");
			System.out.print("Mailbox function Incoming / Outgoing(0 - 1) : ");
			String mailboxFunctionStr = br.readLine();
			// A blank answer falls back to "0", the first choice. A non-numeric answer makes
			// parseInt throw NumberFormatException, which the IOException catch below does not
			// handle, so it leaves main after the finally block closes the reader.
			mailboxFunctionStr = getValue(mailboxFunctionStr, "0");
			MailboxFunction mailboxFunction = MailboxFunction.get(parseInt(mailboxFunctionStr));

			String protocol = null;
			OutgoingProtocol outgoingProtocol = null;
			IncomingProtocol incomingProtocol = null;
			// Only one of incomingProtocol and outgoingProtocol is set here. The other stays null,
			// and the protocol checks that follow rely on that null never equalling any constant.
			switch (mailboxFunction) {
			case INCOMING:
				System.out.print("Email Server Type  [POP3 / IMAP4 / MBOX / MAPI (0 - 3)] : ");
				protocol = br.readLine();
				protocol = getValue(protocol, "0");
				incomingProtocol = IncomingProtocol.get(parseInt(protocol));
				break;
			case OUTGOING:
				System.out.print("Email Server Type  [SMTP / MAPI (0 - 1)] : ");
				protocol = br.readLine();
				protocol = getValue(protocol, "0");
				outgoingProtocol = OutgoingProtocol.get(parseInt(protocol));
				break;
			}
			
			String mailServerHostName = "";
			// A host is asked for only by the network protocols. MBOX and MAPI keep the empty
			// host, and it is later passed to connect and printed as is.
			if (incomingProtocol == IncomingProtocol.POP3 || incomingProtocol == IncomingProtocol.IMAP4
					|| outgoingProtocol == OutgoingProtocol.SMTP) {
				// An empty line re-prompts. The input is not trimmed, so a line of spaces is
				// accepted as the host name.
				while (mailServerHostName.isEmpty()) {
					System.out.print("Email Server Name/IP : ");
					mailServerHostName = br.readLine();
				}
			}

			String userName = null;
			String password = "";
			String mailServerPort = "";
			boolean hasSSLConnection = false;
			// For MAPI and MBOX, userName carries the profile name or the inbox path. Password,
			// port and SSL are not asked for, so they stay "", "" and false.
			if (incomingProtocol == IncomingProtocol.MAPI || outgoingProtocol == OutgoingProtocol.MAPI) {
				System.out.print("Profile Name : ");
				userName = br.readLine();
			} else if (incomingProtocol == IncomingProtocol.MBOX) {
				System.out.print("Inbox Path : ");
				userName = br.readLine();
			} else {
				System.out.print("Email Server Port: ");
				mailServerPort = br.readLine();

				System.out.print("Email Server User : ");
				userName = br.readLine();

				System.out.print("Email Server Password : ");
				password = br.readLine();

				System.out.print("Email Server Requires SSL [No/Yes (0-1)]: ");
				String sSLConnection = br.readLine();
				// Only the exact text "1" turns SSL on. Entries such as "yes", " 1" or "1 " leave
				// it off.
				hasSSLConnection = ("1".equals(sSLConnection) ? true : false);
			}

			switch (mailboxFunction) {
			case INCOMING:
				receiveEmail(incomingProtocol, mailServerHostName, mailServerPort, userName, password, hasSSLConnection);
				break;
			case OUTGOING:

				sendEmail(outgoingProtocol, mailServerHostName, mailServerPort, userName, password, hasSSLConnection);

				break;
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			if (printStacktrace) {
				e.printStackTrace();
			}
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					if (printStacktrace) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Throws NumberFormatException for a non-numeric or space-padded value. For example, " 1"
	 * fails here.
	 */
	private static int parseInt(String valueStr) {
		return Integer.parseInt(valueStr);
	}

	/**
	 * Returns defaultValue for null (end of input) or whitespace-only text. Any other input is
	 * returned untrimmed, so " 1 " reaches parseInt with its spaces still in place.
	 */
	private static String getValue(String valueStr, String defaultValue) {
		String returnValue = valueStr;
		if (valueStr == null || valueStr.trim().length() == 0) {
			returnValue = defaultValue;
		}
		return returnValue;
	}

	/**
	 * Asks for the from and to addresses, prints the settings, and builds a Session for SMTP or
	 * MAPI. It then sends one message over a transport it connects itself. Any exception is
	 * reported as a single message chosen by exception type and protocol.
	 */
	public static void sendEmail(OutgoingProtocol protocol, String mailServerName, String mailServerPort,
			String userName, String password, boolean hasSSLConnection) {

		try {

			System.out.print("From Email Address : ");
			String fromEmailAddress = br.readLine();

			System.out.print("To Email Address : ");
			String toEmailAddress = br.readLine();

			System.out.println("==================================================");
			System.out.println("Testing email with following parameters:");

			// Left-justifies each label in 26 columns. For example, "Mailbox Function" (16
			// characters) is followed by 10 spaces, then ": Outgoing".
			int spaces = 26;
			System.out.println(String.format("%-" + spaces + "s: %s", "Mailbox Function", "Outgoing"));
			System.out.println(String.format("%-" + spaces + "s: %s", "Email Server Type", protocol.name()));
			if (protocol != OutgoingProtocol.MAPI) {
				System.out.println(String.format("%-" + spaces + "s: %s", "Email Server Name/IP", mailServerName));
			}
			String nameString = protocol == OutgoingProtocol.MAPI ? "Profile Name" : "Email Server User";
			System.out.println(String.format("%-" + spaces + "s: %s", nameString, userName));
			if (protocol == OutgoingProtocol.SMTP) {
				System.out.println(String.format("%-" + spaces + "s: %s", "Email Server Password", "********"));
				System.out.println(String.format("%-" + spaces + "s: %s", "Email Server Port", mailServerPort));
				System.out.println(String.format("%-" + spaces + "s: %s", "Email Server Requires SSL",
						(hasSSLConnection ? "Yes" : "No")));
			}

			System.out.println(String.format("%-" + spaces + "s: %s", "fromEmailAddress", fromEmailAddress));
			System.out.println(String.format("%-" + spaces + "s: %s", "toEmailAddress", toEmailAddress));
			System.out.println("==================================================");

			// Works on a copy so that the mail settings below do not change JVM-wide system
			// properties. Each call therefore starts from the current system properties.
			Properties props = (Properties) System.getProperties().clone();
			Authenticator authenticator = null;

			switch (protocol) {
			case SMTP:
				// quitwait=false stops JavaMail from waiting for the server's reply to QUIT.
				// sendpartial=true lets a send go through to valid recipients even when some
				// addresses are rejected.
				props.setProperty("mail.smtp.quitwait", "false");
				props.setProperty("mail.smtp.sendpartial", "true");
				props.setProperty("mail.smtp.host", mailServerName);
				// An empty user turns SMTP auth off and leaves the authenticator null. Otherwise
				// auth is on, and the authenticator returns the entered user and password.
				if (userName.isEmpty()) {
					props.setProperty("mail.smtp.auth", "false");
				} else {
					props.setProperty("mail.smtp.user", userName);
					props.setProperty("mail.smtp.auth", "true");
					authenticator = new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(userName, password);
						}
					};
				}
				// An empty port is replaced by the protocol's default port, or by its SSL default
				// when SSL was chosen. The reassigned mailServerPort is what later lines and the
				// error messages show.
				if (String.valueOf(mailServerPort).isEmpty()) {
					if (hasSSLConnection) {
						mailServerPort = String.valueOf(protocol.getDefaultSSLPort());
					} else {
						mailServerPort = String.valueOf(protocol.getDefaultPort());
					}
				}
				if (!String.valueOf(mailServerPort).isEmpty()) {
					props.setProperty("mail.smtp.port", String.valueOf(mailServerPort));
				}
				// Routes the connection through the SSL socket factory on the same port.
				// fallback=false makes a failed SSL handshake an error instead of a retry on a
				// plain socket.
				if (hasSSLConnection) {
					props.setProperty("mail.smtp.socketFactory.class", SSL_SOCKET_FACTORY);
					props.setProperty("mail.smtp.socketFactory.port", String.valueOf(mailServerPort));
					props.setProperty("mail.smtp.socketFactory.fallback", "false");
				}
				break;
			// For MAPI, userName is stored as the profile name, along with the JVM temp directory
			// and an empty sent-folder value. No authenticator is set.
			case MAPI:
				props.setProperty("com.zaldetra.mail.mapi.profile", userName);
				props.setProperty("com.zaldetra.mail.mapi.tempdir", System.getProperty("java.io.tmpdir"));
				props.setProperty("com.zaldetra.mail.mapi.sent_folder", "");
				break;
			}

			// getInstance creates a new Session from these properties rather than reusing the
			// shared default session.
			Session session = Session.getInstance(props, authenticator);

			MimeMessage message = new MimeMessage(session);

			// InternetAddress throws AddressException for text it cannot parse. The catch below
			// reports that case as an incorrect email address.
			message.setFrom(new InternetAddress(fromEmailAddress));
			message.addRecipient(RecipientType.TO, new InternetAddress(toEmailAddress));

			// Converts the JVM's default Java charset name to a MIME charset name, using the table
			// in mimeCharset first.
			String mimeCharset = MimeUtility.getDefaultJavaCharset();
			mimeCharset = TestEmail.mimeCharset(mimeCharset);

			// The subject is the fixed sentence followed directly by Date.toString(), with no
			// separator. Each run therefore has a distinct subject.
			String expectedSubject = new StringBuilder("This is simple text from test utility.")
			.append(new Date()).toString();

			// With a null encoding, MimeUtility picks B or Q encoding itself. All-ASCII text is
			// left unencoded.
			message.setSubject(MimeUtility.encodeText(expectedSubject, mimeCharset, null));
			message.addHeader("X-Priority", Integer.toString(2));

			// The body repeats the subject text.
			message.setText(expectedSubject);

			Transport transport = session.getTransport(protocol.getTransport());
			if (protocol == OutgoingProtocol.SMTP) {
				String smtpAuth = props.getProperty("mail.smtp.auth");
				// With auth on, this passes the host, the port parsed as an int and the
				// credentials. A non-numeric port throws NumberFormatException, which is reported
				// under the generic message. Without auth, connect() takes the host and port from
				// the session properties.
				if (smtpAuth != null && smtpAuth.equals("true"))
					transport.connect(mailServerName, Integer.parseInt(mailServerPort), userName, password);
				else
					transport.connect();
			} else {
				// For MAPI this passes the empty host, the profile name and an empty password.
				transport.connect(mailServerName, userName, password);
			}
			// getAllRecipients returns the single TO address added above.
			transport.sendMessage(message, message.getAllRecipients());

			System.out.println("****************** Sent simple message !! ******************");
			transport.close();
		} catch (Exception e) {
			// Default text, replaced by a more specific message where a branch below matches.
			// AddressException is checked first, then AuthenticationFailedException, then
			// MailConnectException. Any other exception changes the text only for MAPI.
			String msg = new StringBuilder("Exception occours while sending email :").append(e.getMessage()).toString();
			if (e instanceof AddressException) {
				msg = new StringBuilder("Incorrect email address used :").append(e.getMessage()).toString();
			} else if (e instanceof AuthenticationFailedException) {
				if (protocol == OutgoingProtocol.SMTP) {
					String emailServerTypeStr = "SMTP";

					// mailServerPort here holds the defaulted port if the failure happened after
					// the port lines above. For example, an empty entry with SSL reports the SSL
					// default.
					msg = new StringBuilder("Could not connect to Email server Name/IP :").append(mailServerName)
							.append(" because of Authentication Failed. ")
							.append("Mailbox Configuration used: Email Server Type :").append(emailServerTypeStr)
							.append(" , Email Server Port :").append(mailServerPort)
							.append(" , Email Server User name :").append(userName)
							.append(", Email Server Requires SSL :").append((hasSSLConnection ? "Yes" : "No"))
							.toString();
				} else if (protocol == OutgoingProtocol.MAPI) {
					msg = new StringBuilder("Could not connect to Email Profile Name :").append(userName)
							.append(" because of Authentication Failed. ")
							.append("Mailbox Configuration used: Email Server Type :MAPI").toString();
				}
			} else if (e instanceof MailConnectException) {
				if (protocol == OutgoingProtocol.SMTP) {
					msg = new StringBuilder("Could not connect to Email server Name/IP :").append(mailServerName)
							.append(", Email Server Type : SMTP , Email Server Port :").append(mailServerPort)
							.append(" , Email Server User name :").append(userName)
							.append(", Email Server Requires SSL :").append((hasSSLConnection ? "Yes" : "No"))
							.toString();
				} else if (protocol == OutgoingProtocol.MAPI) {
					msg = new StringBuilder("Could not connect to Email Profile Name :").append(userName).toString();
				}
			} else {
				if (protocol == OutgoingProtocol.MAPI) {
					msg = new StringBuilder("Could not connect to Email Profile Name :").append(userName).toString();
				}
			}
			System.out.println(msg);
			if (printStacktrace) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Prints the settings and sets the store properties for POP3, IMAP4, MBOX or MAPI. It then
	 * connects a Store and lists the headers of up to five messages. Any exception is reported as
	 * a single message chosen by exception type and protocol.
	 */
	public static void receiveEmail(IncomingProtocol protocol, String mailServerName, String mailServerPort,
			String userName, String password, boolean hasSSLConnection) {
		try {
			System.out.println("==================================================");
			System.out.println("Testing email with following parameters:");

			int spaces = 26;
			System.out.println(String.format("%-" + spaces + "s: %s", "Mailbox Function", "Incoming"));
			System.out.println(String.format("%-" + spaces + "s: %s", "Email Server Type ", protocol.name()));
			if (protocol == IncomingProtocol.POP3 || protocol == IncomingProtocol.IMAP4) {
				System.out.println(String.format("%-" + spaces + "s: %s", "Email Server Name/IP ", mailServerName));
			}
			String nameString = protocol == IncomingProtocol.MAPI ? "Profile Name"
					: protocol == IncomingProtocol.MBOX ? "Inbox Path" : "Email Server User";

			System.out.println(String.format("%-" + spaces + "s: %s", nameString, userName));
			if (protocol == IncomingProtocol.POP3 || protocol == IncomingProtocol.IMAP4) {
				System.out.println(String.format("%-" + spaces + "s: %s", "Email Server Password", "********"));
				System.out.println(String.format("%-" + spaces + "s: %s", "Email Server Port", mailServerPort));
				System.out.println(String.format("%-" + spaces + "s: %s", "Email Server Requires SSL",
						(hasSSLConnection ? "Yes" : "No")));
			}

			System.out.println("==================================================");

			// Starts from a copy of the system properties, as sendEmail does, so JVM-wide
			// properties stay unchanged.
			Properties props = (Properties) System.getProperties().clone();
			// Non-strict parsing lets malformed addresses and encoded words in existing mail be
			// read instead of throwing while the headers are printed.
			props.setProperty("mail.mime.address.strict", "false");
			props.setProperty("mail.mime.decodetext.strict", "false");

			switch (protocol) {
			case POP3:
				props.setProperty("mail.pop3.user", userName);
				props.setProperty("mail.pop3.host", mailServerName);
				// Same port defaulting as in sendEmail. An empty port becomes the protocol
				// default, or its SSL default when SSL was chosen.
				if (String.valueOf(mailServerPort).isEmpty()) {
					if (hasSSLConnection) {
						mailServerPort = String.valueOf(protocol.getDefaultSSLPort());
					} else {
						mailServerPort = String.valueOf(protocol.getDefaultPort());
					}
				}
				if (!String.valueOf(mailServerPort).isEmpty()) {
					props.setProperty("mail.pop3.port", String.valueOf(mailServerPort));
				}
				if (hasSSLConnection) {
					props.setProperty("mail.pop3.socketFactory.class", SSL_SOCKET_FACTORY);
					props.setProperty("mail.pop3.socketFactory.port", String.valueOf(mailServerPort));
					props.setProperty("mail.pop3.socketFactory.fallback", "false");
				}
				break;
			case IMAP4:
				props.setProperty("mail.imap.user", userName);
				props.setProperty("mail.imap.host", mailServerName);
				// Turns off partial fetching, so IMAP message content is fetched in one request
				// rather than in chunks.
				props.setProperty("mail.imap.partialfetch", "false");
				if (String.valueOf(mailServerPort).isEmpty()) {
					if (hasSSLConnection) {
						mailServerPort = String.valueOf(protocol.getDefaultSSLPort());
					} else {
						mailServerPort = String.valueOf(protocol.getDefaultPort());
					}
				}
				if (!String.valueOf(mailServerPort).isEmpty()) {
					props.setProperty("mail.imap.port", String.valueOf(mailServerPort));
				}
				if (hasSSLConnection) {
					props.setProperty("mail.imap.socketFactory.class", SSL_SOCKET_FACTORY);
					props.setProperty("mail.imap.socketFactory.port", String.valueOf(mailServerPort));
					props.setProperty("mail.imap.socketFactory.fallback", "false");
				}
				break;
			case MBOX:
				// For MBOX, the entered path becomes the inbox location, and the same path is used
				// as the folder name below.
				props.setProperty("mail.mbox.inbox", userName);
				break;
			case MAPI:
				props.setProperty("com.zaldetra.mail.mapi.profile", userName);
				props.setProperty("com.zaldetra.mail.mapi.tempdir", System.getProperty("java.io.tmpdir"));
				break;
			}

			// No authenticator is given, because the credentials are passed straight to
			// store.connect.
			Session session = Session.getInstance(props, null);
			Store store = session.getStore(protocol.getStoreName());

			// For MBOX and MAPI, the host and password are the empty strings left by main.
			store.connect(mailServerName, userName, password);
			Folder inbox = null;
			if (protocol == IncomingProtocol.MBOX) {
				inbox = store.getFolder(userName);
			} else {
				inbox = store.getFolder("INBOX");
			}
			if (inbox == null) {
				System.out.println("No INBOX");
				return;
			}

			// Opened read-write, and closed below with expunge=true. This code marks nothing as
			// deleted.
			inbox.open(Folder.READ_WRITE);
			// The printed total counts every message in the folder, even though at most five are
			// shown.
			Message msg[] = inbox.getMessages();
			System.out.println(new StringBuilder("Total number of messages found :").append(msg.length)
					.append(", print first five messages only").toString());
			// Counts the printed messages so the loop can stop at five. For example, 12 messages
			// print 5, and 3 messages print all 3 and end with the array.
			int i = 0;

			for (Message message : msg) {
				i++;
				System.out.println(new StringBuilder(" Subject :").append(message.getSubject()).toString());
				System.out.println(new StringBuilder(" From \t :").append(getAddressString(message.getFrom()))
						.toString());
				System.out.println(new StringBuilder(" To \t :")
						.append(getAddressString(message.getRecipients(RecipientType.TO))).toString());
				System.out.println(new StringBuilder(" CC \t :")
						.append(getAddressString(message.getRecipients(RecipientType.CC))).toString());
				System.out.println(new StringBuilder(" BCC \t :")
						.append(getAddressString(message.getRecipients(RecipientType.BCC))).append("\n").toString());
				if (i == 5) {
					break;
				}
			}
			// close(true) expunges messages flagged as deleted, then the store connection is
			// closed.
			inbox.close(true);
			store.close();
			System.out.println("Connection terminated");

		} catch (Exception e) {
			// The fallback message is overridden per exception type. AuthenticationFailedException
			// and MailConnectException get protocol-specific text. Other exceptions are overridden
			// only for MAPI and MBOX, which report the profile name or the inbox path.
			String msg = new StringBuilder("Exception occours while receiving email :").append(e.getMessage())
					.toString();
			if (e instanceof AuthenticationFailedException) {
				if (protocol == IncomingProtocol.POP3 || protocol == IncomingProtocol.IMAP4) {
					String emailServerTypeStr = protocol == IncomingProtocol.IMAP4 ? "IMAP4" : "POP3";
					msg = new StringBuilder("Could not connect to Email server Name/IP :").append(mailServerName)
							.append(" because of Authentication Failed. ")
							.append("Mailbox Configuration used: Email Server Type :").append(emailServerTypeStr)
							.append(" , Email Server Port :").append(mailServerPort)
							.append(" , Email Server User name :").append(userName)
							.append(", Email Server Requires SSL :").append((hasSSLConnection ? "Yes" : "No"))
							.toString();
				} else if (protocol == IncomingProtocol.MAPI) {
					msg = new StringBuilder("Could not connect to Email Profile Name :").append(userName)
							.append(" because of Authentication Failed. ")
							.append("Mailbox Configuration used: Email Server Type :MAPI").toString();
				} else if (protocol == IncomingProtocol.MBOX) {
					msg = new StringBuilder("Could not connect to Email Inbox Path :").append(userName)
							.append(" because of Authentication Failed. ")
							.append("Mailbox Configuration used: Email Server Type :MBOX").toString();
				}
			} else if (e instanceof MailConnectException) {
				if (protocol == IncomingProtocol.POP3 || protocol == IncomingProtocol.IMAP4) {
					String emailServerTypeStr = protocol == IncomingProtocol.IMAP4 ? "IMAP4" : "POP3";
					msg = new StringBuilder("Could not connect to Email server Name/IP :").append(mailServerName)
							.append(", Email Server Type :").append(emailServerTypeStr)
							.append(" , Email Server Port :").append(mailServerPort)
							.append(" , Email Server User name :").append(userName)
							.append(", Email Server Requires SSL :").append((hasSSLConnection ? "Yes" : "No"))
							.toString();
				} else if (protocol == IncomingProtocol.MAPI) {
					msg = new StringBuilder("Could not connect to Email Profile Name :").append(userName).toString();
				} else if (protocol == IncomingProtocol.MBOX) {
					msg = new StringBuilder("Could not connect to Email Inbox Path :").append(userName).toString();
				}
			} else {
				if (protocol == IncomingProtocol.MAPI) {
					msg = new StringBuilder("Could not connect to Email Profile Name :").append(userName).toString();
				} else if (protocol == IncomingProtocol.MBOX) {
					msg = new StringBuilder("Could not connect to Email Inbox Path :").append(userName).toString();
				}
			}
			System.out.println(msg);
			if (printStacktrace) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a ";"-separated list of the plain email addresses in the array. A null array, as
	 * getRecipients returns when a header is absent, gives "".
	 */
	private static String getAddressString(Address[] address) {
		StringBuffer buffer = new StringBuffer();
		int iLoop = 0;

		if (address != null) {
			for (iLoop = 0; iLoop < address.length; iLoop++) {

				// A type of "rfc822" marks an InternetAddress, which makes the cast valid. Entries
				// of any other type are skipped.
				if (address[iLoop].getType().equalsIgnoreCase("rfc822")) {
					buffer.append(((InternetAddress) address[iLoop]).getAddress());

					// The separator is added after every address except the array's last element.
					// For example, two internet addresses a@x and b@y give "a@x;b@y".
					if (iLoop < address.length - 1) {
						buffer.append(";");
					}
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns the MIME name of the encoding used by the supplied Java charset.
	 * A fixed table of known charsets is consulted first (case-insensitive);
	 * any other charset is converted by <tt>MimeUtility.mimeCharset</tt>.
	 *
	 * @param strJavaCharset
	 *            the charset name to convert.
	 * @return the MIME name/alias if a mapping exists, a converted or unchanged
	 *         charset otherwise.
	 */

	public static String mimeCharset(String strJavaCharset) {

		// The table is rebuilt on every call. Its keys are matched against the lowercased input.
		Map<String, String> mapJavaCharsets = new HashMap<String, String>();

		mapJavaCharsets.put("utf8", "UTF-8");

		mapJavaCharsets.put("iso-8859-1", "ISO-8859-1");
		mapJavaCharsets.put("iso-8859-2", "ISO-8859-2");
		mapJavaCharsets.put("iso-8859-3", "ISO-8859-3");
		mapJavaCharsets.put("iso-8859-4", "ISO-8859-4");
		mapJavaCharsets.put("iso-8859-5", "ISO-8859-5");
		mapJavaCharsets.put("iso-8859-6", "ISO-8859-6");
		mapJavaCharsets.put("iso-8859-7", "ISO-8859-7");
		mapJavaCharsets.put("iso-8859-8", "ISO-8859-8");
		mapJavaCharsets.put("iso-8859-9", "ISO-8859-9");
		mapJavaCharsets.put("iso-8859-15", "windows-1252");

		mapJavaCharsets.put("iso8859-15", "windows-1252");
		mapJavaCharsets.put("cp037", "ebcdic-cp-nl");
		mapJavaCharsets.put("cp277", "ebcdic-cp-no");
		mapJavaCharsets.put("cp278", "ebcdic-cp-se");
		mapJavaCharsets.put("cp280", "ebcdic-cp-it");
		mapJavaCharsets.put("cp284", "ebcdic-cp-es");
		mapJavaCharsets.put("cp285", "ebcdic-cp-gb");
		mapJavaCharsets.put("cp297", "ebcdic-cp-fr");
		mapJavaCharsets.put("cp420", "ebcdic-cp-ar1");
		mapJavaCharsets.put("cp424", "ebcdic-cp-he");
		mapJavaCharsets.put("cp500", "ebcdic-cp-ch");
		mapJavaCharsets.put("cp870", "ebcdic-cp-roece");
		mapJavaCharsets.put("cp871", "ebcdic-cp-is");
		mapJavaCharsets.put("cp918", "ebcdic-cp-ar2");

		mapJavaCharsets.put("gb2312", "gb2312");
		mapJavaCharsets.put("eucjis", "euc-jp");
		mapJavaCharsets.put("jis", "ISO-2020-jp");
		mapJavaCharsets.put("iso-2022-jp", "ISO-2022-JP");
		mapJavaCharsets.put("sjis", "ISO-2022-JP");
		mapJavaCharsets.put("ms932", "ISO-2022-JP");
		mapJavaCharsets.put("eucjp-open", "ISO-2022-JP");
		mapJavaCharsets.put("big5", "Big5");
		mapJavaCharsets.put("KSC5601", "ISO-2022-kr");
		mapJavaCharsets.put("ms949", "ISO-2022-kr");
		mapJavaCharsets.put("5601", "ISO-2022-kr");
		mapJavaCharsets.put("eucjp", "ISO-2022-JP");

		mapJavaCharsets.put("iso646-us", "windows-1252");
		mapJavaCharsets.put("cp1250", "ISO-8859-2");
		mapJavaCharsets.put("cp1252", "windows-1252");
		mapJavaCharsets.put("ms950", "Big5");

		// For example, "Cp1252" becomes "cp1252", which is found in the table and returns
		// "windows-1252".
		String strJavaLower = strJavaCharset.toLowerCase();
		if (mapJavaCharsets.containsKey(strJavaLower)) {

			return mapJavaCharsets.get(strJavaLower);
		} else {
			// Names not in the table are passed to MimeUtility with their original letter case.
			return MimeUtility.mimeCharset(strJavaCharset);
		}
	}
}
