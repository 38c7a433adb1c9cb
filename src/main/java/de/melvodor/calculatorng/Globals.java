/*
 * Keeps one app-wide ExprParser TrigMode, starting as DEG, that setTrigMode can replace at any
 * time.
 */
package de.melvodor.calculatorng;

import android.app.Application;

/**
 * global class for application context
 */
public class Globals extends Application {
    private ExprParser.TrigMode trigMode = ExprParser.TrigMode.DEG;

    public ExprParser.TrigMode getTrigMode() {
        return trigMode;
    }

    public void setTrigMode(ExprParser.TrigMode tm) {
        trigMode = tm;
    }
}
