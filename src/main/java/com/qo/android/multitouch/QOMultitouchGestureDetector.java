/*
 * Connects a multitouch engine to a PDF zoom listener when the device supports multitouch. The
 * constructor picks an engine from feature checks, wraps the caller's listener in a
 * TouchEventListener, registers that listener with the engine and with an owning PdfActivity, and
 * then initializes the engine. onTouchEvent binds the render view to the listener on first use,
 * because zoom results are posted to that view, and it reports whether a gesture is in progress.
 * onStop stops the engine.
 */
package com.qo.android.multitouch;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.qo.android.base.ResourceHelper;
import com.qo.android.quickcommon.PdfActivity;
import com.qo.android.utils.FeatureHelper;
import com.qo.android.utils.VersionHelper;
import com.qo.logger.Log;

public class QOMultitouchGestureDetector
{
   public interface OnMultitouchGestureListener
   {
      boolean onZoom(MotionEvent e0, MotionEvent e1, float scale);
   }

   private QOMTEngine engine;

   private TouchEventListener internalListener;
   private Context context;
   private View view;

   /**
    * deprecated - please use {@link #QOMultitouchGestureDetector(Context, OnMultitouchGestureListener)} instead
    */
   @Deprecated
   public QOMultitouchGestureDetector(OnMultitouchGestureListener listener)
   {
   };

   public QOMultitouchGestureDetector(Context c, OnMultitouchGestureListener listener)
   {
      this.context = c;
      Log.debug("QOMultitouchGestureDetector context=" + c.toString() + " listener=" + listener.toString());
      VersionHelper.init(context);

      if (FeatureHelper.hasMultiTouch()) {
         try {
            if (FeatureHelper.hasMultiTouchByZing()) {
               // A reflection failure here jumps to the catch blocks before internalListener is
               // created, so it stays null and onTouchEvent returns false.
               engine = MultiTouchHelper.getEngine();
            } else if (FeatureHelper.hasMultiTouchByDellFbw()) {
               // The engine built here has methods that do nothing, so the setListener, initEngine
               // and stop calls below have no effect on this branch.
               this.engine = new QOMTEngine() {

                  @Override
                  public void stop()
                  {
                  }

                  @Override
                  public void setListener(TouchEventListener _listener)
                  {
                  }

                  @Override
                  public void initEngine(Context _context)
                  {
                  }
               };

               ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                     | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            
            // set listener to MT process
            internalListener = new TouchEventListener(null, null);
            internalListener.setPdfListener(listener);
            
            if (context instanceof PdfActivity) {
               ((PdfActivity)context).setTouchEventListener(internalListener);
            }
            
            
            engine.setListener(internalListener);

            engine.initEngine(context);

         } catch (IllegalAccessException e) {
            Log.error("initMT: ", e);
         } catch (InstantiationException e) {
            Log.error("initMT: ", e);
         } catch (ClassNotFoundException e) {
            Log.error("initMT: ", e);
         }
         Log.debug("initMTZoom called, listener=" + listener.toString());
      }
   }

   public boolean onTouchEvent(MotionEvent event)
   {
      if (internalListener == null) {
         return false;
      }
      if (view == null) {
         // Looked up once on the first touch and then cached; the cast requires the context to be
         // an Activity.
         view = ((Activity) context).findViewById(ResourceHelper.getViewId("cer_render_view"));
         internalListener.setBindedView(view);
      }
      
      // True from the first two-finger event until an up or cancel ends that gesture.
      return internalListener.isMultitouchStarted();
   }

   public void onStop()
   {
      // Null when multitouch is unsupported or the engine failed to load.
      if (engine != null) {
         engine.stop();
      }
   }
}
