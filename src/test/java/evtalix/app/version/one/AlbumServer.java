// Stand-in for the album server and the device's player: serves stubs/albums on this machine at
// the address of R.string.urlDossier with the JDK's HttpServer, and lets Robolectric's MediaPlayer
// play the tracks that its data.xml files list (three minutes each). Used by the tests, StartAppTest among them.
package evtalix.app.version.one;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AlbumServer extends ExternalResource {
    static final int TRACK_MS = 180_000;

    private HttpServer server;
    /** Answers wait until this opens, or for five seconds at most. */
    volatile CountDownLatch answers = new CountDownLatch(0);

    @Override
    protected void before() throws IOException {
        String base = RuntimeEnvironment.getApplication().getString(R.string.urlDossier);
        Path root = Paths.get("stubs/albums").toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("localhost", new URL(base).getPort()), 0);
        server.createContext("/", exchange -> {
            try {
                answers.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try (Stream<Path> albums = Files.walk(root)) {
            for (Path data : albums.filter(path -> path.endsWith("data.xml")).toArray(Path[]::new)) {
                Matcher url = Pattern.compile("<url>(.*?)</url>").matcher(Files.readString(data));
                while (url.find()) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.group(1)),
                            new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
                }
            }
        }
    }

    @Override
    protected void after() {
        server.stop(0);
    }
}
