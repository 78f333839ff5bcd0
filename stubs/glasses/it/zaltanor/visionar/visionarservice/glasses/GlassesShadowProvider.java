// Part of the glasses stand-in: Robolectric calls a shadow's @Resetter through a ShadowProvider
// after each test; this one resets the glasses (its shadow is named in robolectric.properties).
package it.zaltanor.visionar.visionarservice.glasses;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class GlassesShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowGlasses.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        // Provides no shadows; it only resets the glasses.
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
