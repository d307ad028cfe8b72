/*
 * Answers what the device can do from the values VersionHelper.init recorded.
 */
package com.qo.android.utils;

public class FeatureHelper
{
   /* the first SDK level (Eclair) whose MotionEvent carries several pointers */
   private static final int SDK_MULTI_POINTER = 5;

   /**
    * True only where one of the two engines applies, so QOMultitouchGestureDetector always gets
    * an engine.
    */
   public static boolean hasMultiTouch()
   {
      return hasMultiTouchByZing() || hasMultiTouchByDellFbw();
   }

   /**
    * The device engine com.qo.android.zing.MultiTouchEngine, where that class is present.
    */
   public static boolean hasMultiTouchByZing()
   {
      try {
         Class.forName("com.qo.android.zing.MultiTouchEngine");
         return true;
      } catch (ClassNotFoundException e) {
         return false;
      }
   }

   /**
    * The platform's own pointer events, which PdfActivity hands to its TouchEventListener.
    */
   public static boolean hasMultiTouchByDellFbw()
   {
      return VersionHelper.sdkLevel >= SDK_MULTI_POINTER && VersionHelper.multiTouchFeature;
   }

   /**
    * False: ZoomListener then shows the zoom controls after a tap and lets its timer hide them,
    * rather than showing them on every touch down.
    */
   public static boolean hasZoomAtStartOfPanning()
   {
      return false;
   }

   /**
    * False: no extra thread waits for the end of a fling to show the controls again.
    */
   public static boolean hasZoomAtEndOfPanning()
   {
      return false;
   }
}
