/*
 * Turns pairs of finger events into a pinch-zoom result. The first call to onMultiTouchEvent
 * starts a gesture and records the finger distance. Later paired moves store the latest two
 * events. An up or cancel on either finger computes the end distance and notifies either the PDF
 * listener with a scale or the ZoomListener with a whole-step count. Results are posted to the
 * bound view, so nothing is delivered until a view is set.
 */
package com.qo.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

import com.qo.android.quickcommon.zoom.ZoomListener;
import com.qo.logger.Log;

public class TouchEventListener
{
   /**
    * Shared by the start, move and end phases; it is reset to false when a gesture ends.
    */
   private boolean multitouchStarted;
   private float startDistance;
   /**
    * Latest pair of MOVE events, read by makeMultitouch, so a paired move or a setMTEndFingers
    * call must come before a gesture ends.
    */
   private MotionEvent endFirstFinger, endSecondFinger;

   private View bindedView;
   private ZoomListener zoomListener;
   private QOMultitouchGestureDetector.OnMultitouchGestureListener pdfListener;

   public TouchEventListener(View _bindedView, ZoomListener _zoomListener)
   {
      this.bindedView = _bindedView;
      this.zoomListener = _zoomListener;

   }

   /**
    * Finishes a started multitouch gesture when a single up or cancel event arrives
    * 
    * @param event
    *            the single touch event
    */
   public void onSingleTouchEvent(MotionEvent event)
   {
      Log.debug("onSingleTouchEvent event  " + event.toString());
      if (event.getAction() == MotionEvent.ACTION_UP
            || event.getAction() == MotionEvent.ACTION_CANCEL) {
         if (this.isMultitouchStarted()) {
            // The same event is passed as both fingers only to reach the end branch; the end
            // distance still comes from the stored move pair.
            onMultiTouchEvent(event, event);
         }
      }
   }

   public void onMultiTouchEvent(MotionEvent ev0, MotionEvent ev1)
   {
      Log.debug("onMultiTouchEvent ev0 " + ev0.toString() + " ev1 " + ev1.toString());
      // if it's MT start
      if (!isMultitouchStarted()) {
         // setting flags
         this.setMultitouchStarted(true);
         // save start parameters
         startDistance = (float) Math.hypot(ev0.getX() - ev1.getX(), ev0.getY() - ev1.getY());
         Log.debug("startDistance " + startDistance);
      } else {
         // if it's MT move just remember the latest finger events
         if (ev0.getAction() == MotionEvent.ACTION_MOVE
               && ev1.getAction() == MotionEvent.ACTION_MOVE) {
            endFirstFinger = ev0;
            endSecondFinger = ev1;
         }
         // if it's MT end
         if (ev0.getAction() == MotionEvent.ACTION_UP
               || ev0.getAction() == MotionEvent.ACTION_CANCEL
               || ev1.getAction() == MotionEvent.ACTION_UP
               || ev1.getAction() == MotionEvent.ACTION_CANCEL) {

            makeMultitouch();
            // stop process
            this.setMultitouchStarted(false);
         }
      }
   }

   /**
    * makeMultitouch - it notify listener by events
    */
   private void makeMultitouch()
   {
      // MT parameters are ready - using it
      // example: "to bigger the distance" mean "zoom in"
      
      float endDistance = (float) Math.hypot(endFirstFinger.getX() - endSecondFinger.getX(), endFirstFinger.getY() - endSecondFinger.getY());
      Log.debug("endDistance " + endDistance);
      Log.debug("startDistance " + startDistance);
      // Whole zoom steps, rounded to the nearest step. Start 100 and end 250 give 2.5+0.5=3.0, so
      // by=2. Start 200 and end 100 give 2.0+0.5=2.5, truncated to 2, so by=-1. Start 100 and end
      // 120 give 1.7, so by=0 and nothing is sent.
      int by;
      if (startDistance > endDistance) {
         float distanceForChangingZoom = (startDistance / endDistance + 0.5f);
         by = 1 - (int) distanceForChangingZoom;
      } else {
         float distanceForChangingZoom = (endDistance / startDistance + 0.5f);
         by = (int) distanceForChangingZoom - 1;
      }
            
      if (pdfListener != null) {
         // The PDF path ignores by and receives end/start + 0.5: halving the distance yields 1.0,
         // and doubling it yields 2.5.
         this.dispatchPdfZoomMultitouchEvent(endDistance / startDistance + 0.5f);
      } else if (by != 0) {
         // send events
         dispatchZoomMultitouchEvent(by);
      }
   }

   public void setMultitouchStarted(boolean multitouchStarted)
   {
      this.multitouchStarted = multitouchStarted;
   }

   public boolean isMultitouchStarted()
   {
      return multitouchStarted;
   }

   public void dispatchZoomMultitouchEvent(final int by)
   {
      if (bindedView != null && zoomListener != null) {

         // The zoom runs on the view's UI thread; without a bound view the event is dropped.
         bindedView.post(new Runnable() {
            @Override
            public void run()
            {
               zoomListener.dispatchMultiTouchEvent(by);
            }
         });
      }
   }

   public void dispatchPdfZoomMultitouchEvent(final float scale)
   {
      if (bindedView != null && pdfListener != null) {
         bindedView.post(new Runnable() {

            @Override
            public void run()
            {
               Log.debug("pdf onZoom scale=" + scale);
               // The finger fields are read when the runnable runs, not when it was posted.
               pdfListener.onZoom(endFirstFinger, endSecondFinger, scale);
            }
         });
      }
   }

   public void setPdfListener(QOMultitouchGestureDetector.OnMultitouchGestureListener pdfListener)
   {
      this.pdfListener = pdfListener;
   }

   public void setBindedView(View _bindedView)
   {
      Log.debug("set view=" + _bindedView);
      this.bindedView = _bindedView;
   }

   public void setMTEndFingers(MotionEvent ev0, MotionEvent ev1)
   {

      // Overwrites the same pair that paired ACTION_MOVE events set.
      this.endFirstFinger = ev0;
      this.endSecondFinger = ev1;
   }

}
