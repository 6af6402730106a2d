package net.WeltaFen.quranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app's services as Android would: binds reach the real service, started intents are delivered. */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    private int startId;

    /**
     * Binds made with these actions (null: none) to the service's class reach that service's own binder.
     * Robolectric also lists each bind as a started service: step() passes those over.
     */
    <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
        T service = service(serviceClass.getName());
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            binds.add(new Intent.FilterComparison(intent));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<T>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return (T) controller.get();
    }

    /** Destroys the services, as the system does when nothing uses them any more. */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Delivers the intents started so far (service workers run on their own threads) and runs the main looper. */
    void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (binds.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Service service = service(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds, for at most ten seconds; returns whether it held. */
    boolean runUntil(BooleanSupplier condition) {
        step();
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 500) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            step();
        }
        return true;
    }
}
