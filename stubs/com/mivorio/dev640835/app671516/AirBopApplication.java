/*
 * Stand-in for the AirBop push service's application base class. No push service runs here: it is
 * the plainest Application that lets the app start.
 */
package com.mivorio.dev640835.app671516;

import android.app.Application;

public class AirBopApplication extends Application {
}
