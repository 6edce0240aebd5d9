/*
 * Stand-in for the OneSignal push SDK: no push server delivers anything here. startInit's builder
 * keeps the notification-opened handler it is given, which is what a delivered notification would
 * be handed to.
 */
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public static NotificationOpenedHandler notificationOpenedHandler;

    public enum OSInFocusDisplayOption {
        None
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            if (handler != null) {
                notificationOpenedHandler = handler;
            }
        }
    }
}
