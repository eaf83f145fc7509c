package com.pelmerio.commons.mail;

/**
 * Attachment of a mail: bytes, content type and file name.
 */
public class MailMimePart {

	private byte[] content;
	private String contentType;
	private String fileName;

	public MailMimePart(byte[] content, String contentType, String fileName) {
		this.content = content;
		this.contentType = contentType;
		this.fileName = fileName;
	}

	public byte[] getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFileName() {
		return fileName;
	}
}
