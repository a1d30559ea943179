package ru.talvovan.app_288000025840.utils;

import app.animation.Logger;

/** Schedules the reminders' alarms; the reminders come with their own screens. */
public class Alarmer {
    public static void scheduleAll() {
        Logger.info("ALARMER", "scheduleAll");
    }
}
