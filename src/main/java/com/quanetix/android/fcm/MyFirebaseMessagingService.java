package com.quanetix.android.fcm;

/**
 * Push messages are not received in this build (no push service); this class only names the
 * notification actions that NotifActivity handles.
 */
public class MyFirebaseMessagingService {

    public enum NotificationAction { SYNC, FORU, CUSTOM_URI }
}
