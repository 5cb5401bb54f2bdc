/*
 * Wraps an XML or XHTML answer as an Entity, so model classes read it with the same getters as
 * JSON. parse builds a DOM through parseDocument and keeps the raw text alongside it. The DOM
 * field is transient, so after serialization getDocument parses the kept text again. Lookups
 * search elements by tag name anywhere in the tree, while nested entities and arrays of entities
 * are not supported and report nothing.
 */
package com.miderex.emobility.ekwh.http;

import android.util.Log;

import ekwh.model.Entity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Entity of a page answer (XHTML/XML), e.g. PayOne's redirect page. Keys are element names.
 */
public class XmlEntity extends Entity {

	/**
	 * Not serialized; getDocument() rebuilds it from xml after deserialization.
	 */
	private transient Document document;

	/**
	 * The raw content: it is what serialization keeps, and what toEntityString and toString hand
	 * back unchanged.
	 */
	private final String xml;

	private XmlEntity(Document document, String xml) {
		this.document = document;
		this.xml = xml;
	}

	/**
	 * @return the entity, or null when the content is no well-formed document.
	 */
	static XmlEntity parse(String content) {
		XmlEntity entity = null;
		try {
			// Any parse failure is logged and yields null, which RestClient takes as the signal to
			// keep the raw text instead.
			entity = new XmlEntity(parseDocument(content), content);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			Log.e("ekwh", "", e);
		}
		return entity;
	}

	private static Document parseDocument(String content) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// A DOCTYPE's DTD is not fetched.
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every external entity or DTD resolves to an empty source, so parsing never needs
				// the network and declarations from the DTD are simply absent.
				return new InputSource(new StringReader(""));
			}
		});
		return builder.parse(new InputSource(new StringReader(content)));
	}

	public Document getDocument() {
		if (document == null) {
			try {
				document = parseDocument(xml);
			} catch (SAXException | IOException | ParserConfigurationException e) {
				// It parsed when it was built.
				throw new IllegalStateException(e);
			}
		}
		return document;
	}

	/**
	 * Text of the first element with this name, or null.
	 */
	@Override
	public String getString(String key) {
		// getElementsByTagName walks the whole tree in document order, so with two elements of the
		// same name the first one's text is returned.
		NodeList nodes = getDocument().getElementsByTagName(key);
		// getTextContent joins the text of all descendants, so an element with children yields
		// their texts run together.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
	}

	@Override
	public boolean has(String key) {
		return getDocument().getElementsByTagName(key).getLength() > 0;
	}

	/**
	 * Texts of all elements with this name, or null when there is none.
	 */
	@Override
	public List<String> getPrimitiveArray(String key) {
		NodeList nodes = getDocument().getElementsByTagName(key);
		List<String> result = null;
		if (nodes.getLength() > 0) {
			result = new ArrayList<String>();
			for (int i = 0; i < nodes.getLength(); i++) {
				result.add(nodes.item(i).getTextContent());
			}
		}
		return result;
	}

	/**
	 * A page is read through its element texts only; it has no nested entities.
	 */
	@Override
	public Entity getEntity(String key) {
		return null;
	}

	@Override
	public Iterable<Entity> getArray(String key) {
		return null;
	}

	@Override
	public boolean isArray(String key) {
		// Always false, so a caller such as Charger that tests isArray before getArray never
		// iterates the null from getArray.
		return false;
	}

	@Override
	public String toEntityString() {
		return xml;
	}

	/**
	 * The raw text, as the web view loads it.
	 */
	@Override
	public String toString() {
		return xml;
	}
}
