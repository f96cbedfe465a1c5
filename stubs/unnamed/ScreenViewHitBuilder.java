// Stand-in for the analytics service's screen view hit builder (see AnalyticsTracker).
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScreenViewHitBuilder {
    public Map<String, String> build() {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("type", "screenview");
        return hit;
    }
}
