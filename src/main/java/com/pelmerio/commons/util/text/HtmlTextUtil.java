package com.pelmerio.commons.util.text;

/**
 * HTML text helpers.
 */
public class HtmlTextUtil {

	/**
	 * Escapes text for HTML content and attribute values; null gives "".
	 * When lineBreaks is true, new lines become &lt;br&gt;.
	 */
	public static String toHTMLContentString(String s, boolean lineBreaks) {
		if(s==null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&':	b.append("&amp;"); break;
				case '<':	b.append("&lt;"); break;
				case '>':	b.append("&gt;"); break;
				case '"':	b.append("&quot;"); break;
				case '\'':	b.append("&#39;"); break;
				case '\n':	b.append(lineBreaks ? "<br>" : "\n"); break;
				default:	b.append(c);
			}
		}
		return b.toString();
	}
}
