package com.zaldetra.mail.mapi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;

/**
 * This class represents the body part of a multipart message. This body 
 * can be pulled in one of three ways; as text, HTML, or a file 
 * attachment. 
 * 
 * MAPIBodyParts are pulled from a MAPIMultipart.
 * 
 *
 */
public class MAPIBodyPart extends MimeBodyPart {
	
	/**
	 * The C++ pointer to the MailItem. This is used by our back-end for 
	 * retrieving data from an Internet message.
	 */
	long m_BodyPartPointer = 0;
	
	/**
	 * Reference to the associated multi-part message. This is only used 
	 * when retrieving a message. It IS NULL for a send.
	 */
	MAPIMultipart m_Multipart = null;
	
	/**
	 * The MIME type for this body part.
	 * For instance, <code>"text/plain"</code>
	 */
	String m_strMimeType = "";
	
	/**
	 * The content disposition for this body part. 
	 * This is generally "attachment;" or "inline", and may 
	 * be <code>null</code> in the case that it does not exist.  
	 */
	String m_strDisposition = null;
	
	/**
	 * Used internally to store the file name for an attatchment, or the 
	 * content for inline text.
	 * This filename or text may be accessed using the <code>getFileName</code>
	 * method for attachments, or <code>getContent</code> for inline text. 
	 */
	String m_strFileNameOrText = "";
	
	/**
	 * Size of this body part. 
	 */
	int m_partSize = 0;
	
	/**
	 * Constructor.
	 */
	public MAPIBodyPart(){}
	
	/**
	 * Constructor for creating a multipart from the body part of a message.
	 * This is generally only used on retrieving a message that has an 
	 * attachment.
	 * 
	 * @param aPointer - C++ pointer to a <code>MailItem</code>
	 * @param aMultipart <code>MAPIMultipart</code> this object is associated with
	 * @param strMimeType - MIME type of the body part
	 * @param strDisposition - Disposition of the message
	 * @param strFileName - FileName in case of an attachment, and text for inline content
	 * @param contentId - Content Id, if the message has one
	 * @param partSize - size of the body part
	 */
	public MAPIBodyPart(long aPointer, 
						MAPIMultipart aMultipart, 
						String strMimeType, 
						String strDisposition, 
						String strFileName, 
						String contentId,
						int partSize){
		// The pointer and multipart are stored as given; a part built with the no-argument
		// constructor keeps pointer 0 and a null multipart.
		m_BodyPartPointer = aPointer;
		m_Multipart = aMultipart;
		m_strMimeType = strMimeType;
		// An empty disposition is kept as null, so getDisposition and getFileName treat it as
		// absent.
		if(strDisposition.length() > 0){
			m_strDisposition = strDisposition;
		}
		m_strFileNameOrText = strFileName;
		m_partSize = partSize;
		// The Content-Type header is only set for a non-empty type. Without it,
		// MimeBodyPart.getContentType falls back to "text/plain".
		if(strMimeType.length() > 0) {
			try {
				// If setting the header fails, construction still succeeds and the part has no
				// Content-Type header.
				setHeader("Content-Type", strMimeType);
				} catch (javax.mail.MessagingException e){}
		}
		// Content-ID is added only when it is non-null and non-empty.
		if(contentId != null && contentId.length()>0) {
			try {
				addHeader("Content-ID", contentId);
				} catch (javax.mail.MessagingException e){}
		}
	}
	
	/**
	 * Allows for setting of the reference to a C++ pointer manually 
	 * <b>(Do not call unless you know what you're doing)</b>
	 * @param aPointer - C++ pointer to a <code>MailItem</code>
	 */
	public void setPointer(long aPointer){
		m_BodyPartPointer = aPointer;
	}
	
	/**
	 * Retrieves the reference to the C++ pointer for this object 
	 * <b>(Do not call unless you know what you're doing)</b>
	 * @return Long reference to the C++ pointer for this object
	 */
	public long getPointer(){
		return m_BodyPartPointer;
	}
	
	/**
	 * Retrieves the disposition from the MIME headers of this body part
	 * @return The disposition as a string, or <code>null</code> if there is none.
	 */
	public String getDisposition() throws MessagingException {
		return m_strDisposition;
	}
	
	/**
	 * Retrieves the <code>MAPINative</code> reference from the Parent multipart.
	 * 
	 * @return - <code>MAPINative</code> of the parent Store.
	 */
	public MAPINative getNative(){
		// This requires m_Multipart and its m_Message to be set, and the message's folder to be a
		// MAPIFolder. It only holds for parts reached through a retrieved message's top-level
		// multipart.
		return ((MAPIFolder)m_Multipart.m_Message.getFolder()).getMAPIStore().m_Native;
	}
	
	/**
	 * Returns an input stream for reading bytes from the content represented by 
	 * this part. 
	 * @return an InputStream from which the bytes can be read from.
	 */
	public InputStream getInputStream() throws IOException, MessagingException{
		//Attachments and non-text parts are written to a temporary file by the native layer
		if(!isMimeType("text/plain") && !isMimeType("text/HTML") || getFileName() != null){
			// The temp file only reserves a unique path. It is deleted at once so the native layer
			// writes a fresh file at that path.
			File tempFile = File.createTempFile("REM","MPT");
			String strFileName = tempFile.getAbsolutePath();
			tempFile.delete();
			MAPINative.writeBodypartToFile(getPointer(), strFileName);
			FileInputStream inStream = new FileInputStream(strFileName);
			return inStream; 
		}
		else
		{
			//Assuming this is HTML or TEXT and pull it from a ByteArrayInputStream
			ByteArrayInputStream byteInStream = new ByteArrayInputStream((m_strFileNameOrText.getBytes("UTF-8")));
			return byteInStream;
		}
	}
	
	/**
	 * Returns the content of the emailMessage. The type of the returned object
  	 * depends on the content. Returns a String object for text content, or a
  	 * FileInputStream object for file attachment content. This information can then be obtained by using the of the MIME type of the body part.
	 */
	public Object getContent() throws IOException, MessagingException{
		return super.getContent();
	}

	/**
	 * Supplies the content that <code>MimeBodyPart.getContent</code> reads: the stream of 
	 * <code>getInputStream</code>.
	 */
	protected InputStream getContentStream() throws MessagingException {
		try {
			return getInputStream();
		} catch (IOException e) {
			// getContentStream may only throw MessagingException, so the IOException is wrapped
			// and kept as the cause.
			throw new MessagingException("Unable to read the body part content", e);
		}
	}

	/**
	 * Returns true is the MIME type of this body part match the type in the param.
	 * @param strMimeType - MIMEType in string form. Validated using case insensitive check.
	 */
	public boolean isMimeType(String strMimeType) throws MessagingException {
		return m_strMimeType.equalsIgnoreCase(strMimeType);
	}
	
	/**
	 * Get File name out of this Multipart if its Disposition is of type attachment.
	 * @return String filename, or <code>null</code> otherwise.
	 */
	public String getFileName() throws MessagingException {
		// The disposition must be exactly "attachment", ignoring case. For any other disposition
		// the field holds inline text, not a name, so null is returned.
		if(m_strDisposition != null && m_strDisposition.equalsIgnoreCase("attachment")){
			return m_strFileNameOrText;
		}
		else
		{
			return null;
		}
	}
		
	@Override
	protected void finalize() throws Throwable {
		// Only Java fields are cleared here; no native call is made.
		m_BodyPartPointer = 0;		
		m_Multipart = null;
		super.finalize();
	}
	
	@Override
	public String getContentType() throws MessagingException {
		String strContentType = super.getContentType();
		
		// Set charset parameter as UTF-8 in case the charset parameter is missing
		ContentType ct = new ContentType(strContentType.toLowerCase());
		String strLocalCharset = ct.getParameter("charset");
		if (strLocalCharset != null) return strContentType;
		
		ct.setParameter("charset", "UTF-8");
		strContentType = ct.toString(); 
		
		return strContentType;
	} 

	public int getSize() {
		// This returns the size passed to the constructor; a part made with the no-argument
		// constructor reports 0.
		return m_partSize;
	}

}
