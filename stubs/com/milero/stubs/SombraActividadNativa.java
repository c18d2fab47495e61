/*
 * Stand-in for the loading of the app's native core. NativeActivity.onCreate casts the class loader
 * to a dalvik one and loads the native library, neither of which exists under Robolectric. This
 * shadow runs Activity.onCreate and skips the native load, so Actividad starts; the native
 * lifecycle calls that NativeActivity makes afterwards do nothing here.
 */
package com.milero.stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/** Sombra de NativeActivity: arranca la actividad sin cargar el núcleo nativo. */
@Implements(NativeActivity.class)
public class SombraActividadNativa extends ShadowActivity {

    @RealObject
    private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle guardado) {
        reflector(DeActividad.class, real).onCreate(guardado);
    }

    /** El onCreate original de Activity. */
    @ForType(Activity.class)
    interface DeActividad {
        @Direct
        void onCreate(Bundle guardado);
    }
}
