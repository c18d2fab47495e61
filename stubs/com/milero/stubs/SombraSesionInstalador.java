/*
 * Stand-in for a session of the system's package installer. Robolectric's session drops the bytes
 * written into it and answers a commit at once through the status receiver with no EXTRA_STATUS,
 * which no real installer does. This one keeps the bytes and the status receiver of the commit,
 * and does not answer by itself: the installer's answer comes later through that receiver, with
 * EXTRA_STATUS filled in, as the system sends it.
 */
package com.milero.stubs;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/** Sombra de PackageInstaller.Session: guarda lo escrito y el receptor del estado. */
@Implements(PackageInstaller.Session.class)
public class SombraSesionInstalador extends ShadowPackageInstaller.ShadowSession {

    private static final ByteArrayOutputStream escrito = new ByteArrayOutputStream();
    private static IntentSender receptor;

    @Implementation
    protected OutputStream openWrite(String nombre, long desde, long largo) {
        escrito.reset();
        return escrito;
    }

    @Implementation
    protected void commit(IntentSender estado) {
        receptor = estado;
    }

    /** Los bytes que recibió la última sesión. */
    public static byte[] escrito() {
        return escrito.toByteArray();
    }

    /** El receptor del estado de la última sesión confirmada: por él contesta el instalador. */
    public static IntentSender receptor() {
        return receptor;
    }

    @Resetter
    public static void reiniciar() {
        escrito.reset();
        receptor = null;
    }
}
