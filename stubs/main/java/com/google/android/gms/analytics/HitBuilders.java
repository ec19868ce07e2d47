// Stand-in for Google Analytics (stubs/): builds the parameters of a screen view or an event hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /**
     * Only category and action here; the library's builder also has setLabel and setValue.
     */
    public static class EventBuilder {
        private final String category;
        private final String action;

        public EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "event");
            hit.put("&ec", category);
            hit.put("&ea", action);
            return hit;
        }
    }
}
