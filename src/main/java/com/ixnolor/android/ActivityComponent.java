package com.ixnolor.android;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * The screens' injector, one per activity (BaseActivity.getComponent()). CourseActivity,
 * UnitsFragment, ScormFragment and TestFragment call inject(this). Their fields are package-private
 * in their own packages and several carry no @Inject, so inject fills, on the
 * target's own classes, every field still null whose type is one of the app's objects, or a class
 * with an @Inject constructor, which is built here from the same objects (a Context parameter gets
 * the activity).
 */
public class ActivityComponent {

    private final Activity activity;
    private final List<Object> graph;

    public ActivityComponent(Activity activity, AppComponent app) {
        this.activity = activity;
        this.graph = Arrays.asList(app.application(), app.preferenceStore(), app.syncSource(),
                app.sessionManager(), app.courseStore(), app.dataRepository(), app.lmsDataManager(),
                app.getContentDownloader(), app.getConnectivityHelper(), app.getIdResolver());
    }

    public void inject(Object target) {
        try {
            for (Class<?> type = target.getClass(); type.getName().startsWith("com.ixnolor.android."); type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    if (field.get(target) != null) continue;
                    Object value = provide(field.getType());
                    if (value != null) field.set(target, value);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not inject " + target.getClass().getName(), e);
        }
    }

    // Null when the type is neither in the graph nor built by an @Inject constructor.
    private Object provide(Class<?> type) throws ReflectiveOperationException {
        for (Object object : graph) {
            if (object.getClass() == type) return object;
        }
        if (type == Context.class) return activity;
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class)) {
                Class<?>[] parameters = constructor.getParameterTypes();
                Object[] arguments = new Object[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    arguments[i] = provide(parameters[i]);
                }
                constructor.setAccessible(true);
                return constructor.newInstance(arguments);
            }
        }
        return null;
    }
}
