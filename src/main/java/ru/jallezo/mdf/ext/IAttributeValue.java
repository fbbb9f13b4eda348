package ru.jallezo.mdf.ext;

/**
 * One recorded attribute change: the attribute, its value before and its value after the change.
 */
public interface IAttributeValue {

    public String getAttributeName();

    public Object getAttributeOldValue();

    public Object getAttributeNewValue();
}
