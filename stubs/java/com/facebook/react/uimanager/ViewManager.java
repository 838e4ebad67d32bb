// Stand-in for React Native's ViewManager: makes the native view named by getName() for the
// bundle, and sets its props through the @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public void onDropViewInstance(T view) {
    }

    /** Makes a view with the given tag as its id and sets the props given as JSON. */
    public T createView(int reactTag, ThemedReactContext reactContext, JSONObject props) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
            String name = keys.next();
            Method setter = findSetter(name);
            Object value = Arguments.fromJson(props.opt(name));
            try {
                setter.invoke(this, view, Arguments.coerce(value, setter.getParameterTypes()[1]));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException
                        ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
            }
        }
        return view;
    }

    private Method findSetter(String name) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException(getName() + " has no prop " + name);
    }
}
