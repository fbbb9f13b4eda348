/*
 * One shared instance reachable through INSTANCE; the private constructor blocks any other
 * instances.
 */
package vellavex.mdf;

public class DummyProxy extends MDFObjectProxy
{
   private static final long serialVersionUID = 4030710189726392943L;

   public static final DummyProxy INSTANCE = new DummyProxy();
   
   private DummyProxy()
   {
      super("", "");
   }
}
