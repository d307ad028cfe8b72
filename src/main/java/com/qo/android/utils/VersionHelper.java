/*
 * Records what the running device is: its SDK level and whether it reports multitouch.
 * FeatureHelper answers from these values, so init must run before it is asked.
 */
package com.qo.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class VersionHelper
{
   static int sdkLevel;
   static boolean multiTouchFeature;

   public static void init(Context context)
   {
      sdkLevel = Build.VERSION.SDK_INT;
      PackageManager pm = context.getPackageManager();
      multiTouchFeature = pm != null && pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
   }
}
