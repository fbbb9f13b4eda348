package com.elredor.generalStore.model.transfer;

/**
 * TODO
 */
public class Messages {
}
