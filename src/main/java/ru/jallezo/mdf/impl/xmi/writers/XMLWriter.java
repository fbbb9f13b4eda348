package ru.jallezo.mdf.impl.xmi.writers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes an XML document in UTF-8, one element per line, indented by depth. An element without
 * content is closed as an empty element; text content stays on the line of its element.
 */
public class XMLWriter {

	private final Writer _out;

	private int _depth;

	/** A start tag is open (not yet ended by '&gt;'). */
	private boolean _startTagOpen;

	/** The open element has text content. */
	private boolean _hasText;

	public XMLWriter(OutputStream os) {
		_out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
	}

	public void startDocument() throws SAXException {
		write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	}

	public void startElement(String qName, Attributes attributes) throws SAXException {
		closeStartTag();
		write(System.lineSeparator());
		indent();
		write("<" + qName);
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				write(" " + attributes.getQName(i) + "=\"" + escape(attributes.getValue(i)) + "\"");
			}
		}
		_startTagOpen = true;
		_hasText = false;
		_depth++;
	}

	public void characters(String text) throws SAXException {
		closeStartTag();
		write(escape(text));
		_hasText = true;
	}

	public void endElement(String qName) throws SAXException {
		_depth--;
		if (_startTagOpen) {
			write("/>");
			_startTagOpen = false;
		} else {
			if (!_hasText) {
				write(System.lineSeparator());
				indent();
			}
			write("</" + qName + ">");
		}
		_hasText = false;
	}

	/**
	 * Ends the document and flushes the output; the stream stays open.
	 */
	public void endDocument() throws SAXException {
		write(System.lineSeparator());
		try {
			_out.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	private void closeStartTag() throws SAXException {
		if (_startTagOpen) {
			write(">");
			_startTagOpen = false;
		}
	}

	private void indent() throws SAXException {
		for (int i = 0; i < _depth; i++) {
			write("  ");
		}
	}

	private void write(String s) throws SAXException {
		try {
			_out.write(s);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Escapes the characters XML reserves, and line breaks and tabs so that attribute values keep
	 * them.
	 */
	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append("&#9;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
