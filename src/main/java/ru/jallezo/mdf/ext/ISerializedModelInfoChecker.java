package ru.jallezo.mdf.ext;

import java.util.Date;

/**
 * Interface that defines callback methods for checking validity of the objects that are contained in a serialized model.
 * The exception type that is used as a generic type is used for throwing unchecked errors and should be able to
 * represent the following states:
 * <ul>
 * <li>UUID is not valid</li>
 * <li>Model is not dynamic</li>
 * <li>DeltaIDs of any Outermost packages do not match</li>
 * <li>Serialized timestamp must be after the last modification timestamp of the outermost package</li>
 * </ul>
 *
 *
 * @param <T_Exception>
 *            The exception type to be thrown for idicating invalid objects.
 */
public interface ISerializedModelInfoChecker<T_Exception extends Exception> {

    /**
     * Checks that {@code uuid} is a valid model UUID.
     *
     * @param uuid
     *            UUID of a serialized model.
     *
     * @return {@code true} if {@code uuid} is a valid model UUID to be deserialized.
     */
    boolean checkModelUUID(String uuid);

    /**
     * Checks that {@code dynamicLoad} is a valid dynamic load for a serialized model.
     *
     * @param dynamicLoad
     *            dynamic load of the serialized model.
     *
     * @return {@code true} if {@code dynamicLoad} is dynamic-
     * @throws T_Exception
     *             if {@code dynamicLoad} is not found to be dynamic.
     */
    boolean checkDynamicLoad(boolean dynamicLoad) throws T_Exception;

    /**
     * Checks that {@code deltaId} is a valid delta id for a given serialized MDFOutermostPackage.
     *
     * @param deltaId
     *            The delta id of the outermost package of the serialized model.
     *
     * @return {@code true} if {@code deltaId} is a valid delta id to be deserialized..
     */
    boolean checkDeltaId(String deltaId);

    /**
     * Checks that {@code timestamp} is a valid serialization date for a serialized model.
     *
     * @param serializationDate
     *            Timestamp when a serialized model was saved in the database.
     *
     * @return {@code true} if {@code timestamp} is a valid serialization date to be deserialized.
     */
    public boolean checkSerializationDate(Date serializationDate);
}
