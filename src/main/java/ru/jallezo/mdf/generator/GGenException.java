/*
 * Exception type for the generator that passes each constructor's pattern, parameters and cause
 * straight on to GException, except one constructor that first joins a list of pattern/parameter
 * pairs into a single multi-line message. Callers pick the overload by the number of parameters,
 * and the cause always comes last.
 */
package ru.jallezo.mdf.generator;

import vellavex.log.Log;
import vellavex.log.exception.GException;
import vellavex.utilities.Pair;

import java.util.List;

/**
 * Исключение, используемое генератором.
 *
 */
public class GGenException extends GException {
	/**
	 * Fixed serialization id; changing it makes instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = -8362950458959494406L;
    private List<Pair<String,Object[]>> _errors;

    //----------------------------------------------------------------------------
	public GGenException() {
    }

    //----------------------------------------------------------------------------
    public GGenException(String s) {
        super(s);
    }

    //----------------------------------------------------------------------------
    public GGenException(String thePattern, Object[] theParameters) {
        super(thePattern, theParameters);
    }

    //----------------------------------------------------------------------------
    public GGenException(String s, Exception theException) {
        super(s, theException);
    }

    //----------------------------------------------------------------------------
    public GGenException(String message, List<Pair<String,Object[]>> errors) {
        // formatErrors is static because no instance method may run before super(); the joined
        // text becomes the exception's message.
        super(formatErrors(message, errors));
    }

    /**
     * Starts from message and appends each error on its own line, in list order; an empty list
     * yields message unchanged, and a null list throws NullPointerException at the loop.
     */
    private static String formatErrors(String message, List<Pair<String,Object[]>> errors) {
        StringBuilder text = new StringBuilder(message);
        for (Pair<String,Object[]>error : errors) {
            // A pair with null or zero-length parameters is appended as raw text, so its pattern
            // never goes through Log.formatString; e.g. ("Done", null) adds "\nDone".
            if (error.getValue2()==null || error.getValue2().length==0) {
                text.append('\n').append(error.getValue1());
            } else {
                // Otherwise value1 is the pattern and value2 holds its arguments, formatted by
                // Log.formatString.
                text.append('\n').append(Log.formatString(error.getValue1(), error.getValue2()));
            }
        }
        return text.toString();
    }

	//----------------------------------------------------------------------------
	public GGenException(String thePattern, Object theParameter1) {
        super(thePattern, theParameter1);
    }

    //----------------------------------------------------------------------------
    public GGenException(String thePattern, Object theParameter1, Object theParameter2) {
        super(thePattern, theParameter1, theParameter2);
    }

    //----------------------------------------------------------------------------
    public GGenException(String thePattern, Object theParameter1, Object theParameter2, Object theParameter3) {
        super(thePattern, theParameter1, theParameter2, theParameter3);
    }

    //----------------------------------------------------------------------------
    public GGenException(String thePattern, Object theParameter1, Object theParameter2, Object theParameter3, Object theParameter4) {
        super(thePattern, theParameter1, theParameter2, theParameter3, theParameter4);
    }

    //----------------------------------------------------------------------------
    public GGenException(String thePattern, Object[] theParameters, Exception theException) {
        // The array form takes any number of parameters; the fixed-arity overloads around it take
        // one to four.
        super(thePattern, theParameters, theException);
    }

    //----------------------------------------------------------------------------
    public GGenException(String thePattern, Object theParameter1, Exception theException) {
        super(thePattern, theParameter1, theException);
    }

    //----------------------------------------------------------------------------
    public GGenException(String thePattern, Object theParameter1, Object theParameter2, Exception theException) {
        super(thePattern, theParameter1, theParameter2, theException);
    }

    //----------------------------------------------------------------------------
    public GGenException(String thePattern, Object theParameter1, Object theParameter2, Object theParameter3, Exception theException) {
        super(thePattern, theParameter1, theParameter2, theParameter3, theException);
    }

    //----------------------------------------------------------------------------
    public GGenException(String thePattern, Object theParameter1, Object theParameter2, Object theParameter3, Object theParameter4, Exception theException)
    {
        super(thePattern, theParameter1, theParameter2, theParameter3, theParameter4, theException);
    }

}
