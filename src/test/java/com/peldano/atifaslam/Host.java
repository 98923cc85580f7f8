package com.peldano.atifaslam;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.peldano.atifaslam.server.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays Android's part under Robolectric, where startService only records the intent and
 * bindService connects with a null binder: it runs each started service for real (one instance a
 * class, kept as Android keeps it), hands bound services' real binders to the app, gives
 * MediaPlayer media info for the app's sources and idles the main looper. Its activity shadow,
 * named in robolectric.properties, lets Android's own managed dialogs run. It creates no app class
 * that the app should create itself.
 */
public final class Host
{
    /** Every source plays for ten seconds and is prepared at once. */
    public static final int MEDIA_DURATION = 10000;
    private static final long QUIET_MILLIS = 150;

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric records each bind as a start too: those records are skipped, once each. */
    private static final Map<Intent, Integer> bindsToSkip = new IdentityHashMap<>();
    private static Application installedFor;
    private static int startId;

    private Host()
    {
    }

    /** Installs the host for this test's application; later calls do nothing. */
    public static void install()
    {
        Application app = RuntimeEnvironment.getApplication();
        if (installedFor == app)
        {
            return;
        }
        installedFor = app;
        services.clear();
        bindsToSkip.clear();
        forgetLocalBroadcasts();
        MediaServer.ensureRunning();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        handBindersToBinds();
    }

    /**
     * The process ends as Android ends it, without onDestroy: the next start finds no running
     * service and no receiver. The app's static maps are the test's to drop.
     */
    public static void restart()
    {
        installedFor = null;
        install();
    }

    /** A new process starts with no LocalBroadcastManager: the last test's receivers go with it. */
    private static void forgetLocalBroadcasts()
    {
        try
        {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity from its launcher entry, as the launcher does, and settles. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass)
    {
        install();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activityClass);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    /** The running instance of a service, created as Android creates it on first need. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<T> serviceClass)
    {
        install();
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null)
        {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Runs started services and the main looper until nothing moves for a while. */
    public static void settle()
    {
        settleUntil(() -> false, QUIET_MILLIS);
    }

    /**
     * Runs started services and the main looper until the condition holds, or until nothing has
     * moved for a while after the timeout; background threads get their time in between.
     */
    public static boolean settleUntil(BooleanSupplier condition, long timeoutMillis)
    {
        install();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        long quietSince = System.currentTimeMillis();
        while (true)
        {
            boolean moved = runStartedServices();
            if (!shadowOf(android.os.Looper.getMainLooper()).isIdle())
            {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                moved = true;
            }
            if (condition.getAsBoolean())
            {
                return true;
            }
            long now = System.currentTimeMillis();
            if (moved)
            {
                quietSince = now;
            }
            else if (now >= deadline && now - quietSince >= QUIET_MILLIS)
            {
                return false;
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private static boolean runStartedServices()
    {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            Class<? extends Service> serviceClass = serviceClass(intent.getComponent());
            Integer binds = bindsToSkip.remove(intent);
            if (binds != null && binds > 1)
            {
                bindsToSkip.put(intent, binds - 1);
            }
            if (serviceClass == null || binds != null)
            {
                continue;
            }
            service(serviceClass);
            services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            ran = true;
        }
        return ran;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component)
    {
        if (component == null)
        {
            return null;
        }
        try
        {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Robolectric looks up the binder of each bind in a map keyed by the intent; this map answers
     * every bind to one of the app's services with that service's own binder.
     */
    private static void handBindersToBinds()
    {
        try
        {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            Constructor<?> wrapper = Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper")
                    .getConstructor(ComponentName.class, IBinder.class);
            field.set(instrumentation, new HashMap<Object, Object>()
            {
                @Override
                public Object getOrDefault(Object key, Object fallback)
                {
                    Intent intent = ((Intent.FilterComparison) key).getIntent();
                    Class<? extends Service> serviceClass = serviceClass(intent.getComponent());
                    if (serviceClass == null)
                    {
                        return fallback;
                    }
                    bindsToSkip.merge(intent, 1, Integer::sum);
                    try
                    {
                        return wrapper.newInstance(intent.getComponent(), service(serviceClass).onBind(intent));
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric keeps its own table of dialogs: prepared once, left showing by removeDialog and
     * lost on recreation. The screens are written for Android's managed dialogs, so those run.
     */
    @Implements(Activity.class)
    public static class ManagedDialogsShadow extends ShadowActivity
    {
        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id)
        {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
