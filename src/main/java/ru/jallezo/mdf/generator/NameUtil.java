package ru.jallezo.mdf.generator;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс, содержащий методы по преобразованию
 * сложносоставных имен элементов модели.
 *
 *
 *
 */
public class NameUtil {
	/**
	 * Преобразовать в CamelNotation.
	 *
	 * @param s - исходная строка.
	 * @return - строка в формате Идентификатора.
	 */
	public static String getId1(String s) {
		// Example: "contextModel" and "context_model" both give "ContextModel". Words from parseId
		// are never empty, so charAt(0) cannot fail.
		List<String> ws = parseId(s);
		StringBuffer rc = new StringBuffer();
		for (String w : ws) {
			rc.append(Character.toUpperCase(w.charAt(0)));
			rc.append(w.substring(1));
		}
		return rc.toString();
	}//getId1

	/**
	 * Преобразовать в переменную с разделителями в виде context_model
	 *
	 * @param s
	 * @return
	 */
	public static String getId2(String s) {
		// Example: "contextModel" gives "context_model". An upper-case run stays one word, so
		// "XMLReader" gives "xmlreader".
		List<String> ws = parseId(s);
		StringBuffer rc = new StringBuffer();
		boolean f = true;
		for (String w : ws) {
			if (!f) {
				rc.append('_');
			} else {
				f = false;
			}
			rc.append(w.toLowerCase());
		}
		return rc.toString();
	}//getId2

	/**
	 * Преобразовать в константу в виде CONTEXT_MODEL
	 *
	 * @param s
	 * @return
	 */
	public static String getId3(String s) {
		// Unlike getId2, this splits only at characters that are not ASCII letters or digits, so
		// case changes do not split words. For example, "contextModel" gives "CONTEXTMODEL" and
		// "a.b" gives "A_B".
		List<String> ws = parseIdForEnum(s);
		StringBuffer rc = new StringBuffer();
		boolean f = true;
		for (String w : ws) {
			if (!f) {
				rc.append('_');
			} else {
				f = false;
				// An empty s throws StringIndexOutOfBoundsException here. If s starts with a
				// non-letter, the result gets a leading underscore, so "1st-value" gives
				// "_1ST_VALUE".
				char c = s.charAt(0);
		    	if (!isLetter(c)) {
		    		w = "_" + w;
		    	}
			}
			rc.append(w);
		}
		return rc.toString().toUpperCase();
	}//getId3

	/**
	 * Получить имя константы из идентификатора
	 *
	 * @param originalName
	 * @return
	 */
	public static String getConstantName(String originalName) {
		// Example: "contextModel" gives "CONTEXT_MODEL".
		return getId2(originalName).toUpperCase();
	}//getConstantName

	/**
	 * Метод, логика которого используется при преобразовании строки в перечисление {@link List}
	 *
	 * @param s - исходная строка.
	 * @return - перечисление слов, составляющих исходную строку.
	 */
	private static List<String> parseIdForEnum(String s) {
		int n = s.length();
		List<String> words = new ArrayList<String>();
		int start = 0;
    	for (int i=0; i<n; i++) {
    		char c = s.charAt(i);
    		// Every separator ends a word, so adjacent separators yield empty words. For example,
    		// "a__b" gives [a, "", b], which getId3 joins back as "A__B".
    		if (!(isLetter(c) || isDigit(c))) {
    			words.add(s.substring(start, i));
    			start = i+1;
    		}
    	}
    	// The tail is always added, so the list is never empty, and "" gives one empty word.
    	words.add(s.substring(start, n));
    	return words;
    }

    /**
     * Перевести первый символ строки в upper case
     *
     * @param name
     * @return
     */
    public static String uname(String name) {
    	if (name.length()>0) {
    		return name.substring(0,1).toUpperCase() + name.substring(1);
    	} else {
    		return name;
    	}
    }

	/**
	 * Проверить, указывает ли код на букву.
	 *
	 * @param c - код искомого символа.
	 * @return true - если символ является буквой, в ином случае false.
	 */
	private static boolean isLetter(char c) {
		// Only ASCII letters count; any other letter is treated as a separator.
		return isULetter(c) || isLLetter(c);
	}//isLetter

	/**
	 * Проверить, указывает ли код на букву нижнего регистра.
	 *
	 * @param c - код искомого символа.
	 * @return true - если символ является нижним регистром, в ином случае false.
	 */
	private static boolean isLLetter(char c) {
		return (c>='a' && c<='z');
	}//isLLetter

	/**
	 * Проверить, указывает ли код на букву верхнего регистра.
	 *
	 * @param c - код искомого символа.
	 * @return true - если символ является верхним регистром, в ином случае false.
	 */
	private static boolean isULetter(char c) {
		return (c>='A' && c<='Z');
	}//isULetter

	/**
	 * Проверить, указывает ли код на цифру.
	 *
	 * @param c - код искомого символа.
	 * @return true - если символ является цифрой, в ином случае false.
	 */
	public static boolean isDigit(char c) {
		return (c>='0' && c<='9');
	}//isDigit

	/**
	 * Метод, логика которого используется при преобразовании строки в идентификатор.
	 *
	 * @param s - исходная строка.
	 * @return - перечисление слов, составляющих исходную строку.
	 */
	private static List<String> parseId(String s) {
    	List<String> rc = new ArrayList<String>();
    	final int START = 0;
    	final int END = 1;
    	final int INLLETTERS = 2;
    	// START is inside a word after its first lower-case letter, END is inside a run of
    	// upper-case letters or digits, and INLLETTERS is between words with start at -1.
    	int state = INLLETTERS;
    	int n = s.length();
    	int start = -1;
    	for (int i=0; i<n; i++) {
    		char c = s.charAt(i);
    		// Only a single leading underscore is dropped; any later underscores act as
    		// separators.
    		if (i==0 && c=='_') {
    			continue;
    		}
    		switch (state) {
    		case START :
    			if (!(isDigit(c) || isLLetter(c))) {
    				rc.add(s.substring(start, i));
    				if (isULetter(c)) {
    					start = i;
    					state = END;
    				} else {
    					state = INLLETTERS;
    					start = -1;
    				}
    			}
    			break;
    		case END :
    			if (!(isDigit(c) || isULetter(c))) {
        			// An upper-case run followed by a lower-case letter stays one word, so
        			// "XMLReader" parses to [XMLReader], not [XML, Reader].
        			if (isLLetter(c)) {
        				state = START;
        			} else {
            			rc.add(s.substring(start, i));
        				state = INLLETTERS;
        				start = -1;
        			}
    			}
    			break;
    		case INLLETTERS :
    			if (isULetter(c) || isDigit(c)) {
    				start = i;
    				state = END;
    			} else {
    				if (isLLetter(c)) {
    					start = i;
        				state = START;
    				}
    			}
    			break;
    		}
    	}
    	if (start != -1) {
    		rc.add(s.substring(start));
    	}
    	return rc;
    }//parseId
}//NameUtil
