// Stand-in for the ad service's request: no ad service can be had here. It keeps the test devices
// it was built with.
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdRequestData {
    public static final String EMULATOR_DEVICE_ID = "EMULATOR";

    private final List<String> testDevices;

    AdRequestData(List<String> testDevices) {
        this.testDevices = Collections.unmodifiableList(new ArrayList<>(testDevices));
    }

    @Override
    public String toString() {
        return "AdRequestData" + testDevices;
    }
}
