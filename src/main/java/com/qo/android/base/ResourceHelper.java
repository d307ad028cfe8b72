/*
 * Looks resource ids up by name in the application's R class, so library code can reach the
 * application's resources without compiling against it.
 */
package com.qo.android.base;

public class ResourceHelper
{
   private static final String R_CLASS = "com.qo.android.am.pdflib.R$";

   private static int getId(String type, String name)
   {
      try {
         return Class.forName(R_CLASS + type).getField(name).getInt(null);
      } catch (Exception e) {
         throw new IllegalArgumentException("no " + type + " resource " + name, e);
      }
   }

   public static int getStringId(String name)
   {
      return getId("string", name);
   }

   public static int getLayoutId(String name)
   {
      return getId("layout", name);
   }

   public static int getDrawableId(String name)
   {
      return getId("drawable", name);
   }

   public static int getViewId(String name)
   {
      return getId("id", name);
   }
}
