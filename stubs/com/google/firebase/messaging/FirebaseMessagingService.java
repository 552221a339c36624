package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import messaging.MessagePayload;

/**
 * Stand-in for Firebase Cloud Messaging's service: the push host calls onMessageReceived with each
 * received message and onNewToken with each new push token.
 */
public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(MessagePayload message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
