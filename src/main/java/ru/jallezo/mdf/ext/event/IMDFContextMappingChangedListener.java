package ru.jallezo.mdf.ext.event;

/**
 * Is told when a replacement of a context UUID is added to or removed from the repository.
 */
public interface IMDFContextMappingChangedListener {

	void contextMappingChanged(MDFContextMappingEvent e);
}
