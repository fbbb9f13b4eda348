package vellavex.mdf.util;

import vellavex.utilities.caching.TempCacheRegistry;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.fileaccess.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Provides functionality to build different kind of names and names uniqueness.
 * 
 */
public class UniqueNameUtility {

	/**
	 * Designates the portions of Model File Addresses (MFAs) that are used to assign containment paths to objects in the MDF Universe
	 */
	public static final String PATH_SEPERATOR = "/";

	/**
	 * The suffix to identify a file in file name.
	 */
	public static final String FILE_IN_FILE_NAME_SUFFIX = "_folder";

	/**
	 * default name if name is undefined or empty.
	 */
	public static final String NAME_UNDEFINED = "_";
	
	public static final String ALIAS_NAME_AND_NAME_SEPERATOR_CHAR = " ";

	/**
	 * The name of the cache, which is looked up at the {@link TempCacheRegistry}.
	 * 
	 */
	public final static String NAME_CACHE = "TempNameCache";

	/**
	 * Names are compared ignoring case, so two siblings whose built names differ only in letter
	 * case count as a clash.
	 */
	public static boolean areArtefactNamesEquals(RefObject artefact1, RefObject artefact2) {
		String artistName1 = getArtifactName(artefact1);
		String artifactName2 = getArtifactName(artefact2);
		return artistName1.equalsIgnoreCase(artifactName2);
	}

	public static boolean areArtefactNamesEqualsWithNewAliasName(RefObject movedArtifact, String newName, String namespace,
			RefObject siblingArtifact) {
		String movedArtifactName = getArtifactNameWithNewAliasName(movedArtifact, newName, namespace);
		String siblingArtifactName = getArtifactName(siblingArtifact);
		return movedArtifactName.equalsIgnoreCase(siblingArtifactName);
	}
	
	public static boolean areArtefactNamesEqualsWithNewName(RefObject movedArtifact, String newName, String namespace,
			RefObject siblingArtifact) {
		String movedArtifactName = getArtifactNameWithNewName(movedArtifact, newName, namespace);
		String siblingArtifactName = getArtifactName(siblingArtifact);
		return movedArtifactName.equalsIgnoreCase(siblingArtifactName);
	}
	
	/**
	 * All three parts are replaced, even with null. The other WithNew variants keep the stored
	 * suffix when the namespace argument is null.
	 */
	public static boolean areArtefactNamesEqualWithAllNew(RefObject siblingArtifact, RefObject oldArtifact,String newName, String getNewAlias,String newNameUniquenessSuffix ) {

		Triple<String, String, String> names = copyOf(getNames(oldArtifact));
		
		// names can be changed temporary to calculate the title.
		names.setValue1(getNewAlias);
		names.setValue2(newName);
		names.setValue3(newNameUniquenessSuffix);
		
		String movedArtifactName = buildArtifactName(names.getValue1(), names.getValue2(), names.getValue3(), oldArtifact instanceof MDFFile);
		String siblingArtifactName = getArtifactName(siblingArtifact);
		return movedArtifactName.equalsIgnoreCase(siblingArtifactName);
	}
	
	/**
	 * Gets the artifact name which is used to resolve the name uniqueness within the parent.<br>
	 * <br>
	 * The name is composed as [contextName] [name][uniqueness suffix].
	 * <ul>
	 * <li>if the name is empty and the artifact is of type {@code MDFFile2} the original file name is used, if available</li>
	 * <li>for files with an extension the uniqueness suffix is inserted before the extension</li>
	 * </ul>
	 * <br>
	 * See {@link #getPath(MDFObject)}<br>
	 * 
	 * @param artifact
	 *            an artifact.
	 * @return the name of this artifact.
	 */
	public static String getArtifactName(RefObject artifact) {
		Triple<String, String, String> names = getNames(artifact);
		return buildArtifactName(names.getValue1(), names.getValue2(), names.getValue3(), artifact instanceof MDFFile);
	}
	
	public static String getArtifactNameIgnoreUniquenessSuffix(RefObject artifact) {
		Triple<String, String, String> names = getNames(artifact);
		return buildArtifactName(names.getValue1(), names.getValue2(), null, artifact instanceof MDFFile);
	}

	/**
	 * The newName argument replaces the alias (context name), not the name. A null namespace keeps
	 * the stored uniqueness suffix.
	 */
	private static String getArtifactNameWithNewAliasName(RefObject movedArtifact, String newName, String namespace) {
		Triple<String, String, String> names = copyOf(getNames(movedArtifact));
		// names can be changed temporary to calculate the title.
		names.setValue1(newName);
		if (namespace != null) {
			names.setValue3(namespace);
		}
		return buildArtifactName(names.getValue1(), names.getValue2(), names.getValue3(), movedArtifact instanceof MDFFile);
	}
	
	/**
	 * A null namespace keeps the stored uniqueness suffix. A non-null one, even empty, replaces
	 * it.
	 */
	private static String getArtifactNameWithNewName(RefObject movedArtifact, String newName, String namespace) {
		Triple<String, String, String> names = copyOf(getNames(movedArtifact));
		// names can be changed temporary to calculate the title.
		names.setValue2(newName);
		if (namespace != null) {
			names.setValue3(namespace);
		}
		return buildArtifactName(names.getValue1(), names.getValue2(), names.getValue3(), movedArtifact instanceof MDFFile);
	}
	
	private static Triple<String, String, String> copyOf(Triple<String, String, String> names) {
		return new Triple<String, String, String>(names.getValue1(), names.getValue2(), names.getValue3());
	}

	/**
	 * Transform the given name to a valid artifact name.
	 * 
	 * @return the default name if name is {@code null} or empty, else the name with invalid characters corrected to valid ones.
	 * @see FileUtil#correctPathSegment(String)
	 */
	public static String transformName(String artifactName, boolean file) {
		// Blank input becomes NAME_UNDEFINED. Anything else is trimmed before correction.
		if (artifactName == null || artifactName.trim().isEmpty()) {
			return NAME_UNDEFINED;
		}
		String correctedArtifactName = FileUtil.correctPathSegment(artifactName.trim());

		// The trailing-dot test reads the raw input, but the replacement works on the corrected
		// text. For example, folder "abc." becomes "abc_", and a folder named just "." becomes
		// "_".
		if (!file && artifactName.endsWith(".")) {
			// for folders the trailing character is replaced by "_".
			int length = correctedArtifactName.length();
			if (length == 1) {
				correctedArtifactName = NAME_UNDEFINED;
			} else {
				correctedArtifactName = correctedArtifactName.substring(0, correctedArtifactName.length() - 1) + "_";
			}
		}

		if (correctedArtifactName == null || correctedArtifactName.isEmpty()) {
			return NAME_UNDEFINED;
		}

		return correctedArtifactName;
	}

	/**
	 * Builds the artifacts name composed of name and alias name.<br>
	 * 
	 * @param aliasName
	 *            an alias name. Can be {@code null} or empty.
	 * @param name
	 *            a name. Can be {@code null} or empty.
	 * @param namespace
	 *            a name uniqueness suffix. Can be {@code null} or empty.
	 * @return the name that can be used as artifact name/folder name.
	 */
	public static String buildArtifactName(String aliasName, String name, String namespace, boolean file) {
		// Worked example: alias "A", name "b.txt", namespace "1" gives "A b1.txt" for a file and
		// "A b.txt1" for a folder. With all three parts empty the result is NAME_UNDEFINED.
		String resultName = "";
		if (aliasName != null && !aliasName.isEmpty()) {
			resultName = aliasName;
		}
		if (name != null && !name.isEmpty()) {
			if (!resultName.isEmpty()) {
				// we have an alias name and a name.
				resultName += ALIAS_NAME_AND_NAME_SEPERATOR_CHAR;
			}
			resultName += name;
		}
		if (namespace != null && !namespace.isEmpty()) {
			// a namespace is defined, we have to resolve the name uniqueness.
			// if it is a file and we have an extension we insert the namepsace suffix
			// before the extension.
			int indexOf = resultName.indexOf(".");
			if (file && indexOf != -1) {
				resultName = resultName.substring(0, indexOf) + namespace + resultName.substring(indexOf);
			} else {
				resultName += namespace;
			}
		}
		
		resultName = transformName(resultName, file);
		return resultName.isEmpty() ? NAME_UNDEFINED : resultName;
	}

	/**
	 * Gets a triple for the given artifact. <br>
	 * Triple value1 = alias name or {@code null} if not defined.<br>
	 * Triple value2 = name.<br>
	 * Triple value3 = name space or {@code null} if not defined.<br>
	 * <br>
	 * The cache is used if it is available.
	 * 
	 * @param artifact
	 *            an artifact.
	 * @return a triple which may contain {@code null} values.
	 */
	public static Triple<String, String, String> getNames(RefObject artifact) {
		// get the cache if available
		HashMap<RefObject, Triple<String, String, String>> cache = (HashMap<RefObject, Triple<String, String, String>>) TempCacheRegistry
				.getInstance().getCache(NAME_CACHE);

		// is data available in the cache?
		Triple<String, String, String> triple = null;
		// Without a registered NAME_CACHE every call reads the model again. With it, repeated
		// calls for the same artifact return the same triple instance.
		if (cache != null) {
			triple = cache.get(artifact);
			if (triple != null) {
				return triple;
			}
		}
		// no data in cache, read the data from model.

		// get the name attribute ...
		String name = getName(artifact);

		String aliasName = null;
		// The alias is read only when the class defines a context-name attribute. Otherwise it
		// stays null and is left out of the built name.
		if (artifact instanceof MDFObject && ((MDFObject) artifact).mdfGetFeatureOfContextNameAttribute() != null) {
			aliasName = ((MDFObject) artifact).mdfGetContextName();
		}
		String namespace = null;
		if (artifact instanceof MDFObject) {
			namespace = ((MDFObject) artifact).mdfGetNameUniquenessSuffix();
		}

		triple = new Triple<String, String, String>(aliasName, name, namespace);
		if (cache != null) {
			cache.put(artifact, triple);
		}
		return triple;
	}

	/**
	 * Gets the name out of the given artifact.<br>
	 * Following dependencies are considered:<br>
	 * <ul>
	 * <li>MDFObject.mdfGetFeatureOfNameAttribute() != null => use the value of this attribute.</li>
	 * <li>MDFFile2.getOrigFileName() != null => use it.</li>
	 * </ul>
	 * If no stored name is defined return an empty string.
	 * 
	 * @param artifact
	 *            an artifact.
	 * @return the name or empty string.
	 */
	private static String getName(RefObject artifact) {
		// Precedence is a non-empty name attribute, then a non-empty original file name of an
		// MDFFile2, then "". This never returns null.
		if (artifact instanceof MDFObject && ((MDFObject) artifact).mdfGetFeatureOfNameAttribute() != null) {
			String name = ((MDFObject) artifact).mdfGetName();
			if (name != null && !name.isEmpty()) {
				return name;
			}
		}

		if (artifact instanceof MDFFile2) {
			// For files we use the name of the file
			String name = ((MDFFile2) artifact).getOrigFileName();
			if (name != null && !name.isEmpty()) {
				return name;
			}
		}

		return "";
	}

	/**
	 * Gets if the name uniqueness suffix of {@code objectToRename} can be reseted (set the uniqueness suffix to {@code null}).<br>
	 * <br>
	 * This can only be done if other objects have not the same name.
	 * 
	 * @param objectToRename
	 *            an object. If {@code null} {@code false} is returned.
	 * @param newName
	 *            the new contextname/name.
	 * @param attributeName
	 *            a string with a length greater 0, else {@code false} is returned. It has to be the same as the contextname or name attribute.
	 * @return {@code true} if the uniqueness name suffix can be beset.
	 */
	public static boolean canResetUniquenessNameSuffix(MDFObject objectToRename, String newName, String attributeName) {

		// A null object or a blank attribute name gives false.
		if (objectToRename == null || attributeName == null || attributeName.trim().isEmpty()) {
			{
				return false;
			}
		}
		boolean isContextNameAttribute = attributeName.equals(objectToRename.mdfGetFeatureOfContextNameAttribute());
		boolean isNameAttribute = attributeName.equals(objectToRename.mdfGetFeatureOfNameAttribute());
		// Only the features holding the context name or the name take part in the uniqueness
		// check. Any other attribute gives false.
		if (!(isNameAttribute || isContextNameAttribute)) {
			return false;
		}

		// An object without a container has no siblings to compare against, yet still yields
		// false.
		MDFObject parent = objectToRename.refImmediateComposite();
		if (parent != null) {
			// An empty, non-null suffix replaces the stored one, so the candidate name is built
			// without any uniqueness suffix.
			MDFObject equalArtifact = checkUniquenessNames(parent, objectToRename, newName, isContextNameAttribute, "");
			if (equalArtifact == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if there are siblings with the same name as {@code objectToRename} would have if it would be renamed as specified.
	 * 
	 * @param parent
	 *            the parent of {@code objectToRename}.
	 * @param objectToRename
	 *            the object that would be renamed.
	 * @param newNameOrAliasName
	 *            the new name or the new contextname
	 * @param isContextNameAttribute
	 *            {@code true} if newnameOrAliasName is from contextname attribute.
	 * @param uniquenessSuffix
	 *            a number as string which resolves the name uniqueness or null if not defined.
	 * @return a sibling with the same name or {@code null} if no sibling with the same name is found.
	 */
	public static MDFObject checkUniquenessNames(MDFObject parent, MDFObject objectToRename, String newNameOrAliasName,
			boolean isContextNameAttribute, String uniquenessSuffix) {

		// The first sibling whose built name matches, ignoring case, is returned. Later matches
		// are not reported.
		for (MDFObject child : parent.mdfGetElementContents()) {

			if (objectToRename.equals(child)) {
				// It's the object itself, so nothing to check.
				continue;
			}
			if (isContextNameAttribute) {
				if (areArtefactNamesEqualsWithNewAliasName(objectToRename, newNameOrAliasName, uniquenessSuffix, child)) {
					return child;
				}
			} else {
				if (areArtefactNamesEqualsWithNewName(objectToRename, newNameOrAliasName, uniquenessSuffix, child)) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Sets recursively the name uniqueness suffix if needed, starting at the first root of the outermost package of
	 * {@code rootObject}.
	 * 
	 * @see MDFObject#mdfSetNameUniquenessSuffix(String)
	 */
	public static void setNameUniquenessSuffixRecursive(MDFObject rootObject) {
	
		// The rootObject argument only selects the outermost package. The pass starts at the first
		// element of getRoots() of that package.
		final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) rootObject.mdfGetOutermostPackage();
		try {
			outermostPackage.runAuthorityManagementDisabled(new ICallable<Void, Exception> (){
				@Override
				public Void call() throws Exception {
					// If getRoots() is empty, next() throws NoSuchElementException. That exception
					// is caught below and rethrown wrapped.
					MDFObject root = outermostPackage.getRoots().iterator().next();
					setNameUniquenessSuffix(root);
					return null;
				}
			});

		} catch (Exception e) {
			// Every exception, unchecked ones included, is rethrown wrapped in a RuntimeException
			// with the same message.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Sets the name uniqueness suffix if needed to the children of {@code currentObject} and recursively to their children.
	 * 
	 * @see MDFObject#mdfSetNameUniquenessSuffix(String)
	 */
	private static void setNameUniquenessSuffix(MDFObject currentObject) {

		// at first we collect all candidates with the same name...
		HashMap<String, List<MDFObject>> sameNames = new HashMap<String, List<MDFObject>>();
		// Children whose class prohibits files are neither grouped nor given a suffix here. They
		// are still visited by the recursion below.
		for (MDFObject child : currentObject.refGetElementContents()) {
			if (child.mdfGetClass().mdfProhibitsFiles()) {
				continue;
			}
			// Grouping uses the current built name, which already includes any stored suffix.
			// Existing suffixes are only overwritten, never cleared.
			String artifactName = getArtifactName(child).toLowerCase();
			List<MDFObject> sameNameList = sameNames.get(artifactName);
			if (sameNameList == null) {
				sameNameList = new ArrayList<MDFObject>();
				sameNames.put(artifactName, sameNameList);
			}
			sameNameList.add(child);
		}

		// now we look for uniqueness and set the name uniqueness suffix where needed.
		Set<String> existingNames = new HashSet<String>();
		// existingNames spans all groups, so a generated name cannot collide with one claimed
		// earlier. HashMap order decides which group claims first, and content order decides which
		// member keeps its plain name.
		for (Map.Entry<String, List<MDFObject>> sameName : sameNames.entrySet()) {
			// The counter restarts for each group. For example, siblings "a", "A" and "a" become
			// "a", "A0" and "a1": the third tries "0" and then "1", because "a0" is already taken.
			int suffix = 0;
			for (MDFObject artifact : sameName.getValue()) {
				String artifactName = getArtifactName(artifact).toLowerCase();
				while (existingNames.contains(artifactName)) {
					// there is an duplicate, we have to resolve that by setting the name uniqueness suffix.
					artifact.mdfSetNameUniquenessSuffix(Integer.toString(suffix++));
					artifactName = getArtifactName(artifact).toLowerCase();
				}
				existingNames.add(artifactName);
			}
		}

		// now we apply it for all children.
		for (MDFObject child : currentObject.refGetElementContents()) {
			setNameUniquenessSuffix(child);
		}
	}

	/**
	 * Gets the path of the given {@code artifact}.<br>
	 * <br>
	 * e.g. the artifact structure is
	 * <ul>
	 * <li>root</li>
	 * <ul>
	 * <li>art1</li>
	 * <li>art2
	 * <ul>
	 * <li>art3</li>
	 * <li>art4</li>
	 * </ul>
	 * </li>
	 * </ul>
	 * </ul>
	 * the path of art3 is /art2/art3.<br>
	 * <br>
	 * See {@link #PATH_SEPERATOR} and {@link #getArtifactName(RefObject)}.
	 * 
	 * @param artifact
	 *            an artifact.
	 * @return the path of the artifact.
	 */
	public static String getPath(MDFObject artifact) {
		return getPath(artifact, null, PATH_SEPERATOR);
	}

	/**
	 * Gets the path of {@code artifact} using the given path separator.
	 * <p>
	 * The upTo argument is not applied.
	 * 
	 * @see #getPath(MDFObject, MDFObject, String)
	 */
	public static String getPath(MDFObject artifact, String pathSeperator) {
		return getPath(artifact, null, pathSeperator);
	}

	/**
	 * Gets the path of {@code artifact} using the given path separator.
	 * 
	 * @param upToArtifact
	 *            if not {@code null} the path shall stop at this artifact and not added to the result.
	 * @see #getParentPath(MDFObject, MDFObject, String)
	 */
	public static String getPath(MDFObject artifact, MDFObject upToArtifact, String pathSeperator) {

		String path = getParentPath(artifact, upToArtifact, pathSeperator);
		// The comparison is with the given separator. So a parent path consisting of the separator
		// alone is dropped to avoid doubling it.
		return (path.equals(pathSeperator) ? "" : path) + pathSeperator + UniqueNameUtility.getArtifactName(artifact);
	}

	/**
	 * See {@link #getPath(MDFObject)}.<br>
	 * 
	 * @see #getParentPath(MDFObject, MDFObject, String)
	 */
	public static String getParentPath(MDFObject artifact, String pathSeperator) {
		return getParentPath(artifact, null, pathSeperator);
	}

	/**
	 * See {@link #getPath(MDFObject)}.<br>
	 * The pathSeperator is /.
	 * 
	 * @see #getParentPath(MDFObject, MDFObject, String)
	 */
	public static String getParentPath(MDFObject artifact, MDFObject upToArtifact) {
		return getParentPath(artifact, upToArtifact, PATH_SEPERATOR);
	}

	/**
	 * See {@link #getPath(MDFObject)}. The given artifact is not part of the generated path.<br>
	 * 
	 * @param artifact
	 *            an artifact for which the upper container structure is analyzed and used to build the path. If this artifact
	 *            has no container or equals {@code upToArtifact} "" is returned.
	 * @param upToArtifact
	 *            if not {@code null} the path shall stop at this artifact and not added to the result.
	 * @return the path to the containing artifacts, does not include the name of the original artifact. May return /.
	 */
	public static String getParentPath(MDFObject artifact, MDFObject upToArtifact, String pathSeperator) {

		StringBuffer path = new StringBuffer();
		MDFObject parent = artifact;
		// A top-level object gives "", so its path is just separator plus its own name.
		if (parent.refImmediateComposite() == null) {
			return "";
		}
		if (parent.equals(upToArtifact)) {
			return "";
		}

		// The walk stops below upToArtifact, which is therefore left out. If upToArtifact is not
		// an ancestor, the walk reaches the topmost container, and that container is included.
		while (parent.refImmediateComposite() != null && !parent.refImmediateComposite().equals(upToArtifact)) {

			parent = parent.refImmediateComposite();
			String parentName = getArtifactName(parent);
			// A containing file is written as a folder. For example, "model.xml" becomes
			// "model.xml_folder".
			if (parent instanceof MDFFile) {
				parentName = parentName + FILE_IN_FILE_NAME_SUFFIX;
			}

			// Inserting at the front yields top-down order. For example, parents b then a give
			// "a/b/".
			path.insert(0, parentName + pathSeperator);
		}
		String result = path.toString();
		// If the loop ran zero times, for example when upToArtifact is the direct parent, the
		// result is the separator alone.
		if (result.endsWith(pathSeperator)) {
			// don't add the path separator at the end
			return pathSeperator + result.substring(0, result.length() - pathSeperator.length());
		}

		return pathSeperator + result;
	}
}
