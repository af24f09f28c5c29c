/*
 * Keeps one service instance per class name in running, shared by bindable and run, so a service
 * that a screen bound is the same object that later handles intents started for it. started
 * records every started action in the order run took it up. Call bindable before the screen binds,
 * and run after the screen has started services.
 */
package com.lorrerel.rashed_almajid2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the system under Robolectric: binds the services that a screen asks for and runs each
 * service that is started, noting its action.
 */
class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> running = new HashMap<>();
    final List<String> started = new ArrayList<>();

    /**
     * Each action gets the package prefix and is mapped to the binder this instance returns from
     * onBind, so binding with any of these actions reaches this service.
     */
    void bindable(Class<? extends Service> type, String... actions) {
        Service service = Robolectric.buildService(type).create().get();
        running.put(type.getName(), service);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.lorrerel.rashed_almajid2." + action, null, app, type),
                    new ComponentName(app, type), service.onBind(null));
        }
    }

    /** Runs each service that was started, as the system would, until none is left. */
    void run() throws Exception {
        // onHandleIntent is protected in IntentService, so it is reached by reflection and made
        // accessible.
        Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        for (Intent intent; ; ) {
            // Idles before each check, so services started by work posted to the main looper are
            // also picked up.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            started.add(intent.getAction());
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            if (service == null) {
                // A service not seen before is created with the intent and cached, so later
                // intents for it reuse the instance.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                running.put(name, service);
            }
            // IntentService work runs synchronously here instead of on its worker thread. Other
            // services get onStartCommand with startId 0.
            if (service instanceof IntentService) {
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 0);
            }
        }
    }
}
