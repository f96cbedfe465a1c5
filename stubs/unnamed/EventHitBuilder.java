// Stand-in for the analytics service's event hit builder (see AnalyticsTracker).
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventHitBuilder {
    private final Map<String, String> hit = new LinkedHashMap<>();

    public EventHitBuilder() {
        hit.put("type", "event");
    }

    public EventHitBuilder setCategory(String category) {
        hit.put("category", category);
        return this;
    }

    public EventHitBuilder setAction(String action) {
        hit.put("action", action);
        return this;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<>(hit);
    }
}
