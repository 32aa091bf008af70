package com.garvarel.watchdog;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 * Facade类集中 widget的入口可以直接写在onReceive中 继承自AppWidgetProvider的Receiver
 */
public class WatchDogProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Update each requested appWidgetId
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Get the layout for the App Widget and attach an on-click listener
            // to the button

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            updateImageState(context, views);

            PendingIntent pending;
            // if sensor is null then start activity, otherwise register
            // broadcast
            if (CheckSensor(context)) {
                final Intent intent = new Intent("com.garvarel.watchdog.action.SWITCH_WATCHDOG_WIDGET");
                // Request code 0 with FLAG_UPDATE_CURRENT: every widget instance shares one
                // PendingIntent, which stays live for all of them.
                pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                final Intent intent = new Intent(context, Main.class);
                // Flags 0 reuses a matching PendingIntent if one already exists instead of
                // replacing it.
                pending = PendingIntent.getActivity(context, 0, intent, 0);
            }
            views.setOnClickPendingIntent(R.id.widget_icon, pending);

            // Tell the AppWidgetManager to perform an update on the current app
            // widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("com.garvarel.watchdog.action.UPDATE_WATCHDOG_WIDGET".equals(intent.getAction())) {
            // updates the state of widget: 1.lock 2.unlock;
            /** update views of every widget instances, with icon and click as onUpdate gives them */
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            onUpdate(context, mgr, mgr.getAppWidgetIds(new ComponentName(context, WatchDogProvider.class)));

        } else if ("com.garvarel.watchdog.action.SWITCH_WATCHDOG_WIDGET".equals(intent.getAction())) {

            // The state is switched before the image is chosen so the icon reflects the state
            // after the switch.
            switchDog(context);

            // after switching state, update UI of every widget instance.
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            onUpdate(context, mgr, mgr.getAppWidgetIds(new ComponentName(context, WatchDogProvider.class)));

        }
        // Must run for every intent so the standard widget broadcasts still reach onUpdate; the
        // two custom actions also pass through here.
        super.onReceive(context, intent);
    }

    private boolean CheckSensor(Context context) {
        SensorManager Mgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor_Light;
        Sensor sensor_Proximity;
        sensor_Light = Mgr.getDefaultSensor(Sensor.TYPE_LIGHT);
        sensor_Proximity = Mgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Either sensor is enough to make the icon a toggle; with neither, tapping opens Main
        // instead.
        if ((sensor_Light != null) || (sensor_Proximity != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * update the state of image on widget
     */
    protected void updateImageState(Context context, RemoteViews rm) {
        Context appContext;
        try {
            appContext = context.getApplicationContext();
            // If the application context is not a WatchDog, the icon is left as the layout
            // default.
            if (appContext instanceof WatchDog) {
                WatchDog application = (WatchDog) appContext;
                if (application.isDogRunning()) {
                    rm.setImageViewResource(R.id.widget_icon, R.drawable.lock);
                } else {
                    rm.setImageViewResource(R.id.widget_icon, R.drawable.unlock);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the widget keeps its previous image.
            e.printStackTrace();
        }
    }

    /**
     * to switch the state of dogservice.
     */
    private void switchDog(Context context) {
        Context appContext;
        try {
            appContext = context.getApplicationContext();
            if (appContext instanceof WatchDog) {
                WatchDog application = (WatchDog) appContext;

                if (application.isDogRunning()) {
                    // While the run index is positive, stopping is refused and only a toast is
                    // shown.
                    if (application.getRunIndex() > 0) {
                        Toast.makeText(context, R.string.toast_holdrunning, Toast.LENGTH_LONG).show();
                    } else {
                        if (application.getBoundService() != null) {
                            application.getBoundService().StopDog();
                        }
                    }
                } else {
                    if (application.getBoundService() != null) {
                        application.getBoundService().StartDog();
                    } else {
                        // no bound service: open Main instead.
                        Intent intent = new Intent(context, Main.class);
                        // Starting an activity from a receiver context needs a new task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the service state is left unchanged.
            e.printStackTrace();
        }
    }
}
