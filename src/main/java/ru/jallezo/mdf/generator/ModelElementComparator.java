package ru.jallezo.mdf.generator;

import java.util.Comparator;

import javax.jmi.model.ModelElement;

public class ModelElementComparator implements Comparator<ModelElement> {
	public int compare(ModelElement o1, ModelElement o2) {
        // If either UUID is null, both elements are ordered by XMI id instead.
        if (o1.getUUID()==null || o2.getUUID()==null) {
            return o1.getXMIID().compareTo(o2.getXMIID());
        } else {
            return o1.getUUID().compareTo(o2.getUUID());
        }
	}
}
