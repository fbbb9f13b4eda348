package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.Collection;

import ru.jallezo.mdf.generator.jmi.GenTemplateOperation;

/**
 * Operation generator that finishes each operation with a java code block.
 */
public class GenImplOperation extends GenTemplateOperation {
  public GenImplOperation(CommonState state, Collection c) throws IOException {
    super(state, c);
  }

  /**
   * Ends each generated operation with a Java code block rather than the default ending.
   */
  @Override
  protected void finish() {
    block();
  }
}// GenImplOperation
