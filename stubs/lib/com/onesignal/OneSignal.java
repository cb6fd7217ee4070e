/*
 * init starts nothing here, while OneSignal's registers the device for push notifications.
 */
package com.onesignal;

import android.content.Context;

/**
 * Stand-in for OneSignal 3: the startInit builder chain accepts its calls and starts nothing.
 */
public final class OneSignal {
    private OneSignal() {
    }

    public enum OSInFocusDisplayOption {
        Notification
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
        }
    }
}
