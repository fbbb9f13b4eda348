package ru.jallezo.mdf.impl.mdfobject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;

/**
 * Finds the nearest common composite parent of two objects (an object counts as its own parent)
 * and the reuse units each object belongs to below that parent: the reuse units whose core or
 * boundary holds the object or one of its parents up to, not including, the common parent.
 */
public class NearestCommonParentFinder
{
	private final MDFObject _nearestCommonParent;

	private final Set<MDFReuseUnit> _reuseUnitsOfSource;

	private final Set<MDFReuseUnit> _reuseUnitsOfTarget;

	public NearestCommonParentFinder(MDFObject source, MDFObject target)
	{
		List<MDFObject> sourcePath = pathToRoot(source);
		Set<MDFObject> sourceParents = new HashSet<MDFObject>(sourcePath);
		List<MDFObject> targetPath = new ArrayList<MDFObject>();
		MDFObject commonParent = null;
		for (MDFObject parent = target; parent != null; parent = parent.refImmediateComposite())
		{
			if (sourceParents.contains(parent))
			{
				commonParent = parent;
				break;
			}
			targetPath.add(parent);
		}
		_nearestCommonParent = commonParent;
		_reuseUnitsOfSource = collectReuseUnits(sourcePath, commonParent);
		_reuseUnitsOfTarget = collectReuseUnits(targetPath, commonParent);
	}

	private static List<MDFObject> pathToRoot(MDFObject object)
	{
		List<MDFObject> path = new ArrayList<MDFObject>();
		for (MDFObject parent = object; parent != null; parent = parent.refImmediateComposite())
		{
			path.add(parent);
		}
		return path;
	}

	private static Set<MDFReuseUnit> collectReuseUnits(List<MDFObject> path, MDFObject commonParent)
	{
		Set<MDFReuseUnit> reuseUnits = new LinkedHashSet<MDFReuseUnit>();
		for (MDFObject object : path)
		{
			if (object == commonParent)
			{
				break;
			}
			reuseUnits.addAll(object.mdfGetCoreOfReuseUnits());
			reuseUnits.addAll(object.mdfGetBoundaryOfReuseUnits());
		}
		return reuseUnits;
	}

	/**
	 * @return the nearest common parent, null if the objects have none
	 */
	public MDFObject getNearestCommonParent()
	{
		return _nearestCommonParent;
	}

	public Set<MDFReuseUnit> getReuseUnitsOfSource()
	{
		return _reuseUnitsOfSource;
	}

	public Set<MDFReuseUnit> getReuseUnitsOfTarget()
	{
		return _reuseUnitsOfTarget;
	}
}
