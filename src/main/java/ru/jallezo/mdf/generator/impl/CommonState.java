/*
 * Bundles the generator, its JMI helper, an optional character buffer, an iteration number and an
 * indent level into one immutable object, which the operation generator receives through its
 * constructor.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.CharArrayWriter;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

public class CommonState {
  public final GenMM _generator;
  public final CharArrayWriter _charArray;
  public final JMIUtil jmi;
  public final int _iterNum;
  public final int _indentLevel;

  public CommonState(GenMM generator, JMIUtil jmi) {
    // The short form leaves the buffer null and both counters at zero.
    this(generator, jmi, null, 0, 0);
  }

  public CommonState(GenMM generator, JMIUtil jmi, 
                     CharArrayWriter charArray, 
                     int iterNum, 
                     int indentLevel)
  {
    _generator = generator;
    this.jmi = jmi;
    _charArray = charArray;
    _iterNum = iterNum;
    _indentLevel = indentLevel;
  }
}// CommonState
