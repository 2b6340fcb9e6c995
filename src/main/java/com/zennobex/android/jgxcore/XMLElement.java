package com.zennobex.android.jgxcore;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A NanoXML Lite element that keeps attribute names as written and finds nodes by name.
 */
public class XMLElement extends nanoxml.XMLElement {

	public XMLElement() {
		super(new Hashtable<Object, Object>(), true, false);
	}

	/**
	 * Parse a whole document from a stream.
	 * @param stream
	 * @param encoding, charset of the stream.
	 * @return the root element.
	 */
	public static XMLElement parseStream( InputStream stream, String encoding ) throws Exception {
		XMLElement root = new XMLElement();
		InputStreamReader reader = new InputStreamReader(stream, encoding);
		try {
			root.parseFromReader(reader);
		} finally {
			reader.close();
		}
		return root;
	}

	/**
	 * Find the first descendant element with the given name.
	 * @param name
	 * @return the element, or null.
	 */
	public XMLElement findNode( String name ) {
		Enumeration<?> em = enumerateChildren();
		while( em.hasMoreElements() ) {
			XMLElement child = (XMLElement)em.nextElement();
			if( name.equals(child.getName()) )
				return child;
			XMLElement node = child.findNode(name);
			if( node != null )
				return node;
		}
		return null;
	}

	@Override
	protected nanoxml.XMLElement createAnotherElement() {
		return new XMLElement();
	}
}
