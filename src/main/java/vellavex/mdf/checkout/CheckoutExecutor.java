package vellavex.mdf.checkout;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.checkout.branchcalculation.ICheckoutKindCalculator;
import vellavex.mdf.checkout.data.ICheckoutInformation;
import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;
import vellavex.mdf.checkout.data.impl.CheckoutInformation;
import vellavex.mdf.checkout.service.BranchCache;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;

import vi.status.nodsl.base.IResultStatus;

/**
 * Holds the state of one checkout: the original selection, the expanded set to check out and the
 * branch and revision information computed for it. Each calculation replaces the earlier result
 * instead of adding to it.
 */
public class CheckoutExecutor {

    private ICheckoutService        _checkoutService;

    /**
     * Initial objects to checkout as select by the user (initial values of {@link #_toCheckout})
     */
    private Collection<MDFObject>   _originalToCheckout;

    /**
     * Objects to checkout. Once calculated, this also contains the objects needed for the checkout of the initial objects.
     */
    private Collection<MDFObject>   _toCheckout;

    /**
     * Contains for each element in {@link #_toCheckout} a wrapper object with information about the necessary branch and revisions.
     */
    private CheckoutInformation     _checkoutInformation = new CheckoutInformation( );

    /**
     * True, if auto checkout shall be done
     */
    private boolean                 _autoCheckout        = false;

    /**
     * Constructor
     *
     * @param toCheckout
     *            all objects to check out
     * @param checkoutService
     *            the service instance
     */
    public CheckoutExecutor(Collection< ? extends MDFObject> toCheckout, ICheckoutService checkoutService) {
        // Two separate copies: _toCheckout is replaced by the expanded set, while
        // _originalToCheckout keeps the selection as given.
        _originalToCheckout = new ArrayList< >(toCheckout);
        _toCheckout = new ArrayList< >(toCheckout);
        _checkoutService = checkoutService;
    }

    /**
     * Executes the entire checkout.
     *
     * @param monitor
     *            the current progress monitor
     */
    public void executeCheckout(IProgressMonitor monitor) {
        if (_toCheckout.size( ) == 0) {
            return;
        }
        // The expansion runs here and again inside process, the second time on the already
        // expanded set.
        calculateNeededObjectsToCheckout(false);
        process(monitor);
    }

    /**
     * Adds the selected and necessary objects to the list of objects to be checked out.
     *
     * @param isCheckoutWithChildren
     *            true, if it is a checkout with children, false otherwise
     */
    public void calculateNeededObjectsToCheckout(boolean isCheckoutWithChildren) {
        // Expands from the current _toCheckout, not from the original selection, so repeated calls
        // build on earlier results.
        Collection<MDFObject> neededObjectsForCheckout = CheckoutUtil.collectNeededObjectsForCheckout(_toCheckout, isCheckoutWithChildren);
        _toCheckout = neededObjectsForCheckout;
    }

    /**
     * Calculates the branch information and executes the checkout without progress reporting.
     */
    public void process( ) {
        IProgressMonitor monitor = new NullProgressMonitor( );
        process(monitor);
    }

    /**
     * Calculates the branch information and executes the checkout.
     *
     * @param monitor2
     *            the current progress monitor, may be {@code null}
     */
    public void process(IProgressMonitor monitor2) {
        IProgressMonitor monitor = monitor2;
        if (monitor == null) {
            monitor = new NullProgressMonitor( );
        }

        // Always recalculates without children, replacing information from an earlier call made
        // with children.
        calculateRevisionBranchInformation(false);
        executeCheckout(monitor, _checkoutInformation);
    }

    /**
     * Calculates the revision and branch information for all objects to be checked out.
     *
     * @param isCheckoutWithChildren
     *            true, if it is a checkout with children, false otherwise
     */
    public void calculateRevisionBranchInformation(boolean isCheckoutWithChildren) {
        // With nothing to check out the earlier information is kept.
        if (_toCheckout.size( ) == 0) {
            return;
        }

        calculateNeededObjectsToCheckout(isCheckoutWithChildren);

        // A fresh instance each run so entries of an earlier calculation never remain. It is
        // filled and sorted top-down before target branches and revisions are calculated on it.
        _checkoutInformation = new CheckoutInformation( );
        _checkoutInformation.fill(_toCheckout);
        _checkoutInformation.sortTopDown( );
        ICheckoutKindCalculator checkoutKindCalculator = CheckoutKindCalculatorBuilder.build( );
        _checkoutInformation.calculateTargetBranchName(checkoutKindCalculator);
        HandleCheckoutEnvironment checkoutEnvironment = new HandleCheckoutEnvironment(_checkoutService);
        _checkoutInformation.calculateBranchRevision(checkoutEnvironment);
    }

    /**
     * Executes the checkout of the initial arguments.
     *
     * @param monitor
     *            the current progress monitor
     * @param checkoutInformation
     *            information about the checkout
     */
    private void executeCheckout(IProgressMonitor monitor, CheckoutInformation checkoutInformation) {
        // Starts empty on each execution and is not read after the call.
        Map< String, String > versionIdToNewBranchId = new HashMap< >( );
        checkoutInformation.executeCheckout(monitor, versionIdToNewBranchId);
    }

    /**
     * @return ICheckoutInformation
     */
    public ICheckoutInformation getCheckoutInformation( ) {
        return _checkoutInformation;
    }

    /**
     * Returns the checkout informations object for the specified object in the source tree.
     *
     * @param refObject
     *            the requested object
     *
     * @return the checkout information object, {@code null} if nothing found
     */
    public ICheckoutInformationMdfObject getCheckoutInformationObject(RefObject refObject) {
        ICheckoutInformation checkoutInformation = getCheckoutInformation( );
        // refObject must be an MDFObject; any other type fails the cast.
        return checkoutInformation.getInformationObjectFor((MDFObject) refObject);
    }

    /**
     * Returns the objects to create the checkout for.
     *
     * @return a collection of all objects, never {@code null}
     */
    public Collection< MDFObject > getToCheckout( ) {
        return _toCheckout;
    }

    /**
     * Returns the common branch to checkout. Returns {@code null}, if nothing is to check out or the objects have different target-branches.
     *
     * @return a branch display name, if a common branch can be used, {@code null} if nothing is to check out
     */
    public String getCommonTargetBranchDisplayName( ) {
        // Objects needing a new branch must agree on their target name, null names being ignored;
        // objects needing none must have a target equal to the name found so far. E.g. in the
        // order A, B, C, with A and B needing branch x and C already on x, the result is x; a B
        // needing y gives null. An empty set gives null.
        Collection< MDFObject > toCheckout = getToCheckout( );
        String commonTargetBranchDisplayName = null;
        for (MDFObject mdfObject : toCheckout) {
            ICheckoutInformationMdfObject checkoutInformationObject = getCheckoutInformationObject(mdfObject);
            if (checkoutInformationObject.isCreateBranchNecessary( )) {
                if (commonTargetBranchDisplayName == null) {
                    commonTargetBranchDisplayName = checkoutInformationObject.getTargetBranchDisplayName( );
                } else {
                    if (checkoutInformationObject.getTargetBranchDisplayName( ) != null
                            && !checkoutInformationObject.getTargetBranchDisplayName( ).equals(commonTargetBranchDisplayName)) {
                        return null;
                    }
                }
            } else {
                String parentBranchDisplayName = checkoutInformationObject.getTargetBranchDisplayName( );
                if (!parentBranchDisplayName.equals(commonTargetBranchDisplayName)) {
                    return null;
                }
            }
        }
        return commonTargetBranchDisplayName;
    }

    /**
     * Returns all objects to checkout as initial created.
     *
     * @return a collection of all objects to checkout, never {@code null}
     */
    public Collection< ? extends MDFObject > getOriginalObjectsToCheckout( ) {
        return _originalToCheckout;
    }

    /**
     * Returns the status of the current checkout information.
     *
     * @return a {@link IStatus}
     */
    public IStatus getCheckoutStatus( ) {
        // Reflects the last calculation; before any, the status of an empty information object.
        return _checkoutInformation.getCheckoutStatus( );
    }

    /**
     * Returns the complete checkout status, e.g. reuses or parent are not valid.
     *
     * @return the status, never {@code null}
     */
    public IStatus getCompleteCheckoutStatus( ) {
        IStatus checkoutStatus = getCheckoutStatus( );
        // The reuse check runs only when the checkout status is OK.
        if (!checkoutStatus.isOK( )) {
            return checkoutStatus;
        }
        return getReusesValidStatus( );
    }

    /**
     * Returns the reuses valid status for all objects to be checked out.
     *
     * @return an OK status if no reuses issues, an error status otherwise
     */
    private IStatus getReusesValidStatus( ) {
        // Checks the expanded set, not the original selection.
        return getReusesValidStatus(getToCheckout( ));
    }

    /**
     * Calculates the status for reuses and returns a resultStatus with a collection of object in error.
     *
     * @param selectedObjectsToCheckout
     *            selected objects of the user
     *
     * @return a {@link IResultStatus}, never {@code null}
     */
    public IResultStatus< Collection< MDFObject >> getReusesValidStatus(Collection< ? extends MDFObject> selectedObjectsToCheckout) {
        Collection< MDFObject > errorArtifacts = new HashSet< >( );

        // In auto mode the argument is ignored and the expanded set is checked.
        if (isAutoCheckout( )) {
            Collection< MDFObject > toCheckout = getToCheckout( );
            errorArtifacts.addAll(getReusesValidStatusForAutoCheckout(toCheckout));
        } else {
            List< MDFObject > noReused = new ArrayList< >( );
            List< MDFObject > allReuses = new ArrayList< >( );
            List< MDFObject > sameReuses = new ArrayList< >( );
            // Each reused object is compared with every earlier reused one, so each pair is
            // checked once. E.g. R1 and R2 reusing each other plus a non-reused N give no pair
            // error, but the mixed case below marks all three; R1 and R2 alone give OK.
            for (MDFObject selected : selectedObjectsToCheckout) {
                if (MDFObjectUtil.isReUsed(selected)) {
                    for (MDFObject reuse : allReuses) {
                        if (!MDFObjectUtil.isReuse(selected, reuse)) {
                            addReuseErrorArtifacts(selected, reuse, errorArtifacts);
                        } else {
                            sameReuses.add(selected);
                            sameReuses.add(reuse);
                        }
                    }
                    allReuses.add(selected);
                } else {
                    noReused.add(selected);
                }
            }
            // Non-reused objects are added directly here, without looking up their information
            // object.
            if (!errorArtifacts.isEmpty( )) {
                //we have to add the none reused objects
                errorArtifacts.addAll(noReused);
            } else if (!sameReuses.isEmpty( ) && !noReused.isEmpty( )) {
                //we add mixed check in and check out reuses
                for (MDFObject obj : noReused) {
                    addErrorArtifact(obj, errorArtifacts);
                }
                for (MDFObject obj : sameReuses) {
                    addErrorArtifact(obj, errorArtifacts);
                }
            }
        }
        // The error status carries the error objects; the OK status carries the empty set.
        if (errorArtifacts.size( ) > 0) {
            String errorMessage = Messages.getString("CheckoutExecutor.error.message.conflictReuses"); //$NON-NLS-1$
            return ResultStatus.createError(errorArtifacts, errorMessage);
        }
        return ResultStatus.createOK(errorArtifacts);
    }

    /**
     * Calculates the status for reuses during auto-checkout and returns a collection of object in error.
     *
     * @param calculatedObjectsToCheckout
     *            all objects that will be checked out
     *
     * @return the objects in error, never {@code null}
     */
    public Collection< MDFObject > getReusesValidStatusForAutoCheckout(Collection< ? extends MDFObject> calculatedObjectsToCheckout) {
        Collection< MDFObject > errorArtifacts = new HashSet< >( );
        for (MDFObject calculatedObjectToCheckout : calculatedObjectsToCheckout) {
            Set< MDFObject > reUsesOfObject = MDFObjectUtil.getReUsesOfObject(calculatedObjectToCheckout, false);
            // Computed lazily, at most once per object, and only when one of its reuses is also
            // being checked out.
            Set< MDFObject > noSyncObjects = null;
            if (reUsesOfObject.size( ) > 0) {
                for (MDFObject reuseOfObject : reUsesOfObject) {
                    if (calculatedObjectsToCheckout.contains(reuseOfObject)) {
                        if (noSyncObjects == null) {
                            noSyncObjects = collectReusesNoSync(calculatedObjectToCheckout);
                            if (noSyncObjects.size( ) == 0) {
                                break;
                            }
                        }
                        // A pair is in error when the reuse is both checked out and among the
                        // objects not kept in sync with this one. Both are added via their
                        // information objects.
                        if (noSyncObjects.contains(reuseOfObject)) {
                            ICheckoutInformationMdfObject checkoutInformationObject = getCheckoutInformationObject(calculatedObjectToCheckout);
                            ICheckoutInformationMdfObject checkoutInformationReusedObject = getCheckoutInformationObject(reuseOfObject);
                            errorArtifacts.add(checkoutInformationObject.getMdfObject( ));
                            errorArtifacts.add(checkoutInformationReusedObject.getMdfObject( ));
                        }
                    }
                }
            }
        }
        return errorArtifacts;
    }

    /**
     * Adds the specified object to the list of error objects.
     *
     * @param obj
     *            the object to add, not {@code null}
     * @param errorArtifacts
     *            the list to add the object, not {@code null}
     */
    private void addErrorArtifact(MDFObject obj, Collection< MDFObject > errorArtifacts) {
        // Fails fast with NullPointerException on null arguments.
        Objects.requireNonNull(obj);
        Objects.requireNonNull(errorArtifacts);

        // Membership is tested with obj, but the object added is the one held by its information
        // object when one exists; without one, obj itself is added.
        if (!errorArtifacts.contains(obj)) {
            ICheckoutInformationMdfObject checkoutInformationObject = getCheckoutInformationObject(obj);
            if (checkoutInformationObject != null) {
                errorArtifacts.add(checkoutInformationObject.getMdfObject( ));
            } else {
                errorArtifacts.add(obj);
            }
        }
    }

    /**
     * Add the firstObj and reusedObj if the checkout fails.
     *
     * @param firstObj
     *            first reused object
     * @param reusedObj
     *            second reused object
     * @param errorArtifacts
     *            the list to add the artifacts
     */
    public void addReuseErrorArtifacts(MDFObject firstObj, MDFObject reusedObj, Collection< MDFObject > errorArtifacts) {
        addErrorArtifact(firstObj, errorArtifacts);
        addErrorArtifact(reusedObj, errorArtifacts);
    }

    /**
     * Collects the specified object and the roots of all instances of its container type for which neither the instance is checked out nor the same
     * reused parent is checked out.
     *
     * @param versionObject
     *            versionable object for which the collections has to be done.
     *
     * @return all not excluded objects.
     */
    private Set< MDFObject > collectReusesNoSync(MDFObject versionObject) {
        Set< MDFObject > result = new HashSet< MDFObject >( );
        // The object itself is always included, so the result is never empty.
        result.add(versionObject);
        // The object's container must be an MContainerInstance, otherwise the cast fails.
        MContainerInstance< ? > containerInstance = (MContainerInstance< ? >) versionObject.mdfGetMDFContainer( );
        // Every instance of the same container type is checked; instances that are checked out, or
        // whose same reused parent is, are left out, the rest add their root.
        for (MContainerInstance< ? > reusedContainer : containerInstance.mdfGetContainerType( ).mdfGetInstances( )) {
            if (!MContainerTypeImpl.isCheckOutOrSameReusedParentIsCheckedOut(containerInstance, reusedContainer)) {
                result.add(reusedContainer.mdfGetRoot( ));
            }
        }
        return result;

    }

    /**
     * Returns the branch cache of the checkout service.
     *
     * @return BranchCache
     */
    public BranchCache getBranchCache( ) {
        return _checkoutService.getBranchCache( );
    }

    /**
     * Sets if the checkout will be done as auto-checkout
     *
     * @param isAutoCheckout
     *            true for auto checkout, false for the default behavior
     */
    public void setAutoCheckout(boolean isAutoCheckout) {
        _autoCheckout = isAutoCheckout;
    }

    /**
     * Returns if this is an auto checkout or not
     */
    public boolean isAutoCheckout( ) {
        return _autoCheckout;
    }

}
