/*
 * Reads a document update sent as a multipart servlet request, using Commons FileUpload to split
 * the body into parts. readDocumentMultiPart checks the request and either hands it to
 * readMimeMultiPart or falls back to the inherited parser for non-servlet contexts and
 * non-multipart bodies. A part named "__doc__" carries the JSON fields of the document; every
 * other part is stored as an attachment named after its form field. Temporary upload files go to
 * the servlet container's temp directory.
 */
package com.pelmerio.j2ee.services.jstore.document;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.content.InputStreamContent;
import com.pelmerio.commons.util.io.mime.MIME;
import com.pelmerio.j2ee.servlet.server.http.ServletServiceContext;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.document.DocumentContentFilter;
import com.pelmerio.jsonstore.services.document.DocumentService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

public class DocumentServiceMultipart extends DocumentService {

	public DocumentServiceMultipart(Database database, Store store, String indexName, String unid, DocumentContentFilter contentFilter, boolean contentOnly) {
		super(database, store, indexName, unid, contentFilter, contentOnly);
	}
	
	@Override
	protected void readDocumentMultiPart(HttpServiceContext context, Document doc) {
		// Only servlet contexts expose the raw HttpServletRequest that FileUpload needs.
		if(context instanceof ServletServiceContext) {
			try {
		        HttpServletRequest request = ((ServletServiceContext)context).getHttpRequest();
		        if(isMultipartContent(request)) {
		        	// Use for upload the Commons Multipart service
		        	readMimeMultiPart(context, doc);
		        	return;
		        }
			} catch(Exception ex) {
				throw HttpServiceError.error500(ex, "Error while updating JSON, document {0}", doc);
			}
		}
		// Else, fallback on the default implementation
		super.readDocumentMultiPart(context, doc);
	}

	/**
	 * Read multi-part MIME
	 * @throws JsonException 
	 * @throws IOException 
	 */
	protected void readMimeMultiPart(HttpServiceContext context, Document doc) throws IOException, JsonException {
        // Parse the request to get file items.
        HttpServletRequest request = ((ServletServiceContext)context).getHttpRequest();
        DiskFileItemFactory factory = getDiskFileItemFactory((ServletServiceContext)context);
        ServletFileUpload upload = new ServletFileUpload(factory);

		// Parse the request
		try {
	        // parseRequest consumes the whole body, and the items are then applied in request
	        // order; a repeated field name is applied once per occurrence.
	        List<FileItem> items = upload.parseRequest(request);
			for(FileItem item : items) {
				String name = item.getFieldName();
				if(StringUtil.equals(name, "__doc__")) {
					// Read the JSON content
					InputStream is = item.getInputStream();
					try {
						JsonObject content = adaptContent( JsonJavaFactory.instance.fromJson(new InputStreamReader(is,StringUtil.UTF_8)) );
						if(getContentFilter()!=null) {
							// With a content filter, the "json" member is split off: the other
							// fields go through updateJson, then the detached value goes to the
							// filter. For {"title":"a","json":{...}}, title is updated first and
							// the filter then receives {...}.
							Object json = content.get("json");
							content.remove("json");
							updateJson(context,doc,content);
							getContentFilter().update(doc, json);
						} else {
							updateJson(context,doc,content);
						}
					} finally {
						// Closed in finally so the part stream is released even when JSON parsing
						// or the update throws.
						StreamUtil.close(is);
					}
				} else {
					Attachment att = doc.getAttachment(name);
					InputStream is = item.getInputStream();
					String mime = item.getContentType();
					if(StringUtil.isEmpty(mime)) {
						// With no declared content type, the type is derived from the field name,
						// for example a field named "photo.png", not from the uploaded file's own
						// name.
						mime = MIME.getMIMETypeFromFilePath(name);
					}
					Content content = new InputStreamContent(is,(int)item.getSize(),mime);
					att.update(content);
				}
			}
		} catch(FileUploadException ex) {
			throw HttpServiceError.error500(ex, "Error while parsing mime content, document {0}", doc);
		}
	}

    /**
     * FileUploadBase decides from the request's content type, which must start with "multipart/".
     */
    private static final boolean isMultipartContent(HttpServletRequest request) {
        return FileUploadBase.isMultipartContent(new ServletRequestContext(request));
    }
    
    
	private DiskFileItemFactory diskFileItemFactory;
    /**
     * Returns the field when it is set; otherwise builds a new factory whose repository is the
     * container's temp directory, where parts too large to keep in memory are written.
     */
    private synchronized DiskFileItemFactory getDiskFileItemFactory(ServletServiceContext context) {
    	if(diskFileItemFactory!=null) {
    		return diskFileItemFactory;
    	}
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        ServletContext servletContext = context.getServletContext();
        // TEMPDIR is the standard servlet context attribute holding a temporary directory for the
        // web application.
        File repository = (File) servletContext.getAttribute( ServletContext.TEMPDIR );
        diskFileItemFactory.setRepository( repository );
        return diskFileItemFactory;
    }

}
