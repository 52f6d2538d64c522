package com.zaldetra.mail.mapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Represents an email message that contains header fields, content, and optionally attachments.
 * 
 *
 */
public class MAPIMessage extends MimeMessage {
	
	/**
	 * Loaded state of this message; reset on finalize.
	 */
	private boolean m_bLoaded = false;
	
	/**
	 * Reference to the owner folder.
	 */
	private MAPIFolder m_Folder = null;
	
	/**
	 * native C++ pointer to a MAPIMessage.
	 */
	private long m_MessagePointer;
	
	/**
	 * <code>MAPINative</code> handle for sending.
	 * Sending does not have a MAPIStore, thus we have to keep track of the native job service enviroment as well.
	 */
	private MAPINative m_Native = null;	
	
	/**
	 * Constructor
	 */
	public MAPIMessage(Session session){
		super(session);
	}
	
	/**
	 * Constructor.
	 */
	public MAPIMessage(Folder folder, int msgno){
		// Any folder that is not a MAPIFolder fails here with a ClassCastException.
		super(folder, msgno);
		// save our folder off for future use.
		this.m_Folder = (MAPIFolder)folder;		
	}
	
	/**
	 * This function is the implementation of our Message Headers. This basically returns of the headers we provide as 
	 * part of this implementation.
	 * 
	 * The following are supported by this implementation:
	 * to
	 * cc
	 * bcc
	 * reply-to
	 * Organization (always empty)
	 * Message-ID (generated from the current time)
	 * X-Priority
	 * Any other header returns <code>null</code>, as for a header that is not present.
	 * PLEASE DO NOT DO A NATIVE CALL TWICE UNLESS YOU ABSOLUTELY HAVE TO! 
	 * 
	 */
	public String getHeader(String strName, String strDelimeter) throws MessagingException{
		String[] addresses;
		if (strName.equalsIgnoreCase("to")){
			addresses = MAPINative.getMessageTo(this.getPointer());
		} else if (strName.equalsIgnoreCase("cc")){
			addresses = MAPINative.getMessageCC(this.getPointer());
		} else if (strName.equalsIgnoreCase("bcc")){
			addresses = MAPINative.getMessageBCC(this.getPointer());
		} else if (strName.equalsIgnoreCase("reply-to")){
			addresses = MAPINative.getMessageReplyTo(this.getPointer());
		} else if (strName.equalsIgnoreCase("Organization")){
			return "";
		} else if (strName.equalsIgnoreCase("Message-ID")) {
			// The ID is rebuilt from the current milliseconds on each call, so two calls can
			// return different values.
			return ("MAPIMessage"+Long.toString(System.currentTimeMillis()));
		} else if (strName.equalsIgnoreCase("X-Priority")) {
			return MAPINative.getMessagePriority(this.getPointer());
		}
		else {
			// Unlisted headers return null, as for a header that is not present.
			return null;
		}
		
		// Addresses are joined with the delimiter, so ["a","b"] with ", " gives "a, b". A null or
		// empty native result gives "", never null.
		StringBuffer strResult = new StringBuffer();
		
		if(addresses != null){
			for (int iLoop=0;iLoop<addresses.length;iLoop++) {
				strResult.append(addresses[iLoop]);
				if((iLoop+1) != addresses.length) strResult.append(strDelimeter);
			}
		}
		
		return strResult.toString();
	}

	
	/**
	 * This method sets the appropriate state on the specified flags on this message.
	 * If the DELETED flag is included, its state is passed to the native layer
	 * using JNI calls. All flags are then set on the superclass as well.
	 */
	public synchronized void setFlags(Flags aFlags, boolean bValue) throws MessagingException {
		// Only DELETED reaches the native layer. The native call runs before super.setFlags, so if
		// it throws the local flags stay unchanged.
		if(aFlags.contains(Flags.Flag.DELETED)) {			
			MAPINative.setMessageDeleteFlag(this.getPointer(), bValue);
		}
		
		super.setFlags(aFlags, bValue);
	}
	
	/**
	 * Call out to JNI for subject.
	 * Throw MessagingException in case of an error.
	 * @return String subject.
	 */
	public String getSubject() throws MessagingException {
		// The subject lives only in the native message. setSubject writes it there and stores no
		// header.
		return MAPINative.getMessageSubject(this.getPointer());
	}
	
	/**
	 * Call out to JNI for priority.
	 * Throw MessagingException in case of an error.
	 * @return String priority.
	 */
	public String getPriority() throws MessagingException {
		return MAPINative.getMessagePriority(this.getPointer());
	}
	
	/**
	 * Gets MAPIMessage C++ pointer.
	 * @return The C++ pointer for this object, as a long.
	 *
	 */
	public long getPointer(){
		return m_MessagePointer;
	}
	
	/**
	 * Set the C++ pointer only used for send message.
	 * Only call when creating a new message and you know what you're doing!
	 */		
	public void setMessagePointer(long aPointer){
		m_MessagePointer = aPointer;
	}
	
	/**
	 * Returns the value of the RFC 822 "From" header fields.
	 * This field is optional. Note that the accepted practice is for
	 * this field to be present in messages.
	 * @return an Array of Address objects. If this header is unavailable, returns an empty array. 
	 */
	public Address[] getFrom() throws MessagingException {
		// A null native result gives an empty array, not null.
		String[] stringList = MAPINative.getMessageFrom(this.getPointer());
		int resultSize = 0;
		if (stringList != null) resultSize = stringList.length;
		ArrayList addresses = new ArrayList(resultSize);
		if(stringList != null){
			for(int iLoop=0;iLoop<resultSize;iLoop++){
				// Each entry may contain several addresses, so parse every one to keep all of them
				InternetAddress[] parseList = InternetAddress.parse(stringList[iLoop]);
				for(int jLoop=0;jLoop<parseList.length;jLoop++)
					addresses.add(parseList[jLoop]);
			}
		}
		
		// Convert array list to array and return
		Address[] resultArray = new Address[addresses.size()];
		addresses.toArray(resultArray);
		addresses.clear();
		stringList = null;
		
		return resultArray;
	}
	
	/**
	 * Get all the recipient addresses of the given type,
	 * @return Address array of recipient after a call to our C++ layer.
	 */
	public Address[] getRecipients(MimeMessage.RecipientType type) throws MessagingException {
		String[] stringList;
		// Types are compared by identity; any type other than TO, CC or BCC throws.
		if (type == RecipientType.TO) {
			stringList = MAPINative.getMessageTo(this.getPointer());
		} else if (type == RecipientType.CC) {
			stringList = MAPINative.getMessageCC(this.getPointer());
		} else if (type == RecipientType.BCC) {
			stringList = MAPINative.getMessageBCC(this.getPointer());
		} else {
			throw new MessagingException("Unsupported Recipient Type");
		}
		
		int resultSize = 0;
		if (stringList != null) resultSize = stringList.length;
		ArrayList addresses = new ArrayList(resultSize);
		if(stringList != null){
			for(int iLoop=0;iLoop<resultSize;iLoop++){
				// Each entry may contain several addresses, so parse every one to keep all of them
				InternetAddress[] parseList = InternetAddress.parse(stringList[iLoop]);
				for(int jLoop=0;jLoop<parseList.length;jLoop++)
					addresses.add(parseList[jLoop]);
			}
		}
		
		// Convert array list to array and return
		Address[] resultArray = new Address[addresses.size()];
		addresses.toArray(resultArray);
		addresses.clear();
		stringList = null;
		
		return resultArray;
	}

	/**
	 * Returns the Date this message was sent.
	 *
	 * Call to JNI and then convert double to Java Date.
	 * Return Date.
	 */
	public Date getSentDate() throws MessagingException {
		double dblDate = MAPINative.getMessageSentDate(this.getPointer());
		
		// The native date is a day count with a fraction, turned into milliseconds (see
		// convertDate).
		return new Date(convertDate(dblDate));
	}

	/**
	 * Returns the Date this message was received.
	 *
	 * Call to JNI and then convert double to Java Date.
	 * Return Date.
	 */
	public Date getReceivedDate() throws MessagingException {

		double dblDate= MAPINative.getMessageReceiveTime(this.getPointer());
		
		return new Date(convertDate(dblDate));
	}
	
	/**
	 * Converts a date given as a number of days (with fraction), where day 25569 is
	 * Jan 1, 1970, to milliseconds since the Java epoch.
	 *
	 * @param dblDate double number of days
	 * @return number of milliseconds Java style (back to 1970)
	 */
	public long convertDate(double dblDate){
		// No time zone shift is applied. For example, 25569.5 -> 0.5 days -> 43,200,000 ms after
		// the Java epoch. A value below 25569 gives a negative time.
		double dblDaysFromEpoch = dblDate - 25569.0; //25569=1970 (where Java epoch starts)
		// The result is rounded to the nearest millisecond.
		long lngDate = Math.round(86400000.0 * dblDaysFromEpoch); //days to msec
		
		return lngDate;
		
	}

	
	/**
	 * Return the content as a Java object. The
	 * type of the returned object depends on the content type.
	 * For MIME "text/" types, this will be a java.lang.String object.
	 * For MIME "multipart/" types, this will be a MAPIMultipart object.
	 * For MimeMessage objects (message/rfc822), this will be a 
	 * MAPIMessage object. For all other content types, an 
	 * InputStream object is returned. The InputStream object will provide the raw data for the content.
	 */
	public Object getContent() throws IOException, MessagingException {
		// The native layer builds the returned object, so its type follows the native content, for
		// example a MAPIMultipart.
		return MAPINative.getMessageContent(this.getPointer(), this);
	}
	
	/**
	 * Outputs the message as an RFC 822 format stream.
	 * @param outputStream Puts RFC message in an output stream
	 */
	public void writeTo(OutputStream outputStream) throws IOException,MessagingException {
		// The native layer writes the message to a file and returns the path; it is then copied in
		// 1024-byte blocks.
		String strFile = MAPINative.getMessageFile(this.getPointer());
		// Create a FileInputStream and copy contents to output Stream
		FileInputStream fis = new FileInputStream(strFile);
		try {
			byte[] buf = new byte[1024];
			int c;

			while ((c = fis.read(buf)) != -1) {
				outputStream.write(buf, 0, c);
			}
		} finally {
			// The file stream is closed even if a write fails. The caller's stream is neither
			// flushed nor closed here.
			fis.close();
		}
	}

	/**
	 * A handle set through setNative takes priority. Otherwise the folder's store handle is used,
	 * and null is returned when neither exists. The MAPINative methods called on the result are
	 * static, so a null result does not stop those calls.
	 */
	private MAPINative getNative(){
		
		if (m_Native==null&&m_Folder!=null)
			return m_Folder.getMAPIStore().m_Native;
		else return m_Native;
	}


	
	@Override
	protected void finalize() throws Throwable {
		// Only Java fields are reset here. The native message is only destroyed through
		// deleteNativeMessage.
		m_bLoaded = false;

		m_Folder = null;
		m_MessagePointer = 0;
		super.finalize();
	}

	//--------------------------------------------------------------------
	//Send Message functions
	//--------------------------------------------------------------------
		
	/**
	 * Sets the NativeSystem in use for this message - only use in a send message scenario DO NOT use in a retrieve scenario
	 * <b>Do not call this unless you know what you're doing!</b>
	 */
	public void setNative(MAPINative aNative){
		m_Native = aNative;
	}	
	
	/**
	 * Set the value of the reference pointer only used in a send scenario as the MAPIStore cannot be used
	 * <b>Only call it for what it is, not in a retrieve scenario</b>
	 * <b>Do not call this unless you know what you're doing!</b>
	 */		
	public void createNative(long lngTransport) throws MessagingException{
		// Every set and add method below passes getPointer(), so this must run before them on a
		// send.
		m_MessagePointer = MAPINative.createMessage(lngTransport);
	}
	
	/**
	 * Sets the subject field for this MAPIMessage.
	 * @param strSubject The string subject to send in the message.
	 * @exception MessagingException - Thrown in case of an error.
	 */
	public void setSubject(String strSubject) throws MessagingException{
		MAPINative.setMessageSubject(this.getPointer(), strSubject);
	}

	/**
	 * Sets the priority for the message.
	 * @param iPriority This is the priority value
	 * @exception  MessagingException - Thrown in case of an error
	 */
	public void setPriority(int iPriority) throws MessagingException{
		MAPINative.setMessagePriority(this.getPointer(), iPriority);
	}
	
	/**
	 * Adds a recipient to the MAPIMessage
	 * @param type (TO, CC, BCC)
	 * @param strAddress (String form of email...no further processing done to this
	 */	
	public void addRecipients(Message.RecipientType type, String strAddress) throws MessagingException{
		// The string is parsed as one address; bad syntax throws AddressException before any
		// native call.
		InternetAddress address = new InternetAddress(strAddress);
		Address[] addresses = new Address[1];
		addresses[0] = address;
		addRecipients(type, addresses);
	}

	/**
	 * Adds a recipient to the MAPIMessage
	 * @param type TO, CC or BCC
	 * @param addresses (Array of Address == javax.mail.Address
	 * @throws MessagingException - Thrown in case of an error from our C++ layer.
	 */	
	public void addRecipients(Message.RecipientType type, Address[] addresses) throws MessagingException{
		// Null or empty arrays and unknown types do nothing. Each address must be an
		// InternetAddress, and its personal name may be null.
		if(addresses != null && addresses.length > 0){
			if(type == RecipientType.TO){
				for(int iLoop=0;iLoop<addresses.length;iLoop++){
					getNative().addMessageToRecipient(this.getPointer(), ((InternetAddress)addresses[iLoop]).getPersonal(), ((InternetAddress)addresses[iLoop]).getAddress());
				}
			} else if(type == RecipientType.CC){
				for(int iLoop=0;iLoop<addresses.length;iLoop++){
					getNative().addMessageCCRecipient(this.getPointer(), ((InternetAddress)addresses[iLoop]).getPersonal(), ((InternetAddress)addresses[iLoop]).getAddress());
				}
			} else if(type == RecipientType.BCC){
				for(int iLoop=0;iLoop<addresses.length;iLoop++){
					getNative().addMessageBCCRecipient(this.getPointer(), ((InternetAddress)addresses[iLoop]).getPersonal(), ((InternetAddress)addresses[iLoop]).getAddress());
				}
			}
		}
	}

	public void setFrom(Address address) throws MessagingException{
		getNative().addMessageFrom(this.getPointer(), ((InternetAddress)address).getPersonal(), ((InternetAddress)address).getAddress());
	}
	
	/**
	 * This does nothing; no default From is taken from the session.
	 */
	public void setFrom() throws MessagingException {

	}
		
	/**
	 * Calls out to our C++ layer to add the From addresses for the mail.
	 * @param address[] Array of addresses to add as From
	 * @throws MessagingException - Thrown if an error during the add
	 */
	public void setFrom(Address[] addresses) throws MessagingException{
		if(addresses != null && addresses.length > 0){
			for(int iLoop=0;iLoop<addresses.length;iLoop++){
				getNative().addMessageFrom(this.getPointer(), ((InternetAddress)addresses[iLoop]).getPersonal(), ((InternetAddress)addresses[iLoop]).getAddress());
			}
		}

	}
	
	/**
	 * Destroys the native message, if one exists, and resets the pointer.
	 * @exception MessagingException - Thrown if the native call fails.
	 */
	protected void deleteNativeMessage() throws MessagingException{
		// A pointer of 0 means there is no native message. Resetting it after destroy makes a
		// second call do nothing.
		if (this.getPointer() > 0){
			MAPINative.destroyMessage(this.getPointer());
			this.setMessagePointer(0);
		}
	}
	
	/**
	 * Sends the message by passing it to JNI and then into the transport for sending.
	 * @exception MessagingException - Thrown if there is a send error.
	 */
	public void sendMessage() throws MessagingException {
		getNative().sendMessage(this.getPointer());
	}

	/**
	 * The method sets the plain text body to the current message.
	 * Goes to our C++ layer to handle it and just passes the string through.
	 * @param strBody - String of the plain text body
	 * @throws MessagingException - Retrieved from our C++ layer.
	 */
	public void setPlainTextBody(String strBody) throws MessagingException{
		getNative().setMessagePlainTextBody(this.getPointer(), strBody);
	}
	
	/**
	 * This method sets the body to any HTML in our body. Goes to our C++ layer to do this for us.
	 * @param strBody - String body of our HTML
	 * @throws MessagingException - Comes from our C++ layer
	 */
	public void setHTMLBody(String strBody) throws MessagingException{
		getNative().setMessageHTMLBody(this.getPointer(), strBody);
	}
	
	/**
	 * This method adds an attachment to the email.
	 * @param strAttachName Name of the attachment that is used.
	 * @param strMimeType Mime type of the message.
	 * @param strTempFile New temporary file name of the attachment.
	 */
	public void addAttachment(String strAttachName, String strMimeType, String strTempFile) throws MessagingException{
		getNative().addMessageAttachment(this.getPointer(), strAttachName, strMimeType, strTempFile);
	}
	
	/**
	 * Add inline attachment to message
	 * @param strAttachName
	 * @param strMimeType
	 * @param strTempFile
	 * @param strContentID
	 * @throws MessagingException
	 */
	public void addInlineAttachment(String strAttachName, String strMimeType, String strTempFile, String strContentID) throws MessagingException{
		getNative().addMessageInlineAttachment(this.getPointer(), strAttachName, strMimeType, strTempFile, strContentID);
	}
	/**
	 * Calls out to our C++ layer to add the From addresses for the mail.
	 * @param address[] Array of addresses to add as From
	 * @throws MessagingException - Thrown if an error during the add
	 */
	public void addFrom(Address[] addresses) throws MessagingException{
		if(addresses != null && addresses.length > 0){
			for(int iLoop=0;iLoop<addresses.length;iLoop++){
				getNative().addMessageFrom(this.getPointer(), ((InternetAddress)addresses[iLoop]).getPersonal(), ((InternetAddress)addresses[iLoop]).getAddress());
			}
		}
	}
	
	/**
	 * Calls out to our C++ layer to set the reply-to value for the message.
	 * Only the first address is used.
	 * @param address[] Array of addresses to set the reply-to to
	 * @throws MessagingException - If an error occurs in the C++ layer	 
	 */
	public void setReplyTo(Address[] addresses) throws MessagingException{
		if(addresses != null && addresses.length > 0){
			// Only the first address is passed; the rest are ignored.
			getNative().setMessageReplyTo(this.getPointer(), ((InternetAddress)addresses[0]).getPersonal(), ((InternetAddress)addresses[0]).getAddress());
		}
	}
	/**
	 * Headers named here are never passed through addHeaderLine. The match is exact and
	 * case-sensitive, so "date" or "Subject " still passes.
	 */
	private static List<String> exclusionHdrList = new ArrayList<String>();
	static
	{
		exclusionHdrList.add("Date");
		exclusionHdrList.add("From");
		exclusionHdrList.add("To");
		exclusionHdrList.add("CC");
		exclusionHdrList.add("BCC");
		exclusionHdrList.add("Message-ID");
		exclusionHdrList.add("Subject");
		exclusionHdrList.add("MIME-Version");
		exclusionHdrList.add("Content-Type");
	}
	
	public void addHeaderLine(String hdrLine) throws MessagingException
	{
		// Null and blank lines are ignored.
		if((hdrLine != null) && !("".equals(hdrLine.trim())))
		{
			// The limit of 2 keeps colons in the value. "X-Tag: a:b" -> ["X-Tag", " a:b"], and the
			// value keeps its leading space.
			String[] props = hdrLine.split(":", 2);
			if (props.length>1)
			{
				if(!exclusionHdrList.contains(props[0]))
					getNative().setMessageXHeader(this.getPointer(), props[0], props[1]);
			}
			else
			{
				// A line without a colon is sent as a header name with an empty value.
				getNative().setMessageXHeader(this.getPointer(), hdrLine, "");
			}
		}
	}
	
}
