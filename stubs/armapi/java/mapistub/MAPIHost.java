/*
 * Stand-in for the MAPI host (Windows' MAPI and the C++ layer behind MAPINative), compiled with
 * the tests: stubs/armapi/armapi.c hands each native of MAPINative to the static method of the
 * same name here. A profile is a sub-folder, of that name, of the folder that the system property
 * armapi.profiles names. Its Inbox folder holds the messages, one RFC 822 message in each .eml
 * file, in name order; sent messages go as new .eml files into its Outbox folder. The longs handed
 * out are handles of the stores, folders, messages, multiparts, parts and transports kept here.
 */
package mapistub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import com.zaldetra.mail.mapi.MAPIBodyPart;
import com.zaldetra.mail.mapi.MAPIFolder;
import com.zaldetra.mail.mapi.MAPIMessage;
import com.zaldetra.mail.mapi.MAPIMultipart;
import com.zaldetra.mail.mapi.MAPIStore;

/**
 * Keeps every object it hands out in one static map, under a handle drawn from a counter that only
 * grows, so a handle is never given out again after it is closed or destroyed and get throws
 * MessagingException for it. Reading goes getStore, getInbox, then openFolder, which takes a
 * sorted snapshot of the Inbox .eml files; until openFolder runs, the folder counts zero messages.
 * Each getFolderMessage parses its file anew under a new handle, building the message through the
 * constructor that MAPIStore keeps, which is read by reflection. Delete flags only collect files,
 * and closeFolder removes those files when asked to expunge. A draft holds its plain text, HTML
 * and attachments apart until sendMessage assembles them: the two texts become
 * multipart/alternative when both are set, and attachments follow the body in a multipart/mixed.
 * sendMessage then stamps the sent date and writes the same file name into Outbox and into any
 * named sent folder.
 */
public class MAPIHost {

	static final Map<Long, Object> m_Handles = new HashMap<Long, Object>();
	static long m_lngLastHandle = 0;
	static final Session m_Session = Session.getInstance(new Properties());

	/** A folder of a profile, and the files of its messages once opened. */
	static class Box {
		File m_Dir;
		List<File> m_Files = new ArrayList<File>();
		Set<File> m_Deleted = new HashSet<File>();
	}

	/** A message read from its file. */
	static class Item {
		Box m_Box;
		File m_File;
		MimeMessage m_Message;
	}

	/** A transport: the profile it sends from and its sent folder. */
	static class Sender {
		File m_Profile;
		String m_strSentFolder;
	}

	/** A message being composed. */
	static class Draft {
		Sender m_Sender;
		MimeMessage m_Message = new MimeMessage(m_Session);
		String m_strText = null;
		String m_strHtml = null;
		List<MimeBodyPart> m_Attachments = new ArrayList<MimeBodyPart>();
	}

	static long handle(Object object) {
		m_Handles.put(++m_lngLastHandle, object);
		return m_lngLastHandle;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(long lngHandle) throws MessagingException {
		Object object = m_Handles.get(lngHandle);
		if (object == null) {
			throw new MessagingException("No MAPI object for handle " + lngHandle);
		}
		return (T) object;
	}

	static File profile(String strProfile) throws MessagingException {
		File dir = new File(System.getProperty("armapi.profiles"), strProfile);
		if (!dir.isDirectory()) {
			throw new MessagingException("Unknown MAPI profile: " + strProfile);
		}
		return dir;
	}

	static Item item(Box box, File file) throws MessagingException {
		Item item = new Item();
		item.m_Box = box;
		item.m_File = file;
		try {
			item.m_Message = new MimeMessage(m_Session, new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		} catch (IOException e) {
			throw new MessagingException("Cannot read " + file, e);
		}
		return item;
	}

	static MimeMessage message(long lngMessage) throws MessagingException {
		return ((Item) get(lngMessage)).m_Message;
	}

	/** Days with fraction, 25569.0 being 1970-01-01, as MAPIMessage.convertDate takes them. */
	static double days(long lngMillis) {
		return lngMillis / 86400000.0 + 25569.0;
	}

	//--------------------------------------------------------------------
	// Receiving
	//--------------------------------------------------------------------

	public static boolean initMapi() {
		return true;
	}

	public static long getStore(String strProfile, String strPassword, String strStore, String strTempDir)
			throws MessagingException {
		return handle(profile(strProfile));
	}

	public static long getInbox(long lngStore) throws MessagingException {
		Box box = new Box();
		box.m_Dir = new File((File) get(lngStore), "Inbox");
		return handle(box);
	}

	public static void closeStore(long lngStore) {
		m_Handles.remove(lngStore);
	}

	public static void openFolder(long lngFolder, int iFlags) throws MessagingException {
		Box box = get(lngFolder);
		File[] files = box.m_Dir.listFiles((dir, strName) -> strName.endsWith(".eml"));
		box.m_Files = new ArrayList<File>(Arrays.asList(files == null ? new File[0] : files));
		box.m_Files.sort(null);
		box.m_Deleted.clear();
	}

	public static int getFolderMessageCount(long lngFolder) throws MessagingException {
		return ((Box) get(lngFolder)).m_Files.size();
	}

	public static MAPIMessage getFolderMessage(long lngFolder, MAPIFolder folder, int iMsgNo)
			throws MessagingException {
		Box box = get(lngFolder);
		MAPIMessage message;
		try {
			// the message class the session named, as MAPIStore keeps its constructor
			Field field = MAPIStore.class.getDeclaredField("messageConstructor");
			field.setAccessible(true);
			Constructor<?> constructor = (Constructor<?>) field.get(folder.getMAPIStore());
			message = constructor == null ? new MAPIMessage(folder, iMsgNo)
					: (MAPIMessage) constructor.newInstance(folder, iMsgNo);
		} catch (ReflectiveOperationException e) {
			throw new MessagingException("Cannot make the message", e);
		}
		message.setMessagePointer(handle(item(box, box.m_Files.get(iMsgNo - 1))));
		return message;
	}

	public static MAPIMessage[] getFolderMessages(long lngFolder, MAPIFolder folder) throws MessagingException {
		return getFolderMessageChunk(lngFolder, folder, 1, getFolderMessageCount(lngFolder));
	}

	public static MAPIMessage[] getFolderMessageChunk(long lngFolder, MAPIFolder folder, int iStart, int iEnd)
			throws MessagingException {
		MAPIMessage[] messages = new MAPIMessage[Math.max(0, iEnd - iStart + 1)];
		for (int iLoop = 0; iLoop < messages.length; iLoop++) {
			messages[iLoop] = getFolderMessage(lngFolder, folder, iStart + iLoop);
		}
		return messages;
	}

	public static String getMessageSubject(long lngMessage) throws MessagingException {
		return message(lngMessage).getSubject();
	}

	public static String getMessagePriority(long lngMessage) throws MessagingException {
		String strPriority = message(lngMessage).getHeader("X-Priority", null);
		return strPriority == null ? "3" : strPriority.trim();
	}

	static String[] addresses(long lngMessage, String strHeader) throws MessagingException {
		String strValue = message(lngMessage).getHeader(strHeader, ",");
		InternetAddress[] list = strValue == null ? new InternetAddress[0] : InternetAddress.parseHeader(strValue, false);
		String[] result = new String[list.length];
		for (int iLoop = 0; iLoop < list.length; iLoop++) {
			result[iLoop] = list[iLoop].toUnicodeString();
		}
		return result;
	}

	public static String[] getMessageFrom(long lngMessage) throws MessagingException {
		return addresses(lngMessage, "From");
	}

	public static String[] getMessageTo(long lngMessage) throws MessagingException {
		return addresses(lngMessage, "To");
	}

	public static String[] getMessageCC(long lngMessage) throws MessagingException {
		return addresses(lngMessage, "Cc");
	}

	public static String[] getMessageBCC(long lngMessage) throws MessagingException {
		return addresses(lngMessage, "Bcc");
	}

	public static String[] getMessageReplyTo(long lngMessage) throws MessagingException {
		return addresses(lngMessage, "Reply-To");
	}

	public static double getMessageReceiveTime(long lngMessage) throws MessagingException {
		return days(((Item) get(lngMessage)).m_File.lastModified());
	}

	public static double getMessageSentDate(long lngMessage) throws MessagingException {
		Date date = message(lngMessage).getSentDate();
		return date == null ? 0 : days(date.getTime());
	}

	public static Object getMessageContent(long lngMessage, MAPIMessage message) throws MessagingException {
		MimeMessage mime = message(lngMessage);
		try {
			if (mime.isMimeType("multipart/*")) {
				return new MAPIMultipart(handle(parts((Multipart) mime.getContent(), new ArrayList<Part>())), message);
			}
			if (mime.isMimeType("message/rfc822")) {
				File file = File.createTempFile("mapi", ".eml");
				file.deleteOnExit();
				try (OutputStream out = new FileOutputStream(file)) {
					((MimeMessage) mime.getContent()).writeTo(out);
				}
				MAPIMessage attached = new MAPIMessage(message.getFolder(), message.getMessageNumber());
				attached.setMessagePointer(handle(item(null, file)));
				return attached;
			}
			return mime.isMimeType("text/*") ? mime.getContent() : mime.getInputStream();
		} catch (IOException e) {
			throw new MessagingException("Cannot read the message content", e);
		}
	}

	/** Lists the parts of a multipart, each nested multipart's parts in its place. */
	static List<Part> parts(Multipart multipart, List<Part> list) throws MessagingException, IOException {
		for (int iLoop = 0; iLoop < multipart.getCount(); iLoop++) {
			Part part = multipart.getBodyPart(iLoop);
			if (part.isMimeType("multipart/*")) {
				parts((Multipart) part.getContent(), list);
			} else {
				list.add(part);
			}
		}
		return list;
	}

	public static int getMultipartCount(long lngMultipart) throws MessagingException {
		return ((List<?>) get(lngMultipart)).size();
	}

	public static MAPIBodyPart getMultipartBodypart(long lngMultipart, MAPIMultipart multipart, int iBodyPart)
			throws MessagingException {
		MimeBodyPart part = (MimeBodyPart) ((List<?>) get(lngMultipart)).get(iBodyPart);
		String strDisposition = part.getDisposition() == null ? "" : part.getDisposition().toLowerCase();
		try {
			String strFileNameOrText = strDisposition.equals("attachment") || !part.isMimeType("text/*")
					? part.getFileName() : (String) part.getContent();
			return new MAPIBodyPart(handle(part), multipart,
					new ContentType(part.getContentType()).getBaseType(), strDisposition, strFileNameOrText,
					part.getContentID(), part.getInputStream().readAllBytes().length);
		} catch (IOException e) {
			throw new MessagingException("Cannot read the body part", e);
		}
	}

	public static void writeBodypartToFile(long lngBodyPart, String strFileName) throws MessagingException {
		try {
			Files.copy(((Part) get(lngBodyPart)).getInputStream(), Paths.get(strFileName),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new MessagingException("Cannot write " + strFileName, e);
		}
	}

	public static String getMessageFile(long lngMessage) throws MessagingException {
		return ((Item) get(lngMessage)).m_File.getAbsolutePath();
	}

	public static void setMessageDeleteFlag(long lngMessage, boolean bDelete) throws MessagingException {
		Item item = get(lngMessage);
		if (item.m_Box == null) {
			return; // an attached message has no folder
		}
		if (bDelete) {
			item.m_Box.m_Deleted.add(item.m_File);
		} else {
			item.m_Box.m_Deleted.remove(item.m_File);
		}
	}

	public static void destroyMessage(long lngMessage) {
		m_Handles.remove(lngMessage);
	}

	public static void closeFolder(long lngFolder, boolean bExpunge) {
		Box box = (Box) m_Handles.remove(lngFolder);
		if (box != null && bExpunge) {
			for (File file : box.m_Deleted) {
				file.delete();
			}
		}
	}

	//--------------------------------------------------------------------
	// Sending
	//--------------------------------------------------------------------

	public static long getTransport(String strProfile, String strPassword, String strTempDir, String strSentFolder)
			throws MessagingException {
		Sender sender = new Sender();
		sender.m_Profile = profile(strProfile);
		sender.m_strSentFolder = strSentFolder;
		return handle(sender);
	}

	public static long createMessage(long lngTransport) throws MessagingException {
		Draft draft = new Draft();
		draft.m_Sender = get(lngTransport);
		return handle(draft);
	}

	static MimeMessage draft(long lngMessage) throws MessagingException {
		return ((Draft) get(lngMessage)).m_Message;
	}

	static Address[] address(String strName, String strAddress) throws MessagingException {
		try {
			return new Address[] { new InternetAddress(strAddress, strName, "UTF-8") };
		} catch (UnsupportedEncodingException e) {
			throw new MessagingException("Bad address " + strAddress, e);
		}
	}

	public static void setMessageSubject(long lngMessage, String strSubject) throws MessagingException {
		draft(lngMessage).setSubject(strSubject, "UTF-8");
	}

	public static void addMessageToRecipient(long lngMessage, String strName, String strAddress)
			throws MessagingException {
		draft(lngMessage).addRecipients(RecipientType.TO, address(strName, strAddress));
	}

	public static void addMessageCCRecipient(long lngMessage, String strName, String strAddress)
			throws MessagingException {
		draft(lngMessage).addRecipients(RecipientType.CC, address(strName, strAddress));
	}

	public static void addMessageBCCRecipient(long lngMessage, String strName, String strAddress)
			throws MessagingException {
		draft(lngMessage).addRecipients(RecipientType.BCC, address(strName, strAddress));
	}

	public static void addMessageFrom(long lngMessage, String strName, String strAddress) throws MessagingException {
		draft(lngMessage).addFrom(address(strName, strAddress));
	}

	public static void setMessageReplyTo(long lngMessage, String strName, String strAddress)
			throws MessagingException {
		draft(lngMessage).setReplyTo(address(strName, strAddress));
	}

	public static void setMessagePriority(long lngMessage, int iPriority) throws MessagingException {
		draft(lngMessage).setHeader("X-Priority", String.valueOf(iPriority));
	}

	public static void setMessageXHeader(long lngMessage, String strName, String strValue) throws MessagingException {
		draft(lngMessage).setHeader(strName, strValue.trim());
	}

	public static void setMessagePlainTextBody(long lngMessage, String strBody) throws MessagingException {
		((Draft) get(lngMessage)).m_strText = strBody;
	}

	public static void setMessageHTMLBody(long lngMessage, String strBody) throws MessagingException {
		((Draft) get(lngMessage)).m_strHtml = strBody;
	}

	public static void addMessageAttachment(long lngMessage, String strAttachName, String strMimeType,
			String strTempFile) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		try {
			part.attachFile(new File(strTempFile), strMimeType, null);
		} catch (IOException e) {
			throw new MessagingException("Cannot attach " + strTempFile, e);
		}
		part.setFileName(strAttachName);
		((Draft) get(lngMessage)).m_Attachments.add(part);
	}

	public static void addMessageInlineAttachment(long lngMessage, String strAttachName, String strMimeType,
			String strTempFile, String strContentID) throws MessagingException {
		addMessageAttachment(lngMessage, strAttachName, strMimeType, strTempFile);
		List<MimeBodyPart> attachments = ((Draft) get(lngMessage)).m_Attachments;
		MimeBodyPart part = attachments.get(attachments.size() - 1);
		part.setDisposition(Part.INLINE);
		part.setContentID(strContentID);
	}

	/** Puts the text and HTML bodies into a part: one of them, or both as multipart/alternative. */
	static void setBody(MimePart part, String strText, String strHtml) throws MessagingException {
		if (strText != null && strHtml != null) {
			MimeMultipart alternative = new MimeMultipart("alternative");
			MimeBodyPart text = new MimeBodyPart();
			MimeBodyPart html = new MimeBodyPart();
			text.setText(strText, "UTF-8", "plain");
			html.setText(strHtml, "UTF-8", "html");
			alternative.addBodyPart(text);
			alternative.addBodyPart(html);
			part.setContent(alternative);
		} else if (strHtml != null) {
			part.setText(strHtml, "UTF-8", "html");
		} else {
			part.setText(strText == null ? "" : strText, "UTF-8", "plain");
		}
	}

	public static void sendMessage(long lngMessage) throws MessagingException {
		Draft draft = get(lngMessage);
		MimeMessage message = draft.m_Message;
		if (draft.m_Attachments.isEmpty()) {
			setBody(message, draft.m_strText, draft.m_strHtml);
		} else {
			MimeMultipart mixed = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			setBody(body, draft.m_strText, draft.m_strHtml);
			mixed.addBodyPart(body);
			for (MimeBodyPart attachment : draft.m_Attachments) {
				mixed.addBodyPart(attachment);
			}
			message.setContent(mixed);
		}
		message.setSentDate(new Date());
		message.saveChanges();
		String strName = System.currentTimeMillis() + "-" + lngMessage + ".eml";
		File profile = draft.m_Sender.m_Profile;
		write(message, new File(profile, "Outbox"), strName);
		String strSent = draft.m_Sender.m_strSentFolder;
		if (strSent != null && !strSent.isEmpty()) {
			write(message, new File(profile, strSent), strName);
		}
	}

	static void write(MimeMessage message, File dir, String strName) throws MessagingException {
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, strName))) {
			message.writeTo(out);
		} catch (IOException e) {
			throw new MessagingException("Cannot write into " + dir, e);
		}
	}

	public static void closeTransport(long lngTransport) {
		m_Handles.remove(lngTransport);
	}
}
