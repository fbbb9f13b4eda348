package com.elredor.generalStore.tools.m2m.utility;

import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collections;
import java.util.Set;

import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Looks up metamodel information (classes and their references) by namespace URI and class name
 * through the model bridge of a repository.
 */
public final class GMetaModelUtilities {

    private static final GMetaModelUtilities INSTANCE = new GMetaModelUtilities();

    private GMetaModelUtilities() {
    }

    /**
     * @return the utilities for MDF metamodels.
     */
    public static GMetaModelUtilities getGM2MMetaModelUtilities() {
        return INSTANCE;
    }

    /**
     * @return the metaclass of the given name in the package of the namespace URI, null when the
     *         bridge does not know it.
     */
    private MofClass getMofClass(String nsUri, String classifierName, IModelBridge<?, ?, ?, ?> bridge) {
        Class<? extends RefObject> interfaceClass = bridge.getClassFromLocalName(classifierName, nsUri);
        if (interfaceClass == null || !MDFObject.class.isAssignableFrom(interfaceClass)) {
            return null;
        }
        return MDFObjectUtil.getMetaObject(interfaceClass.asSubclass(MDFObject.class),
                (MDFOutermostPackage) bridge.getGenericExtend());
    }

    /**
     * @return the role names of the references of the class and its supertypes.
     */
    @SuppressWarnings("unchecked")
    public Set<String> getRoleNamesForClassifierName(String nsUri, String classifierName, IModelBridge<?, ?, ?, ?> bridge) {
        MofClass mofClass = getMofClass(nsUri, classifierName, bridge);
        if (mofClass == null) {
            return Collections.emptySet();
        }
        return MDFObjectUtil.getAllReferences(mofClass, true);
    }

    /**
     * @return the reference of the given role name of the class or its supertypes, or null.
     */
    public Reference getReferenceForRoleNameAndClassifier(String nsUri, String classifierName, String roleName,
            IModelBridge<?, ?, ?, ?> bridge) {
        MofClass mofClass = getMofClass(nsUri, classifierName, bridge);
        if (mofClass == null) {
            return null;
        }
        for (Reference reference : MDFObjectUtil.getAllReferences(mofClass)) {
            if (reference.getName().equals(roleName)) {
                return reference;
            }
        }
        return null;
    }
}
