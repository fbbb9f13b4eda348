/*
 * Writes interface method signatures for a collection of MOF operations, one per operation, each
 * ended through finish. generateSignature builds the argument list and the throws clause in two
 * buffers, then emits "public <return> <name>(<args>) throws <exceptions>". The buffers are
 * emptied after each signature, so the same two are shared across operations. finish is protected,
 * so a subclass can replace the closing ";" with other output, such as a method body.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.jmi.model.DirectionKindEnum;
import javax.jmi.model.MofException;
import javax.jmi.model.Operation;
import javax.jmi.model.Parameter;

import ru.jallezo.mdf.generator.impl.CommonState;

public class GenTemplateOperation extends GenMMInterfaceWriter
{

  protected JMIUtil jmi;
  protected Collection operations;

  private StringBuffer paramBuf;
  private StringBuffer excepBuf;

  public GenTemplateOperation(CommonState state, Collection operations) throws IOException
  {
    super(state);
    jmi = state.jmi;

    // The operations are copied into a new list when the writer is created.
    this.operations = new ArrayList(operations);
    paramBuf = new StringBuffer();
    excepBuf = new StringBuffer();
  }

  public void generate()
  {
    for (Iterator iterator = operations.iterator(); iterator.hasNext();)
    {
      Operation operation = (Operation) iterator.next();
      generateSignature(operation);
      finish();
    }
  }

  private void generateSignature(Operation operation)
  {
    // Stays void unless a parameter with RETURN_DIR direction is found; if there are several, the
    // last one wins.
    String retType = "void ";

    for (Iterator iterator = operation.getContents().iterator(); iterator.hasNext();)
    {
      Object el = iterator.next();
      if (el instanceof Parameter)
      {
        Parameter p = (Parameter) el;
        if (p.getDirection() == DirectionKindEnum.RETURN_DIR)
        {
          retType = jmi.type(p.getType()) + " ";
        } else
        {
          if (JMIUtil.isMultiple(p))
          {
            paramBuf.append(colType(p));
          } else
          {
            paramBuf.append(jmi.type(p.getType()));
          }
          paramBuf.append(" ");
          paramBuf.append(p.getName());
          paramBuf.append(", ");
        }
      } else if (el instanceof MofException)
      {
        MofException ex = (MofException) el;
        excepBuf.append(jmi.type(ex));
        excepBuf.append(", ");
      }
    }
    // Every argument was followed by ", ", so dropping the last two characters turns "A a, B b, "
    // into "A a, B b". An empty buffer is left as it is.
    if (paramBuf.length() > 2)
    {
      paramBuf.delete(paramBuf.length() - 2, paramBuf.length());
    }
    // JmiException is always appended last, so the throws clause is never empty; with exceptions
    // E1 and E2 it reads "E1, E2, javax.jmi.reflect.JmiException".
    excepBuf.append("javax.jmi.reflect.JmiException");

    sline("public " + retType + getName(operation) + "(" + paramBuf + ") throws " + excepBuf);

    paramBuf.delete(0, paramBuf.length());
    excepBuf.delete(0, excepBuf.length());
  }


  protected void finish()
  {
    println(";");
  }
}
