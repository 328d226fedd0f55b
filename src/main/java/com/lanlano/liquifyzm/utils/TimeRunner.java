package com.lanlano.liquifyzm.utils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports the 12-hour wall clock (hours, two-digit minutes, AM/PM) about once a second from a
 * background daemon timer. run() starts the timer and returns at once; callers move the callback
 * to the UI thread themselves.
 */
public class TimeRunner {

    private static final long TICK_MILLIS = 1000;

    private final TimeChangeListener listener;

    public TimeRunner(TimeChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        Timer timer = new Timer("TimeRunner", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Calendar now = Calendar.getInstance();
                int hour = now.get(Calendar.HOUR);
                String hours = String.valueOf(hour == 0 ? 12 : hour);
                String minutes = String.format(Locale.US, "%02d", now.get(Calendar.MINUTE));
                String amPm = now.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";

                listener.OnTimeChanged(hours, minutes, amPm);
            }
        }, 0, TICK_MILLIS);
    }

    public interface TimeChangeListener {
        void OnTimeChanged(String hours, String minutes, String amPm);
    }
}
