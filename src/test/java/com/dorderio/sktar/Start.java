package com.dorderio.sktar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Starts the app on a device made from the folder -Ddevice (none: an empty device), prints the
 * history screen, then does each step of -Dsteps (";" between steps, see AppHost.step) and
 * prints the screen after it. The server stand-in takes the port -Dport (0: a free one).
 * Run: mvn -q test -Dtest=Start -Ddevice=FOLDER -Dsteps="Screenshots;row 0"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class Start {

    @Test
    public void start() throws Exception {
        String device = System.getProperty("device", "");
        AppHost host = new AppHost(device.isEmpty() ? null : new File(device), Integer.getInteger("port", 0), System.out);
        try {
            System.out.println("server stand-in at " + host.server.getBaseUrl());
            host.launch();
            System.out.print(host.screen());
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    host.step(step.trim());
                    System.out.print(host.screen());
                }
            }
        } finally {
            host.stop();
        }
    }
}
