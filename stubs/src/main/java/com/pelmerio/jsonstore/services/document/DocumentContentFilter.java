// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.services.document;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Document;

/**
 * Applies the "json" member of an update to a document, in place of the default copy.
 */
public interface DocumentContentFilter {

	public void update(Document doc, Object json) throws JsonException;
}
