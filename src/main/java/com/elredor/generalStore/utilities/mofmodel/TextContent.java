/*
 * Holds one piece of text together with optional formatting: bold, italic, underline,
 * strike-through, font name, font size and color. isSimpleText reports whether any formatting is
 * set, and cloneFormat copies the formatting to a new instance without the text.
 */
package com.elredor.generalStore.utilities.mofmodel;

/**
 * Container class for keeping text and format (bold, italic, font, font size etc.) information.
 */
class TextContent {
    private String _text;
    private boolean _bold, _italic, _underlined, _strikedOut;
    private String _fontName, _color;
    /**
     * A size below 1 counts as unset in isSimpleText; the default of 0 therefore means no size is
     * set.
     */
    private int _fontSize;

    public TextContent() { }
    public TextContent(final String lineContent) {
        _text = lineContent;
    }

    public boolean isBold() { return _bold; }
    public boolean isItalic() { return _italic; }
    public boolean isUnderlined() { return _underlined; }
    public String getFontName() { return _fontName; }
    public int getFontSize() { return _fontSize; }
    public String getColor() { return _color; }
    public String getText() { return _text; }
    /**
     * True only when all four style flags are false, the font name and color are both null, and
     * the size is below 1. For example, size 0 with nothing else set gives true, while size 12
     * alone, or any non-null color, gives false.
     */
    public boolean isSimpleText() {
        if (!_bold && !_italic && !_underlined && !_strikedOut && (_fontName == null) && (_fontSize < 1) && (_color == null)) {
            return true;
        } else {
            return false;
        }
    }

    public void setText(String lineContent) { _text = lineContent; }
    public void setBold(boolean bold) { _bold = bold; }
    public void setItalic(boolean italic) { _italic = italic; }
    public void setUnderlined(boolean underlined) { _underlined = underlined; }
    public void setFontName(String fontName) { _fontName = fontName; }
    public void setFontSize(int fontSize) { _fontSize = fontSize; }
    public void setColor(String color) { _color = color; }

    public boolean isStrikedOut() {
        return _strikedOut;
    }

    public void setStrikedOut(boolean strikedOut) {
        _strikedOut = strikedOut;
    }

    /**
     * Copies every format field but not the text, so the copy's text stays null until setText is
     * called.
     */
    public TextContent cloneFormat() {
        final TextContent lineContent = new TextContent();
        lineContent.setBold(_bold);
        lineContent.setColor(_color);
        lineContent.setFontName(_fontName);
        lineContent.setFontSize(_fontSize);
        lineContent.setItalic(_italic);
        lineContent.setStrikedOut(_strikedOut);
        lineContent.setUnderlined(_underlined);
        return lineContent;
    }
}
