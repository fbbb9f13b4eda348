package vellavex.mdf.checkout;

import vellavex.mdf.checkout.service.DefaultCheckoutService;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Creates executors; the one-argument form derives a default service from the elements.
 */
public class CheckoutExecutorFactory {

    /**
     * Builds a new executor with a default checkout service for the outermost package of the first element.
     *
     * @param toCheckout
     *            the elements to checkout.
     *
     * @return a new {@link CheckoutExecutor}
     */
    public static CheckoutExecutor build(Collection< ? extends MDFObject> toCheckout) {
        // With an empty collection the service gets a null outermost package; otherwise it comes
        // from the first element only.
        MDFOutermostPackage outermostPackage = null;
        if (toCheckout.size( ) > 0) {
            outermostPackage = toCheckout.iterator( ).next( ).mdfGetOutermostPackage( );
        }
        DefaultCheckoutService checkoutService = new DefaultCheckoutService(outermostPackage);
        return build(toCheckout, checkoutService);
    }

    /**
     * Builds a new executor with the specified checkout service.
     *
     * @param toCheckout
     *            the elements to checkout.
     * @param checkoutService
     *            the service instance
     * @return a new {@link CheckoutExecutor}
     */
    public static CheckoutExecutor build(Collection< ? extends MDFObject> toCheckout, ICheckoutService checkoutService) {
        return new CheckoutExecutor(toCheckout, checkoutService);
    }

}
