// Stand-in for the ad service's request builder (see AdRequestData).
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class AdRequestDataBuilder {
    private final List<String> testDevices = new ArrayList<>();

    public AdRequestDataBuilder addTestDevice(String deviceId) {
        testDevices.add(deviceId);
        return this;
    }

    public AdRequestData build() {
        return new AdRequestData(testDevices);
    }
}
