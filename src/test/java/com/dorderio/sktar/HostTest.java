package com.dorderio.sktar;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Starts each test on a copy of the README's example device, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected AppHost host;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void setUpDevice() throws IOException {
        Path device = Files.createTempDirectory("device");
        Path example = Paths.get("example");
        try (Stream<Path> paths = Files.walk(example)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = device.resolve(example.relativize(path).toString());
                if (!Files.exists(copy)) {
                    Files.copy(path, copy);
                }
            }
        }
        host = new AppHost(device.toFile(), 0, new PrintStream(log, true));
    }

    @After
    public void stopServer() {
        host.stop();
    }

    /** Does the steps, then returns the screen */
    protected String steps(String... steps) {
        for (String step : steps) {
            host.step(step);
        }
        return host.screen();
    }

    /** Asserts that the host printed the line part, such as an opened screen */
    protected void assertLogged(String part) {
        assertTrue(log.toString(), log.toString().contains(part));
    }

    protected static File snapshotFile(String name) {
        return new File(com.dorderio.sktar.global.AppConstants.SNAPSHOT_DIR, name);
    }
}
