/*
 * Shadows Resources so that getString and getStringArray return the value a test stored in the
 * static values map for that resource id, and otherwise fall back to the real lookup.
 */
package com.braletec.android.rmengineport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The app's settings (string and array resources) with the values a test gives, the rest as built. */
@Implements(Resources.class)
public class ShadowSettings extends ShadowResources {
    /**
     * Keyed by resource id. A value must match the getter's type or the cast throws
     * ClassCastException, and nothing here clears the map between tests.
     */
    public static final Map<Integer, Object> values = new HashMap<>();
    @RealObject private Resources real;

    @Implementation
    protected String getString(int id) {
        Object v = values.get(id);
        // The @Direct reflector calls the real Resources method and skips this shadow, so the
        // fallback does not recurse.
        return v != null ? (String) v : reflector(Direct_.class, real).getString(id);
    }

    @Implementation
    protected String[] getStringArray(int id) {
        Object v = values.get(id);
        return v != null ? (String[]) v : reflector(Direct_.class, real).getStringArray(id);
    }

    @ForType(Resources.class)
    interface Direct_ {
        @Direct String getString(int id);
        @Direct String[] getStringArray(int id);
    }
}
