/*
 * Keeps the radio alive as an ongoing call by registering a self-managed phone account and asking
 * the TelecomManager to place an outgoing call on it. The system answers through
 * onCreateOutgoingConnection, which builds an already active Conexion and stores it in the shared
 * static actual. colgar, Conexion.onDisconnect and the failure callback clear actual, and activa
 * reports whether it is set.
 */
package com.zentaza.reparto;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

// Llamada VoIP autogestionada que mantiene la radio como llamada en curso
public class LlamadaRadio extends ConnectionService {

    // cuenta única y autogestionada de la app
    static PhoneAccountHandle cuenta(Context ctx) {
        return new PhoneAccountHandle(
            new ComponentName(ctx, LlamadaRadio.class), "nodcom-radio");
    }

    // Conexión en curso; llamar() es idempotente: devuelve true si ya
    // hay una, false si falta el TelecomManager o el sistema rechaza la
    // llamada.
    static volatile Conexion actual;

    static boolean llamar(Context ctx) {
        try {
            TelecomManager tm = ctx.getSystemService(TelecomManager.class);
            if (tm == null) return false;
            tm.registerPhoneAccount(PhoneAccount.builder(
                    cuenta(ctx), "NodCom radio")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build());
            // The account is registered again before this check, so a repeated call while a
            // connection exists returns true without placing a second call.
            if (actual != null) return true;
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                cuenta(ctx));
            tm.placeCall(Uri.fromParts("nodcom", "radio", null), extras);
            // True only means the request was handed over; actual is set later by
            // onCreateOutgoingConnection, or cleared by onCreateOutgoingConnectionFailed.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void colgar() {
        Conexion c = actual;
        // Cleared before disconnecting, so activa already reports false while the connection is
        // being torn down.
        actual = null;
        if (c != null) {
            c.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            c.destroy();
        }
    }

    static boolean activa() {
        return actual != null;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle handle,
            ConnectionRequest request) {
        Conexion c = new Conexion();
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        c.setAudioModeIsVoip(true);
        c.setAddress(request.getAddress(),
            TelecomManager.PRESENTATION_ALLOWED);
        c.setCallerDisplayName("NodCom radio",
            TelecomManager.PRESENTATION_ALLOWED);
        // Set active right away, since there is no remote side that has to answer.
        c.setActive();
        actual = c;
        return c;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle handle,
            ConnectionRequest request) {
        actual = null;
    }

    static class Conexion extends Connection {
        @Override
        public void onCallAudioStateChanged(CallAudioState state) {
            // si hay bluetooth disponible, el audio va por él
            if ((state.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH)
                    != 0 && state.getRoute()
                    != CallAudioState.ROUTE_BLUETOOTH) {
                setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
            }
        }

        @Override
        public void onDisconnect() {
            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            destroy();
            // Clears actual only if it still points here, so a newer connection stored after this
            // one is kept.
            if (actual == this) actual = null;
        }

        @Override
        public void onAbort() {
            onDisconnect();
        }
    }
}
