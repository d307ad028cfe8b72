/*
 * Creates a multitouch engine by loading a class by name through reflection; any reflection
 * failure propagates to the caller.
 */
package com.qo.android.multitouch;

public class MultiTouchHelper {

   public static QOMTEngine getEngine() throws IllegalAccessException, InstantiationException, ClassNotFoundException
   {
      return (QOMTEngine) (Class.forName("com.qo.android.zing.MultiTouchEngine").newInstance());
   }
}
