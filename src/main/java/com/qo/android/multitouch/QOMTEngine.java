/*
 * Contract for a multitouch engine: register a TouchEventListener, initialize it with a Context,
 * and later stop it.
 */
package com.qo.android.multitouch;

import android.content.Context;

public interface QOMTEngine
{
   void setListener(TouchEventListener _listener);
   
   void initEngine(Context _context);
   
   void stop();
}
