/*
 * Carries a title and a message, both fixed at construction, for a subscriber to show or log.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted when the settings' key check fails.
 */
public class SettingsFailureEvent {
    private final String title;
    private final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
