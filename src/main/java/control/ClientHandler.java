package control;

import android.content.Context;
import android.util.Log;

import app.bridge.NavDispatcher;
import app.bridge.TinyHttpServer;

import java.net.Socket;

import nav.NavCallback;

/** Mode 5: serve one HTTP connection, then close it. Mode 4: open Vietmap, errors to the callback. */
public final class ClientHandler implements Runnable {
    public final Object target;
    public final int mode;
    public final Object arg;

    public ClientHandler(Object target, int mode, Object arg) {
        this.target = target;
        this.mode = mode;
        this.arg = arg;
    }

    @Override
    public final void run() {
        if (mode == 5) {
            Socket socket = (Socket) arg;
            try {
                ((TinyHttpServer) target).handleClient(socket);
            } finally {
                try { socket.close(); } catch (Exception ignored) {}
            }
            return;
        }
        try {
            NavDispatcher.launchVietmap((Context) target);
        } catch (Exception e) {
            Log.w("NavDispatcher", "launchVietmap failed", e);
            if (arg != null) ((NavCallback) arg).onError(e.getMessage());
        }
    }
}
