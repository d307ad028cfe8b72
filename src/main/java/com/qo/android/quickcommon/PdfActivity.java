/*
 * Base activity of the viewer: it hands the platform's touch events to the registered
 * TouchEventListener, a two-finger event as one event per finger and any other as a single event.
 */
package com.qo.android.quickcommon;

import android.app.Activity;
import android.view.MotionEvent;

import com.qo.android.multitouch.TouchEventListener;

public class PdfActivity extends Activity
{
   private TouchEventListener touchEventListener;

   public void setTouchEventListener(TouchEventListener listener)
   {
      touchEventListener = listener;
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev)
   {
      if (touchEventListener != null) {
         if (ev.getPointerCount() == 2) {
            touchEventListener.onMultiTouchEvent(fingerEvent(ev, 0), fingerEvent(ev, 1));
         } else {
            touchEventListener.onSingleTouchEvent(ev);
         }
      }
      return super.dispatchTouchEvent(ev);
   }

   /**
    * The event of one finger: the finger that went down or up gets its own down or up, the other
    * one a move.
    */
   private static MotionEvent fingerEvent(MotionEvent ev, int index)
   {
      int action;
      switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_POINTER_DOWN:
         action = ev.getActionIndex() == index ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
         break;
      case MotionEvent.ACTION_POINTER_UP:
         action = ev.getActionIndex() == index ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
         break;
      case MotionEvent.ACTION_CANCEL:
         action = MotionEvent.ACTION_CANCEL;
         break;
      default:
         action = MotionEvent.ACTION_MOVE;
      }
      return MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), action, ev.getX(index), ev.getY(index), ev.getMetaState());
   }
}
