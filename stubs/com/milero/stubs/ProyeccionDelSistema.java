/*
 * Stand-in for the screen and the system's media-projection service. Robolectric has neither: the
 * consent intent builds, but getMediaProjection gives null for an answer that lacks the system's
 * projection token. This class is that service: consentimiento is the consent answer carrying its
 * token, so the app's MediaProjection is real, and Robolectric's DisplayManagerGlobal makes the
 * virtual display. The screen posts the RGBA frames that the caller hands it into that display's
 * surface, through the frames piece (Cuadros); detenerDesdeElSistema stops the projection as the
 * system would. The nested shadow of VirtualDisplay only notes each display that is made.
 */
package com.milero.stubs;

import android.content.Intent;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** El servicio de proyección del sistema y su pantalla. */
public class ProyeccionDelSistema extends IMediaProjection.Stub {

    /** La última proyección concedida y la última pantalla virtual creada. */
    private static volatile ProyeccionDelSistema concedida;
    private static volatile VirtualDisplay pantalla;

    private final List<IMediaProjectionCallback> avisos = new CopyOnWriteArrayList<>();

    /** La respuesta del aviso de consentimiento cuando el usuario acepta: lleva el token. */
    public static Intent consentimiento() {
        concedida = new ProyeccionDelSistema();
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, concedida);
        return new Intent().putExtras(extras);
    }

    /** La pantalla muestra un cuadro RGBA: llega a la superficie de la pantalla virtual viva. */
    public static void mostrar(byte[] rgba, int avanceFila) {
        VirtualDisplay viva = pantalla;
        if (viva == null || viva.getToken() == null || viva.getSurface() == null) return;
        Cuadros.publicar(viva.getSurface(), Cuadros.plano(ByteBuffer.wrap(rgba), avanceFila, 4));
    }

    /** El sistema termina la proyección concedida, como cuando el usuario la corta. */
    public static void detenerDesdeElSistema() throws RemoteException {
        concedida.stop();
    }

    @Override
    public void start(IMediaProjectionCallback aviso) {
        avisos.add(aviso);
    }

    @Override
    public void stop() throws RemoteException {
        for (IMediaProjectionCallback aviso : avisos) aviso.onStop();
        avisos.clear();
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int marcas) {
        return marcas;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback aviso) {
        avisos.add(aviso);
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback aviso) {
        avisos.remove(aviso);
    }

    @Override
    public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie galleta) {
    }

    @Override
    public void setTaskId(int tarea) {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void notifyVirtualDisplayCreated(int pantalla) {
    }

    /** Sombra de VirtualDisplay: anota la pantalla virtual que crea DisplayManagerGlobal. */
    @Implements(VirtualDisplay.class)
    public static class Pantallas {
        @RealObject
        private VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display,
                IVirtualDisplayCallback token, Surface superficie) {
            Shadow.invokeConstructor(VirtualDisplay.class, real,
                    ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(Display.class, display),
                    ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ClassParameter.from(Surface.class, superficie));
            pantalla = real;
        }

        @Resetter
        public static void reiniciar() {
            concedida = null;
            pantalla = null;
        }
    }
}
