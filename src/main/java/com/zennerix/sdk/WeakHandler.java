package com.zennerix.sdk;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler on the creating thread's looper that holds its target weakly, so a pending message does
 * not keep a finished ad alive. Each message goes to the target's handleMsg.
 */
public class WeakHandler extends Handler {

    public interface IHandler {
        void handleMsg(Message msg);
    }

    private WeakReference<IHandler> target;

    /**
     * Binds to the creating thread's looper, so that thread must have one.
     */
    public WeakHandler(IHandler handler) {
        target = new WeakReference<IHandler>(handler);
    }

    @Override
    public void handleMessage(Message msg) {
        IHandler handler = target.get();
        // Null once the target has been collected; the message is then dropped.
        if (handler != null) {
            handler.handleMsg(msg);
        }
    }
}
