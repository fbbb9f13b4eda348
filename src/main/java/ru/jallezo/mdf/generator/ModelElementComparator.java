package ru.jallezo.mdf.generator;

import java.util.Comparator;

import javax.jmi.model.ModelElement;

public class ModelElementComparator implements Comparator<ModelElement> {
	public int compare(ModelElement o1, ModelElement o2) {
        // Elements without a UUID come first and are ordered by XMI id among themselves.
        if (o1.getUUID()==null || o2.getUUID()==null) {
            if (o1.getUUID()!=null) return 1;
            if (o2.getUUID()!=null) return -1;
            return o1.getXMIID().compareTo(o2.getXMIID());
        } else {
            return o1.getUUID().compareTo(o2.getUUID());
        }
	}
}
