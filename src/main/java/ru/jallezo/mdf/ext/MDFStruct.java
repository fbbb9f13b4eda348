package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefStruct;

/**
 * A structure value of a generated metamodel. Two structs can only be equal if their
 * {@link #refTypeName()} lists are equal.
 */
public interface MDFStruct extends RefStruct {
}
