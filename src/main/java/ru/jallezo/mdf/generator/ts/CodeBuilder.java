package ru.jallezo.mdf.generator.ts;

import java.text.MessageFormat;

/**
 * Line-oriented text builder with tab indentation. Tabs are written when the first text after a
 * line break arrives, not at the break itself.
 */
public class CodeBuilder {

    private static final String CR = System.getProperty("line.separator");

    private static final String TAB = "\t";

    private int _indent;

    private StringBuilder _builder = new StringBuilder();

    /** Indicates whether we are currently on a new line */
    private boolean _newLine;

    public CodeBuilder append(String string) {
        // Because indentation is added here, changes to the indent level between cr() and the next
        // append still apply to that line.
        if (_newLine) {
            _newLine = false;
            indent();
        }
        _builder.append(string);
        return this;
    }
    
    /**
     * MessageFormat treats braces as placeholders and single quotes as quoting. A literal quote
     * needs '' and numbers get locale grouping, e.g. 1234 becomes "1,234".
     */
    public CodeBuilder append(String string, Object... arguments) {
        append(MessageFormat.format(string, arguments));
        return this;
    }

    private void indent() {
        for (int i = 0; i < _indent; i++) {
            _builder.append(TAB);
        }
    }
    
    /**
	 * Append a carriage return to the content of the wrapped {@link StringBuilder}
	 * 
	 * @return this {@link CodeBuilder}
	 */
	public CodeBuilder cr() {
		_builder.append(CR);
		_newLine = true;
		return this;
	}
	
	/**
	 * Increase the indentation, append a blank and a left accolade and a
	 * carriage return to the content of the wrapped {@link StringBuilder}.
	 * 
	 * @return this {@link CodeBuilder}
	 */
	public CodeBuilder bl() {
		// The brace goes on the current line with no indentation of its own.
		_builder.append(" {");
		cr();
		_indent++;
		return this;
	}
	
	/**
	 * @see #br(boolean)
	 * 
	 * @return this {@link CodeBuilder}
	 */
	public CodeBuilder br() {
		return br(true);
	}
	
	/**
	 * Decrease the indentation, append a right accolade and a carriage 
	 * return to the content of the wrapped {@link StringBuilder}. If the parameter
	 * is set to <code>false</code> then no carriage return is appended. 
	 * 
	 * @param hasNewLine a value indicating whether the right accolade should
	 *                   be followed by a carriage return  
	 * @return this {@link CodeBuilder}
	 */
	public CodeBuilder br(boolean hasNewLine) {
		// The level never goes below zero. br writes its own indentation, so it is meant to start
		// a fresh line.
		_indent = Math.max(0, _indent - 1);
		indent();
		_builder.append("}");
		if (hasNewLine) {
			cr();
		} else {
			// The line now has content, so the next append must not indent again.
			_newLine = false;
		}
		return this;
	}

	/** This just increments the indentation */
	public CodeBuilder body() {
		// Changes only the level. No brace is written.
		_indent++;
		return this;
	}
	
	/** This just decrements the indentation */
	public CodeBuilder endBody() {
		_indent = Math.max(0, _indent - 1);
		return this;
	}
	
	@Override
	public String toString() {
		return _builder.toString();
	}

}
