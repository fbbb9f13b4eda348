/*
 * Provides a base file manager in which most IMDFFileManager operations are inert defaults: status
 * methods report OK, queries report false or null, and listener and change methods do nothing,
 * while the creation and lookup methods throw UnsupportedOperationException. The real logic lies
 * in finding files in a model. getAllMDFFileObjects and the getRelatedMdfFiles,
 * getRelatedFileResources and getRelatedFiles overloads all funnel into getAllFilesFiltered, which
 * scans the file classes of an outermost package and then applies a caller-supplied mapping and
 * predicate. Related-file lookups add a predicate that keeps only files equal to, or below, the
 * parents derived from the given objects.
 */
package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.status.MultiResultStatus;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;

public abstract class AbstractFileManager implements IMDFFileManager {

    protected RichTextData readRichTextData(MDFRichText richTextToStore, String richTextUUID, boolean checkForRichTextLoadedFromRepository, boolean keepFileId, Map<String, List<Pair<String, String>>> usedImagesPerRichText, List<IRichTextResource> cachedResourcesToStore, Map<String, MDFRichText> richTextsWithoutContentAndNotLoadFromRepository) {
        // A new reader is built for each call and given this manager, then receives every argument
        // unchanged.
        IRichTextReader reader = RichTextReader.build(this);
        return reader.readRichTextData(richTextToStore, richTextUUID, checkForRichTextLoadedFromRepository, keepFileId, usedImagesPerRichText, cachedResourcesToStore, richTextsWithoutContentAndNotLoadFromRepository);
    }

	/** {@inheritDoc} */
	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledModelInit() {
		// The returned handle's close does nothing, so callers can use it in try-with-resources
		// with no effect here, matching isModelInitEnabled returning false.
		return new MDFOutermostPackageImpl.MDFAutoCloseable() {
			@Override
			public void close() {
			}
		};
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isModelInitEnabled() {
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public void removeLocalChangedReadOnlyFiles(Set<IMDFResource> mdfResources) {
	}
	
	/** {@inheritDoc} */
	@Override
	public IStatus moveFileToBackupFolder(File file, String backupFolder) {
		// Reports success without moving anything.
		return Status.OK_STATUS;
	}
	
	/** {@inheritDoc} */
	@Override
	public void changeUuid(Map<MDFFile, String> mapUuidToOldUuid) {
	}
	
	/** {@inheritDoc} */
    @Override
    public void changeUuid(Map<MDFFile, String> mapUuidToOldUuid, IPathToRenameProvider pathToRenameProvider) {
	}

	/** {@inheritDoc} */
	@Override
	public void collectPotentialFilesForUpdate(Set<? extends IMDFResource> filesChangedOnServer, Collection<MDFFile2> filesLoallyChangedByCurrentUser, Set<IMDFResource> filesForUpdateWithoutLocalChanges, Set<IMDFResource> readOnlyIdenticalWithServerFiles) {
		// Subclasses that take part in updates must override this, because the default fails with
		// an empty message.
		throw new UnsupportedOperationException(""); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public boolean getCurrentLocallyChangedStatus(MDFFile2 file2) {
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isConfigFile(MDFFile file) {
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isModelImExportConfigurationFile(MDFFile file) {
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isManagedFilesWorkspaceDefiniton(MDFFile file) {
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isManagedFilesDefinition(MDFFile file) {
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public void forceUploadDuringNextCommit(MDFFile toBeUploaded) {
	}
	
	/** {@inheritDoc} */
    @Override
    public IStatus backupFile(MDFFile mdfFile, List<FileChange> fileChanges) {
        return Status.OK_STATUS;
    }
    
    /** {@inheritDoc} */
    @Override
    public IStatus backupFile(MDFFile mdfFile, String backupFolder, List<FileChange> fileChanges) {
        return Status.OK_STATUS;
    }
    
    /** {@inheritDoc} */
    @Override
    public IStatus deleteFile(MDFFile mdfFile) {
        return Status.OK_STATUS;
    }
    
    /** {@inheritDoc} */
    @Override
    public IStatus restoreDeletedFile(MDFFile mdfFile) {
        return Status.OK_STATUS;
    }
    
    /** {@inheritDoc} */
    @Override
    public IStatus restoreBackupFile(MDFFile mdfFile, List<FileChange> fileChanges) {
        return Status.OK_STATUS;
    }
    
    /** {@inheritDoc} */
    @Override
    public IStatus restoreBackupFile(MDFFile mdfFile, String backupFolder, List<FileChange> fileChanges) {
        return Status.OK_STATUS;
    }

	/** {@inheritDoc} */
	@Override
	public String getHost(String host) {
		// Host and repository connection lookups return null, and hasRepositoryConnection reports
		// false, unless overridden.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasRepositoryConnection(String id) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
    public void cleanLocallyCachedFiles(List<MDFObject> filesWithPaths, final IJobChangeListener localPersistenceCleanupJobListener) {
	}

	/** {@inheritDoc} */
	@Override
    public MultiResultStatus<CheckResult> checkForNewerDocumentsAvailable(CheckForNewerDocumentsEnvironment checkForNewerDocumentsEnvironment, IProgressMonitor monitor) {
        // Returns null rather than a status, so callers of this default must handle null.
        return null;
    }
	
	/** {@inheritDoc} */
    @Override
    public void undoFileChanges(List<FileChange> fileChanges) {
    }
    
    /** {@inheritDoc} */
    @Override
    public void redoFileChanges(List<FileChange> fileChanges) {
    }

    /** {@inheritDoc} */
    @Override
    public String getRepositoryConnection(String contextID) {
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isGetFilesOnLock() {
        return false;
    }

    /**{@inheritDoc} */
    @Override
    public void setFileAccessFlag(IMDFResource newFile) {
        // do nothing here
    }
    
    /** {@inheritDoc} */
    @Override
    public void addFileTransferResultListener(IFileTransferResultListener fileTransferResultListener) {
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean removeFileTransferResultListener(IFileTransferResultListener fileTransferResultListener) {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public IStatus moveRelatedFilesToNewLocation(Map<MDFFile, File> mdfFileOfAffectedObjectsToOldPath,
            MDFObject affectedMdfObject, List<FileChange> fileChanges) {
        return Status.OK_STATUS;
    }

    /** {@inheritDoc} */
    @Override
    public IStatus copyRelatedFilesToNewLocation(Set<Triple<MDFFile, MDFFile, File>> mdfFileOrigCopyAffectedObjectsPaths,
            List<FileChange> fileChanges) {
        return Status.OK_STATUS;
    }

	/** {@inheritDoc} */
    @Override
    public String getId() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public MDFFile createMDFFile(MDFFileCreationParameter creatioParam) {
        // The creation and resource lookup methods below throw unless overridden, with no message
        // text.
        throw new UnsupportedOperationException(""); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public Collection<Pair<MDFFile, String>> createMDFFiles(Collection<MDFFileCreationParameter> creatioParams) {
        throw new UnsupportedOperationException(""); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public IMDFResource getResourceAndUpdateAtributes(MDFFile mdfFile) {
        throw new UnsupportedOperationException(""); //$NON-NLS-1$
    }

    @Override
    public IMDFResource getResourceFromDirectory(MDFFile mdfFile, IPath makeAbsolute) {
        throw new UnsupportedOperationException(""); //$NON-NLS-1$
    }
    
    /** {@inheritDoc} */
	@Override
	public boolean compareChecksum(String checksumA, String checksumB) {
		// Two missing checksums count as unequal, as does one missing checksum, so any null input
		// yields false.
		if ((checksumA == null) && (checksumB == null)) {
			return false; // not sure about true/false...
		}

		if ((checksumA == null) && (checksumB != null)) {
			return false;
		}

		if ((checksumA != null) && (checksumB == null)) {
			return false;
		}

		if (checksumA != null) {
			// Equality is decided by compareTo. For example, "abc" against "abc" gives 0 and true,
			// while "abc" against "abd" gives a negative value and false.
			int compareValue = checksumA.compareTo(checksumB);
			return compareValue == 0;
		}

		return false;
	}

	@Override
	public Collection<MDFFile> getAllMDFFileObjects(MDFOutermostPackage topPkg, boolean loadedOnly) {
		// Each MDFFile among the file base class instances is cast and kept only when isValid
		// accepts it; loadedOnly chooses between loaded instances and all instances.
		return getAllFilesFiltered(topPkg, loadedOnly, obj -> (MDFFile) obj, mdfFile -> isValid(mdfFile));
	}

    private <T> Collection<T> getAllFilesFiltered(MDFOutermostPackage topPkg, boolean loadedOnly,
    		Function<Object, T> mapping, Predicate<T> filter) {
    	// A null package fails at once with NullPointerException, and a HashSet collects the
    	// results, so each element appears only once.
    	Objects.requireNonNull(topPkg);
    	Set<T> result = new HashSet<>();
        // The stream below does not depend on root, so each non-removed root adds the same files
        // again and the set absorbs the repeats. When the package has no roots, or all of them are
        // removed, the result is empty.
        for (MDFObject root : topPkg.getRoots()) {
            if (root.mdfIsRemoved()) {
                continue;
            }
            topPkg.getFileBaseClasses()
            	.stream()
            	.flatMap(fileClass -> {
            		// loadedOnly picks refAllLoadedOfType instead of refAllOfType for each file
            		// class.
            		if (loadedOnly) {
                    	return ((Collection<?>) fileClass.refAllLoadedOfType()).stream();	            			
            		} else {
                    	return ((Collection<?>) fileClass.refAllOfType()).stream();	            			
            		}
            	})
            	.filter(obj -> obj instanceof MDFFile)
            	.map(mapping)
            	.filter(filter)
            	.forEach(element -> result.add(element));
        }
        return result;
    }
    
    /** {@inheritDoc} */
    @Override
    public Collection<MDFFile> getRelatedMdfFiles(Collection<MDFObject> disjunctMdfObjects) {
        return getRelatedMdfFiles(disjunctMdfObjects, null);
    }

    /** {@inheritDoc} */
    @Override
    public Collection<MDFFile> getRelatedMdfFiles(Collection<MDFObject> disjunctMdfObjects, IRelatedFileFilter additionalFileFilter) {
    	// Validity is tested first, then the optional filter; a null additionalFileFilter accepts
    	// every file.
    	Predicate<MDFFile> filter = mdfFile -> isValid(mdfFile);
    	filter = filter.and(mdfFile -> additionalFileFilter == null ? true : additionalFileFilter.accept(mdfFile));

    	// Passing true limits related-file searches to files obtained through refAllLoadedOfType.
    	return getRelatedFiles(disjunctMdfObjects, filter, obj -> (MDFFile) obj, true);
    }
    
    /** {@inheritDoc} */
    @Override
    public Collection<IMDFResource> getRelatedFileResources(Collection<MDFObject> disjunctMdfObjects,
    		IRelatedFileFilter additionalFileFilter) {
    	// Resources are produced by getFile on each MDFFile. Null results are dropped before the
    	// optional filter calls getMDFFile on them, since Predicate.and stops at the first false.
    	Predicate<IMDFResource> filter = resource -> resource != null;
    	filter = filter.and(resource -> additionalFileFilter == null ? true : additionalFileFilter.accept(resource.getMDFFile()));

    	return getRelatedFiles(disjunctMdfObjects, filter, obj -> ((MDFFile) obj).getFile(), true);
    }
    
    private <T> Collection<T> getRelatedFiles(Collection<MDFObject> disjunctMdfObjects,
    		Predicate<T> combinedFilter, Function<Object, T> mapping,
    		boolean onlyAlreadyLoaded) {
    	Objects.requireNonNull(disjunctMdfObjects);
    	// An empty input returns an empty set at once, so the sample object below always exists.
    	if (disjunctMdfObjects.isEmpty()) {
    		return Collections.emptySet();
    	}
    	    	
    	MDFObject sampleMdfObject = disjunctMdfObjects.iterator().next();
    	// Only the first object's outermost package is searched, so the input objects are expected
    	// to share one package.
    	MDFOutermostPackage topPkg = sampleMdfObject.mdfGetOutermostPackage();
    	Collection<MDFObject> relativeParentMDFObjects = MDFObjectUtil.getRootsOfDisjunctSubtreesAndDeleteChilds(disjunctMdfObjects);
    	
    	// The caller's filter runs before the ancestry test, so the test sees only elements the
    	// filter already accepted.
    	return getAllFilesFiltered(topPkg, onlyAlreadyLoaded, mapping, combinedFilter.and(obj -> {
    		MDFObject mdfObject = null;
    		// Elements arrive either as resources, from which the MDFFile is taken, or as MDFFile
    		// objects themselves; anything else matches nothing.
    		if (obj instanceof IMDFResource) {
    			mdfObject = ((IMDFResource) obj).getMDFFile();
    		} else if (obj instanceof MDFObject) {
    			mdfObject = (MDFObject) obj;
    		}
    		
			if (mdfObject != null) {
				// A file matches if it is itself one of the parent objects, or if
				// MDFObjectUtil.isParent reports one of them as its parent. For example, with
				// parents {A}, A itself matches, while a file whose only ancestor is an unrelated
				// object B does not.
				if (relativeParentMDFObjects.contains(mdfObject)) {
					return true;
				}
				
				for (MDFObject parent : relativeParentMDFObjects) {
					if (MDFObjectUtil.isParent(parent, mdfObject)) {
						return true;
					}
				}
			}
			
			return false;
    	}));
    }

    @Override
    public Map<MDFFile, File> getRelatedFiles(Collection<MDFObject> disjunctMdfObjects) {
    	return getRelatedFiles(disjunctMdfObjects, null);
    }

    @Override
    public Map<MDFFile, File> getRelatedFiles(Collection<MDFObject> disjunctMdfObjects,
    		IRelatedFileFilter additionalFileFilter) {
    	// Each resource becomes an entry from its MDFFile to its File, and Collectors.toMap throws
    	// IllegalStateException if two resources report the same MDFFile.
    	return getRelatedFileResources(disjunctMdfObjects, additionalFileFilter).stream()
    			.collect(Collectors.toMap(IMDFResource::getMDFFile, IMDFResource::getFile));
    }
	
    @Override
	public Collection<IMDFResource> getRelatedFileResources(Collection<MDFObject> disjunctMdfObjects) {
    	return getRelatedFileResources(disjunctMdfObjects, null);
	}
  
    /** {@inheritDoc} */
    @Override
    public boolean isMarkedAsChanged(MDFFile2 file) {
        // The change-marking queries below all report false by default.
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isMarkedAsChanged(MDFFile2 file, boolean onServer) {
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean canBeMarkedAsChanged(MDFFile2 file) {
        return false;
    }

	@Override
	public boolean canBeMarkedAsChanged(MDFFile2 file, boolean onServer) {
		return false;
	}
    
}
