/*
 * Logging front end shared by the libraries: every call goes to android.util.Log under one tag.
 */
package com.qo.logger;

public class Log {

   private static final String TAG = "QO";

   public static void debug(String msg)
   {
      android.util.Log.d(TAG, msg);
   }

   public static void log(String msg)
   {
      android.util.Log.i(TAG, msg);
   }

   public static void warn(String msg)
   {
      android.util.Log.w(TAG, msg);
   }

   public static void error(String msg, Throwable t)
   {
      android.util.Log.e(TAG, msg, t);
   }
}
