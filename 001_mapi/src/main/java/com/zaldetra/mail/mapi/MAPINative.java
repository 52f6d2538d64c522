/*
 * Declares the JNI entry points into the native mail layer that the Java mail classes in this
 * package call. Every method is static and synchronized, so all calls lock the one class monitor
 * and only one native call runs at a time across all threads. Objects are identified by long
 * handles: one native call returns a handle, and the Java objects store it and pass it to later
 * calls. For example, createMessage's result becomes a MAPIMessage pointer, and openFolder and
 * closeFolder take a MAPIFolder pointer.
 */
package com.zaldetra.mail.mapi;

import javax.mail.MessagingException;

/**
 * JNI calls back to the Conversion functions in our C++ layer. This gets used heavily through out our Java code. 
 * We should refactor though to a higher layer for a multi-platform implementation.
 * 
 *
 */
public class MAPINative {

	public static synchronized native boolean initMapi();
	/**
	 * Takes a profile, password, store name and temporary directory, and returns a store handle.
	 */
	public static synchronized native long getStore(String strProfile, String strPassword, String strStore, String strTempDir) throws MessagingException;
	/**
	 * Takes the store handle and returns a folder handle.
	 */
	public static synchronized native long getInbox(long lngStore) throws MessagingException;
	public static synchronized native void closeStore(long lngStore) throws MessagingException;
	public static synchronized native void openFolder(long lngFolder, int iFlags) throws MessagingException;
	public static synchronized native int getFolderMessageCount(long lngFolder) throws MessagingException;
	public static synchronized native MAPIMessage getFolderMessage(long lngFolder, MAPIFolder folder, int iMsgNo) throws MessagingException;
	public static synchronized native MAPIMessage[] getFolderMessages(long lngFolder, MAPIFolder folder) throws MessagingException;
	/**
	 * Receives the start and end numbers unchanged from MAPIFolder.getMessages(int, int).
	 */
	public static synchronized native MAPIMessage[] getFolderMessageChunk(long lngFolder, MAPIFolder folder, int iStart, int iEnd) throws MessagingException;
	public static synchronized native boolean isFolderOpen(long lngFolder) throws MessagingException;
	public static synchronized native String getMessageSubject(long lngMessage) throws MessagingException;
	public static synchronized native String getMessageID(long lngMessage) throws MessagingException;
	public static synchronized native String getMessagePriority(long lngMessage) throws MessagingException;
	/**
	 * A null result is treated as empty by the Java callers. One entry may hold several addresses,
	 * which InternetAddress.parse splits. getHeader instead joins the entries with the caller's
	 * delimiter.
	 */
	public static synchronized native String[] getMessageFrom(long lngMessage) throws MessagingException;
	public static synchronized native String[] getMessageTo(long lngMessage) throws MessagingException;
	public static synchronized native String[] getMessageCC(long lngMessage) throws MessagingException;
	public static synchronized native String[] getMessageBCC(long lngMessage) throws MessagingException;
	public static synchronized native String[] getMessageReplyTo(long lngMessage) throws MessagingException;
	/**
	 * Returns a count of days with a fraction. MAPIMessage.convertDate subtracts 25569 and
	 * multiplies by 86400000, so 25570.5 becomes 129600000 ms.
	 */
	public static synchronized native double getMessageReceiveTime(long lngMessage) throws MessagingException;
	public static synchronized native double getMessageSentDate(long lngMessage) throws MessagingException;
	/**
	 * MAPIMessage.getContent returns this result as it is.
	 */
	public static synchronized native Object getMessageContent(long lngMessage, MAPIMessage message) throws MessagingException;
	public static synchronized native int getMultipartCount(long lngMultipart) throws MessagingException;
	public static synchronized native MAPIBodyPart getMultipartBodypart(long lngMultipart, MAPIMultipart multipart, int iBodyPart) throws MessagingException;
	public static synchronized native String getBodypartDisposition(long lngBodyPart) throws MessagingException;
	/**
	 * MAPIBodyPart passes the path of a temporary file it has just deleted. It then opens that
	 * path with a FileInputStream, so this call must leave a readable file there.
	 */
	public static synchronized native void writeBodypartToFile(long lngBodyPart, String strFileName) throws MessagingException;
	/**
	 * MAPIMessage.writeTo copies the file at the returned path to its stream in 1024-byte blocks.
	 */
	public static synchronized native String getMessageFile(long lngMessage) throws MessagingException;
	public static synchronized native void destroyMessage(long lngMessage) throws MessagingException;
	/**
	 * After this call, MAPIFolder.close resets the folder pointer to 0.
	 */
	public static synchronized native void closeFolder(long lngFolder, boolean bExpunge) throws MessagingException;
	
	static{
		// Runs once when the class loads, before any native method can be used. initMapi then runs
		// under the class lock.
		System.loadLibrary("armapi91_build001");
		
		//Load our functions and our enviroment 
		initMapi();
	}
	
	//SEND calls
	public static synchronized native long getTransport(String strProfile, String strPassword, String strTempDir, String strSentFolder) throws MessagingException;
	/**
	 * The handle is stored by MAPIMessage.createNative. deleteNativeMessage passes it to
	 * destroyMessage only while it is above 0, then zeroes it.
	 */
	public static synchronized native long createMessage(long lngTransport) throws MessagingException;
	public static synchronized native void setMessageSubject(long lngMessage, String strSubject) throws MessagingException;
	/**
	 * MAPIMessage calls this through getNative(). Because the method is static, the object it is
	 * called on plays no part.
	 */
	public static synchronized native void addMessageToRecipient(long lngMessage, String strName, String strAddress) throws MessagingException;
	public static synchronized native void addMessageCCRecipient(long lngMessage, String strName, String strAddress) throws MessagingException;
	public static synchronized native void addMessageBCCRecipient(long lngMessage, String strName, String strAddress) throws MessagingException;
	public static synchronized native void addMessageFrom(long lngMessage, String strName, String strAddress) throws MessagingException;
	public static synchronized native void setMessagePriority(long lngMessage, int iPriority) throws MessagingException;
	public static synchronized native void sendMessage(long lngMessage) throws MessagingException;
	public static synchronized native void setMessagePlainTextBody(long lngMessage, String strBody) throws MessagingException;
	public static synchronized native void setMessageHTMLBody(long lngMessage, String strBody) throws MessagingException;
	public static synchronized native void addMessageAttachment(long lngMessage, String strAttachName, String strMimeType, String strTempFile) throws MessagingException;
	public static synchronized native void addMessageInlineAttachment(long lngMessage, String strAttachName, String strMimeType, String strTempFile, String strContentID) throws MessagingException;
	public static synchronized native String getMessageText(long lngMessage) throws MessagingException;
	public static synchronized native String getMessageHTML(long lngMessage) throws MessagingException;
	/**
	 * Called from MAPIMessage.setFlags only when the flags include DELETED.
	 */
	public static synchronized native void setMessageDeleteFlag(long lngMessage, boolean bDelete) throws MessagingException;
	public static synchronized native void setMessageReplyTo(long lngMessage, String strName, String strAddress) throws MessagingException;
	public static synchronized native void closeTransport(long lngTransport) throws MessagingException;
	/**
	 * MAPIMessage.addHeaderLine splits a line at its first colon, so "X-Tag: a:b" gives the name
	 * "X-Tag" and the value " a:b". A line with no colon is passed as the name with an empty
	 * value.
	 */
	public static synchronized native void setMessageXHeader(long lngMessage, String strName,String strValue) throws MessagingException;
}
