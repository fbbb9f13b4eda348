package com.elredor.generalStore.model;

/**
 * The result a structured sync checker reports for the structure it checked; checkers extend it
 * with what they found.
 */
public class MDFStructureInfo {
}
