package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.reuseunit.IReuseUnitService;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.CompositionCycleException;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFCleanConfiguration;
import ru.jallezo.mdf.ext.MDFCleanFailures;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;

/**
 * Shared object behaviour: context clean-up, reuse and revision checks, rights checks, tagged
 * relation names, rich-text import and context UUID changes.
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject, Cloneable {

	protected MContainer<?> _mdfContainer;

	/**
	 * Only configuration attributes are reset. A write that fails is logged and the loop goes on.
	 * A missing write right is reported through statusList instead of being thrown.
	 */
	private void mdfCleanContextAttributes(final MofClass metaClass, final List<IStatus> statusList, final MDFCleanConfiguration configuration) {
		// reset all context attributes to their initial values
		final Set<Attribute> attributes = MDFObjectUtil.getAllAttributes(metaClass);
		for (final Attribute attribute : attributes) {
			if (attribute.getAttributeKind() != AttributeKindEnum.CONFIGURATION_ATTRIBUTE
					&& attribute.getAttributeKind() != AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE) {
				continue;
			}

			if (hasWriteAccess(attribute.getName())) {
				try {
					repository.getModelBridge().writeAttributeOnObject(attribute.getName(), attribute.getInitialValue(), this);
				} catch (final GModelBridgeException e) {
					// just log the exception, but don't stop cleaning up because of this wrong state
					Log.logException("Could not clean context information on object {0} for attribute {1}", e, getUUID(), attribute.getName());
				}
			} else {
				statusList.add(new Status(//
						getSeverity(configuration, MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ATTRIBUTE), //
						"vellavex.mdf", //
						MessageFormat.format(Messages.getString("MDFObjectImpl.CleanContextInformation.MissingWriteAccessToAttribute"), //$NON-NLS-1$
								attribute.getName(), this)//
				));
			}
		}
	}

	/**
	 * Returns INFO as soon as any of the listed failures is ignored by the configuration,
	 * otherwise ERROR. With no failures passed the result is always ERROR.
	 */
	private int getSeverity(final MDFCleanConfiguration configuration, final MDFCleanFailures... ignoreFailures) {
		for (final MDFCleanFailures ignoreFailure : ignoreFailures) {
			if (configuration._ignoreFailures.contains(ignoreFailure)) {
				return IStatus.INFO;
			}
		}
		return IStatus.ERROR;
	}

	private boolean hasTypeOfOrRequiresCheckInTag(final List<?> tags) {
		return hasTag(tags, new String[] {"isTypeOf", "requiresCheckIn" });
	}

	/**
	 * Every element of tags must be a Tag, or the cast fails. Returns true on the first tag whose
	 * id equals any of the names, and false for an empty list.
	 */
	private boolean hasTag(final List<?> tags, final String... tagNames) {
		for (final Object o : tags) {
			final Tag tag = (Tag) o;

			for (final String tagName : tagNames) {
				if (tagName.equals(tag.getTagId())) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Reuse methods
	 */

	@Override
	public void checkForReuseInHierarchy(final MDFObject newChild) {
		if (repository.isCheckAccess() && newChild != null) {
			MDFObject parent = this;

			final ComposedUUID newChildUUID = ComposedUUIDParser.parseComposedUUID(newChild.getUUID());
			final boolean checkReuse = repository.hasReusableContainerSupport() && newChild.mdfIsMDFContainerRoot();

			if (newChild.mdfGetMDFContainer() == null) {
				// newChild is not reusable and isn't checked in, there will be no revision update contraints
				return;
			}

			final boolean branchSupport = newChild.mdfGetOutermostPackage().getDB().getDatabaseSupportKnowledge().hasBranchSupport();
			// Walks from this object up through refImmediateComposite to the top of the hierarchy.
			// The new child is compared with this object and every composite above it.
			while (parent != null) {
				if (newChild == parent) {
					// avoid composition cycles directly
					throw new CompositionCycleException(this, newChild);
				}

				if (checkReuse) {
					// make sure revision of each version not bigger than
					// revision of new child
					// this is to avoid reuse problems (two version of same
					// reuse many in one hierarchy)
					if (parent.mdfGetMDFContainer() != newChild.mdfGetMDFContainer()//
							&& parent.mdfGetMDFContainer() != null //
							&& parent.mdfGetMDFContainer().mdfGetContainerType() != null //
							&& parent.mdfGetMDFContainer().mdfGetContainerType().equals(newChild.mdfGetMDFContainer().mdfGetContainerType())) {
						final String msg = Messages.getString("MDFObjectImpl.error.ReuseAlreadyInHierarchy", newChild);//$NON-NLS-1$
						throw new GIllegalReuseException(msg, newChild);
					}

					final ComposedUUID parentUUID = ComposedUUIDParser.parseComposedUUID(parent.getUUID());
					if (newChildUUID.getObjectUUID().equals(parentUUID.getObjectUUID())) {
						boolean checkNecessary = true;

						// With branch support only ancestors on the same branch are compared.
						// Without it, every ancestor with the same object UUID is compared.
						if (branchSupport) {
							// compare the branch uuids
							checkNecessary = ObjectUtils.equalsSafely(parentUUID.getBranchUUID(), newChildUUID.getBranchUUID());
						}

						// Relative child revision: the ancestor must also be relative and strictly
						// higher. Example: ancestor relative 3 with child 3 is rejected, and child
						// 2 is accepted.
						if (checkNecessary && newChildUUID.isRelativeRevision()) {
							if (!parentUUID.isRelativeRevision() || parentUUID.getRelativeRevision() <= newChildUUID.getRelativeRevision()) {
								final String msg = Messages.getString("MDFObjectImpl.error.LowerRevisionInHierarchy", newChild, parentUUID.getRevision());//$NON-NLS-1$
								throw new GIllegalReuseException(msg, newChild);
							}
						} else if ((checkNecessary && !parentUUID.isRelativeRevision()) && newChildUUID.getRevisionAsNumber() >= parentUUID.getRevisionAsNumber()) {
							final String msg = Messages.getString("MDFObjectImpl.error.LowerRevisionInHierarchy", newChild, parentUUID.getRevision());//$NON-NLS-1$
							throw new GIllegalReuseException(msg, newChild);
						}
					}
				}

				parent = parent.refImmediateComposite();
			}
		}
	}

	/**
	 * Checks the creation rights of this object's meta class
	 */
	protected void checkCreationRightsInRightsmanagement() {
		// Check if rightsmanagement is active
		if (repository.isRightsManagementActive()) {
			// Without the activator, as outside OSGi, no creation check is done even when rights
			// management is active.
			if (MDFActivator.getDefault() != null) {
				// Rightsmanagement is active, so now we check if we can create the object
				final IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
				if (authorityProvider != null) {
					final MDFClass mdfClass = (MDFClass) refGetClass();
					final RefEnum metaClassAuthority = authorityProvider.getMetaClassAuthority(mdfClass);
					// Check if the given getAuthority-value for this Meta-class is the creation enum
					if (!authorityProvider.getCreationAuthorityEnum().equals(metaClassAuthority) && //
							!authorityProvider.getCreationWithoutLockAuthorityEnum().equals(metaClassAuthority)) {
						authorityProvider.setHasInvisibleCreationElements(true);
						repository.fireRefuseActionCreationAccess(mdfClass);
						String name = mdfClass.refNLSName();
						// Falls back to the Java class name when the class has no NLS name.
						if (name == null || name.isEmpty()) {
							name = mdfClass.getClass().getName();
						}
						throw new IllegalAuthorityCreateException(Messages.getString("MDFObjectImpl.illegalAuthorityCreateException.text", name), mdfClass); //$NON-NLS-1$
					}
				} else {
					Log.warning("Authority Provider is not present.");
				}
			}
		}
	}

	protected void internalCollectTaggedRelationNames(final MDFTag mdfTag, final Collection<String> relationNames) {
	}

	protected void internalCollectTaggedRelationOtherSideNames(final MDFTag mdfTag, final Collection<String> relationNames) {
	}

	@Override
	public Set<String> mdfGetTypeOfRelationNames() {
		final MDFClassImpl mdfClass = (MDFClassImpl) refGetClass();
		// The set is cached per meta class, so every instance of the class gets the same set
		// object back.
		Set<String> cachedTypeOfRelationNames = mdfClass.mdfGetCachedTypeOfRelationNames();
		if (cachedTypeOfRelationNames == null) {
			final Set<String> typeOfRelationNames = new HashSet<>();
			internalCollectTaggedRelationNames(MDFTag.TYPE_OF, typeOfRelationNames);
			mdfClass.mdfSetCachedTypeOfRelationNames(typeOfRelationNames);
		}

		return mdfClass.mdfGetCachedTypeOfRelationNames();
	}

	public Set<String> mdfGetOtherSideRequiresCheckinRelationNames() {
		final Set<String> requiresCheckinRelationNames = new HashSet<>();
		internalCollectTaggedRelationOtherSideNames(MDFTag.REQUIRES_CHECKIN, requiresCheckinRelationNames);
		return requiresCheckinRelationNames;
	}

	@Override
	public Set<String> mdfGetContextSensitiveRelationNames() {
		final Set<String> relationNames = new HashSet<>();
		internalCollectTaggedRelationNames(MDFTag.CONTEXT_SENSITIVE, relationNames);
		return relationNames;
	}

	@Override
	public Set<String> mdfGetOppositeTypeOfRelationNames() {
		final Set<String> typeOfRelationNames = new HashSet<>();
		internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF, typeOfRelationNames);
		return typeOfRelationNames;
	}

	@Override
	public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames() {
		final MDFClassImpl mdfClass = (MDFClassImpl) refGetClass();
		Set<String> cachedTypeOfRelationNames = mdfClass.mdfGetCachedOppositeTypeOfAndRoleRelationNames();
		// The cache holds the union of both tags' opposite-side names, filled on the first call
		// for the meta class.
		if (cachedTypeOfRelationNames == null) {
			final Set<String> typeOfRelationNames = new HashSet<>();
			internalCollectTaggedRelationOtherSideNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, typeOfRelationNames);
			internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF, typeOfRelationNames);
			mdfClass.mdfSetCachedOppositeTypeOfRelationNames(typeOfRelationNames);
			return typeOfRelationNames;
		} else {
			return cachedTypeOfRelationNames;
		}
	}

	/**
	 * This method returns true, if the object is the root of it's model. Per default this will always return false.
	 *
	 * @return true for model-root instances
	 */
	@Override
	public boolean mdfIsModelRoot() {
		return false;
	}

	/**
	 * Checks the reuse access for the versionobject
	 *
	 * @param cloneEnvironment
	 */
	protected void checkReuseRightsInRightsmanagement(final CloneEnvironment cloneEnvironment) {
		// no access checks when the destination is a foreign outermost package
		if (cloneEnvironment._foreignDestinationOutermostPackage) {
			return;
		}
		// Check if we really reuse the versionobject
		if (!cloneEnvironment.isReuse(this)) {
			return;
		}

		// now we have to test if we can reuse the object
		if (repository.isRightsManagementActive()) {
			final IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
			if (authorityProvider != null) {
				final MDFClass mdfClass = (MDFClass) refGetClass();
				if (authorityProvider.isReuseDenied(mdfClass)) {
					repository.fireRefuseActionMetaClassAccess(mdfClass);
					throw new IllegalAuthorityCreateException("Insufficient Privilegs for the User to reuse {0} .", mdfClass); //$NON-NLS-1$
				}
			} else {
				Log.warning("Authority Provider is not present.");
			}
		}
	}

	protected MDFRichText importMDFRichText(final MDFRichText mdfRichText) {
		try {
			final MDFOutermostPackageImpl mdfOutermostPackageImpl = (MDFOutermostPackageImpl) mdfRichText.getOutermostPackage();
			// copy the rich text
			final MDFRichText result = new MDFRichText(mdfRichText);

			final boolean reloadingOfRichTextsEnabled = mdfOutermostPackageImpl.isReloadingOfRichTextsEnabled();
			// same rich text workspace directory and no reloading, so there is nothing to copy into the DB
			if (!reloadingOfRichTextsEnabled
					&& Objects.equals(mdfOutermostPackageImpl.getRichTextWorkspaceDirectory(), mdfGetOutermostPackage().getRichTextWorkspaceDirectory())) {
				return result;
			}

			try {
				// check if we find a table-entry in the database
				if (!MDFRichTextLocalDataBaseManager.isRichTextContainedInDB(this.repository, result.getUUID())) {
					// now we have to import the rich-text into the DB
					final Map<String, Pair<byte[], Boolean>> richTextToImportContent = mdfRichText.getAllRichTextContent(reloadingOfRichTextsEnabled);
					if (!richTextToImportContent.isEmpty()) {
						// there are files to copy, copy now
						try (final MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable mdfRichTextConn = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(this.repository)) {
							// now copy all contents of the source-richtext
							mdfOutermostPackageImpl.markRichtextDBActivity();
							final Connection connection = mdfRichTextConn.getConnection();
							// Each file is committed on its own. A failing insert rolls back only
							// that file, and files committed earlier stay in the database.
							for (final Map.Entry<String, Pair<byte[], Boolean>> entry : richTextToImportContent.entrySet()) {
								try {
									MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(mdfRichText.getUUID(), entry.getKey(), entry.getValue().getValue1(),
											entry.getValue().getValue2(), connection);
									connection.commit();
								} catch (final Exception e) {
									connection.rollback();
									throw new MDFRuntimeException(e);
								}
							}
						}
					}
				}

				return result;
			} catch (final SQLException e) {
				throw new MDFRuntimeException(e);
			}
		} catch (final Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	protected void outermostPackageEquals(final MDFOutermostPackage outermostPackageFromNewElement, final Object newElement) {
		// Packages are compared by identity. "n/a" stands in wherever the database or context
		// chain is null, so the message can always be built.
		if (mdfGetOutermostPackage() != outermostPackageFromNewElement) {
			final String newElementContextId = outermostPackageFromNewElement != null //
					&& outermostPackageFromNewElement.getDB() != null //
					&& outermostPackageFromNewElement.getDB().getContext() != null //
					? outermostPackageFromNewElement.getDB().getContext().getId() //
					: "n/a";

			final String contextId = mdfGetOutermostPackage() != null //
					&& mdfGetOutermostPackage().getDB() != null //
					&& mdfGetOutermostPackage().getDB().getContext() != null //
					? mdfGetOutermostPackage().getDB().getContext().getId() //
					: "n/a";

			// newElement is passed as the offending object only when it is a RefObject, otherwise
			// null.
			throw new ClosureViolationException((RefObject) (newElement instanceof RefObject ? newElement : null), this,
					"outermost packages differ: " + mdfGetOutermostPackage() + " (Id: " + contextId + ")" //
							+ " != " + outermostPackageFromNewElement + " (Id: " + newElementContextId + ")");
		}
	}

	public final void mdfChangeContextUUID(final String newContextUUID) {
		// first handle for the root objects
		if (!this.mdfIsMDFContainerRoot()) {
			throw new UnsupportedOperationException("unable to change context-uuid for non-version-object of meta-type "
					+ ((MDFClassImpl) refGetClass()).mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
		}
		// check the containertype
		if (!(_mdfContainer instanceof MContainerInstance)) {
			throw new UnsupportedOperationException("unable to change context-uuid for non-containerinstance of meta-type "
					+ ((MDFClassImpl) refGetClass()).mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
		}

		// phase 0 - remove entry from repository
		repository.removeReusedContainer((MContainerInstance) _mdfContainer);
		// phase 1 - change container-uuid
		_mdfContainer.setUUID(newContextUUID);

		// phase 1.5 - add entry into repository
		repository.addReusedContainer((MContainerInstance) _mdfContainer);

		// phase 2 - change root-object-uuid
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
		composedUUID.setContextUUID(newContextUUID);
		mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
		// phase 3 - changed all deeper structure
		for (final MDFObject element : _mdfContainer.mdfGetContained()) {
			// The root's UUID was already rewritten above. Every other contained element keeps its
			// UUID parts apart from the new context UUID.
			if (element != this) {
				composedUUID = ComposedUUIDParser.parseComposedUUID(element.getUUID());
				composedUUID.setContextUUID(newContextUUID);
				((MDFObjectImpl) element).mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
			}
		}
	}

	/**
	 * Checks whether a newer revision of this object is available.
	 *
	 * @return true if this object can be updated to a newer revision, false else.
	 */
	@Override
	public boolean mdfIsUpdateableRevision() {
		// no uuid present, so we assume that this element cannot be newer
		if (this.getUUID() == null) {
			return isNewestRevision();
		}

		final ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
		final String revision = parsedUUID.getRevision();
		if (this instanceof MDFReuseUnit && revision != null && !parsedUUID.isRelativeRevision()) {
			// Outside OSGi the answer comes from isNewestRevision alone.
			if (MDFActivator.getDefault() == null) {
				// no OSGi environment, e.g. when running as JUnit test
				Log.warning("not bundle-environment. Assuming run as JUnit-test");
				return isNewestRevision();
			} else {
				final Optional<Boolean> cachedIsNewestRevision = repository.getCachedIsNewestRevision((MDFReuseUnit) this);
				if (cachedIsNewestRevision.isPresent()) {
					// The cache stores "is newest", so the value is negated to mean "updateable".
					return !cachedIsNewestRevision.get().booleanValue();
				} else {
					final BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
					try {
						final ServiceReference<?>[] serviceReferences = bundleContext.getServiceReferences(IReuseUnitService.class.getName(), null);
						// getServiceReferences gives null when no service is registered. Both no
						// service and more than one fall back to isNewestRevision.
						if (serviceReferences == null || serviceReferences.length > 1) {
							Log.errorMessage("Wrong implementation number of service " + IReuseUnitService.class.getName());
							return isNewestRevision();
						} else {
							final IReuseUnitService service = (IReuseUnitService) bundleContext.getService(serviceReferences[0]);
							// The service is called with scope handling disabled.
							final int[] reuseUnitUpdateRevisionNumbers = repository.getMdfScopeHandler().runScopeDisabled(new ICallable<int[], RuntimeException>() {
								@Override
								public int[] call() throws RuntimeException {
									return service.getReuseUnitUpdateRevisionNumbers((MDFReuseUnit) MDFObjectImpl.this);
								}
							});
							if (reuseUnitUpdateRevisionNumbers.length != 0) {
								int highestRevisionNumber = -1;
								for (final int revisionNumber : reuseUnitUpdateRevisionNumbers) {
									if (revisionNumber > highestRevisionNumber) {
										highestRevisionNumber = revisionNumber;
									}
								}
								// Revision must parse as an integer here. Example: revision "5"
								// with update revisions {3, 7} gives highest 7, and 7 <= 5 is
								// false. So "not newest" is cached and true is returned.
								return !repository.setCachedIsNewestRevision((MDFReuseUnit) this, highestRevisionNumber <= Integer.valueOf(revision));
							} else if (hasRelationToCheckedInReuseUnit(this)) {
								return false;
							}
						}
					} catch (final InvalidSyntaxException e) {
						Log.logException("unable to get service-reference of {0}", e, IReuseUnitService.class.getName());
					}
				}
			}
		} else if (hasRelationToCheckedInReuseUnit(this)) {
			return false;
		}

		return !isNewestRevision();
	}

	/**
	 * Null collections are allowed. Returns true for the first reuse unit that is not checked out,
	 * on this object or on any composite above it, searched recursively up to the top.
	 */
	private static boolean hasRelationToCheckedInReuseUnit(final MDFObject object) {
		final Collection<MDFReuseUnit> coreOfReuseUnits = object.mdfGetCoreOfReuseUnits();
		if (coreOfReuseUnits != null) {
			for (final MDFReuseUnit reuseUnit : coreOfReuseUnits) {
				if (MDFObjectUtil.isCheckedOut(reuseUnit)) {
					continue;
				}
				// If any RU exists which is not checked out, the revision is not the latest
				return true;
			}
		}

		final Collection<MDFReuseUnit> boundaryOfReuseUnits = object.mdfGetBoundaryOfReuseUnits();
		if (boundaryOfReuseUnits != null) {
			for (final MDFReuseUnit reuseUnit : boundaryOfReuseUnits) {
				if (MDFObjectUtil.isCheckedOut(reuseUnit)) {
					continue;
				}
				// If any RU exists which is not checked out, the revision is not the latest
				return true;
			}
		}

		final MDFObject parent = object.refImmediateComposite();
		if (parent != null) {
			return hasRelationToCheckedInReuseUnit(parent);
		}

		return false;
	}

	@Override
	public boolean mdfIsReuseable() {
		// if the repository has no container-support, then no reuse can be possible
		return repository.hasReusableContainerSupport();
	}

	/************* reuseunit specific methods *****************/
	@Override
	public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits() {
		return Collections.emptySet();
	}

	@Override
	public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits() {
		return Collections.emptySet();
	}

	@Override
	public boolean mdfIsInScope() {
		return repository.getMdfScopeHandler().isInScope(getReferenceObjectForTimeSlice(this));
	}

	@Override
	public boolean mdfIsInScopeBoundary() {
		return repository.getMdfScopeHandler().isInScopeBoundary(getReferenceObjectForTimeSlice(this));
	}

	@Override
	public boolean mdfIsOutOfScopeNavigable() {
		return repository.getMdfScopeHandler().isOutOfScopeNavigable(getReferenceObjectForTimeSlice(this));
	}

}
