package javax.jmi.primitivetypes;

import javax.jmi.reflect.RefPackage;

/**
 * The package of the MOF primitive types (Boolean, Integer, Long, Float,
 * Double, String). It is nested in the outermost package of the MOF Model.
 */
public interface PrimitiveTypesPackage extends RefPackage {
}
