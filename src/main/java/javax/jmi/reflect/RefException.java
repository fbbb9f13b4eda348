package javax.jmi.reflect;

/**
 * A RefException is the base class of the exceptions that MOF operations
 * declare (the generated exception classes of a metamodel extend it). It is
 * thrown by {@code refInvokeOperation} when the invoked operation raises one of
 * its declared exceptions.
 */
public class RefException extends Exception {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 3466356117618406412L;
}
