package vellavex.mdf.xmisynchronize;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes XML elements with indentation. Attribute values are written as given (the caller escapes
 * them, see {@link #xmlEscape(String)}); the text of value elements is escaped here.
 */
public class XMLSupport {

    private final boolean _indentWithTabs;

    private int _indent;

    /**
     * @param indentWithTabs
     *            true to indent with tabs, false with two blanks per level
     */
    public XMLSupport(boolean indentWithTabs) {
        _indentWithTabs = indentWithTabs;
    }

    public void resetIndent() {
        _indent = 0;
    }

    public void increaseIndent() {
        _indent++;
    }

    public void decreaseIndent() {
        if (_indent > 0) {
            _indent--;
        }
    }

    /**
     * Writes the start tag; the following elements are indented one more level.
     */
    public void appendOpenElement(Writer writer, String name, Map<String, ? extends CharSequence> attributes, boolean indent) throws IOException {
        writeIndent(writer, indent);
        writer.write('<');
        writer.write(name);
        writeAttributes(writer, attributes);
        writer.write('>');
        increaseIndent();
    }

    /**
     * Writes the end tag of the element opened last.
     */
    public void appendCloseElement(Writer writer, String name, boolean indent) throws IOException {
        decreaseIndent();
        writeIndent(writer, indent);
        writer.write("</"); //$NON-NLS-1$
        writer.write(name);
        writer.write('>');
    }

    public void appendEmptyElement(Writer writer, String name, Map<String, ? extends CharSequence> attributes, boolean indent) throws IOException {
        appendEmptyElement(writer, name, false, attributes, indent);
    }

    /**
     * @param sortAttributes
     *            true to write the attributes sorted by name
     */
    public void appendEmptyElement(Writer writer, String name, boolean sortAttributes, Map<String, ? extends CharSequence> attributes, boolean indent)
            throws IOException {
        writeIndent(writer, indent);
        writer.write('<');
        writer.write(name);
        writeAttributes(writer, sortAttributes && attributes != null ? new TreeMap<String, CharSequence>(attributes) : attributes);
        writer.write("/>"); //$NON-NLS-1$
    }

    /**
     * Writes an element with the (escaped) text as content.
     */
    public void appendValueElement(Writer writer, String name, Map<String, ? extends CharSequence> attributes, String value, boolean indent)
            throws IOException {
        writeIndent(writer, indent);
        writer.write('<');
        writer.write(name);
        writeAttributes(writer, attributes);
        writer.write('>');
        if (value != null) {
            writer.write(xmlEscape(value));
        }
        writer.write("</"); //$NON-NLS-1$
        writer.write(name);
        writer.write('>');
    }

    /**
     * @return the text with the XML special characters replaced by entities
     */
    public static String xmlEscape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String replacement;
            switch (c) {
            case '&':
                replacement = "&amp;"; //$NON-NLS-1$
                break;
            case '<':
                replacement = "&lt;"; //$NON-NLS-1$
                break;
            case '>':
                replacement = "&gt;"; //$NON-NLS-1$
                break;
            case '"':
                replacement = "&quot;"; //$NON-NLS-1$
                break;
            case '\'':
                replacement = "&apos;"; //$NON-NLS-1$
                break;
            default:
                // also tabs and line breaks, which a reader turns into blanks in an attribute value
                replacement = c < 0x20 ? "&#" + (int) c + ";" : null; //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (replacement != null) {
                if (result == null) {
                    result = new StringBuilder(text.length() + 16).append(text, 0, i);
                }
                result.append(replacement);
            } else if (result != null) {
                result.append(c);
            }
        }
        return result == null ? text : result.toString();
    }

    private void writeIndent(Writer writer, boolean indent) throws IOException {
        if (!indent) {
            return;
        }
        for (int i = 0; i < _indent; i++) {
            writer.write(_indentWithTabs ? "\t" : "  "); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static void writeAttributes(Writer writer, Map<String, ? extends CharSequence> attributes) throws IOException {
        if (attributes == null) {
            return;
        }
        for (Map.Entry<String, ? extends CharSequence> attribute : attributes.entrySet()) {
            if (attribute.getValue() == null) {
                continue;
            }
            writer.write(' ');
            writer.write(attribute.getKey());
            writer.write("=\""); //$NON-NLS-1$
            writer.write(attribute.getValue().toString());
            writer.write('"');
        }
    }
}
