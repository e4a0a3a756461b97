// Part of the stand-in server for local runs and tests: the HTTP server and its start.
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in for the servers the app talks to, on one port. With S the configured address, the
 * app's base URLs are S/api (main API), S/portal, S/epass, S/fr, S/marketplace, S/parking/,
 * S/parkinglogin/, S/twilio/, S/made4u/ (Made4U) and S/ (push: S/fcm/send); the first path
 * segment picks the service.
 *
 * In tests: {@code StubServer server = StubServer.start(0); ... server.baseUrl() ... server.stop();}
 * Alone: {@code java stubs.server.StubServer} listens on the system property "dhome.server", else
 * the environment variable DHOME_SERVER, else http://127.0.0.1:8089.
 */
public final class StubServer {
    public static final String DEFAULT_ADDRESS = "http://127.0.0.1:8089";
    public static final List<String> PREFIXES = List.of("api", "portal", "epass", "fr", "marketplace", "parking", "parkinglogin", "twilio", "made4u", "fcm");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Sessions sessions;
    private final Router router;

    private StubServer(String host, int port) throws IOException {
        store = Store.seeded();
        sessions = new Sessions();
        router = new Router(PREFIXES, sessions);
        new IdentityApi(store, sessions).register(router);
        new DataApi(store).register(router);
        new InstallationApi(store).register(router);
        new FileApi(store).register(router);
        new CoreRpc(store, sessions).register(router);
        new VisitorRpc(store).register(router);
        new FormRpc(store).register(router);
        new MessageRpc(store).register(router);
        new GuideRpc(store).register(router);
        new BillRpc(store).register(router);
        new BookingRpc(store).register(router);
        new ProfileRpc(store, sessions).register(router);
        new ParkingRpc(store, sessions).register(router);
        new MarketRpc(store).register(router);
        new MpRpc(store).register(router);
        new Made4URpc(store).register(router);
        new CallRpc(store).register(router);
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", router::handle);
        http.start();
    }

    /** Starts a server with a freshly seeded store on 127.0.0.1 (port 0: any free port). */
    public static StubServer start(int port) {
        return start("127.0.0.1", port);
    }

    public static StubServer start(String host, int port) {
        try {
            return new StubServer(host, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static StubServer shared;

    /** The one server of this JVM for tests, started on first use on a free port; "dhome.server" names it. */
    public static synchronized StubServer shared() {
        if (shared == null) {
            shared = start(0);
            System.setProperty("dhome.server", shared.baseUrl());
        }
        return shared;
    }

    /** Back to the seed: data, files and sessions. */
    public void reset() {
        store.reset();
        sessions.clear();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT": the setting S that the keys stand-in derives every base URL from. */
    public String baseUrl() {
        return "http://" + http.getAddress().getHostString() + ":" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The data, for assertions in tests. */
    public Store store() {
        return store;
    }

    /** Live sessions and the codes the server made. */
    public Sessions sessions() {
        return sessions;
    }

    /** For registering more handlers. */
    public Router router() {
        return router;
    }

    /** The configured address: system property dhome.server, else DHOME_SERVER, else the default. */
    public static String configuredAddress() {
        String address = System.getProperty("dhome.server");
        if (address == null || address.isBlank()) address = System.getenv("DHOME_SERVER");
        return address == null || address.isBlank() ? DEFAULT_ADDRESS : address.trim();
    }

    public static void main(String[] args) throws InterruptedException {
        URI address = URI.create(configuredAddress());
        String host = address.getHost() == null ? "127.0.0.1" : address.getHost();
        int port = address.getPort() > 0 ? address.getPort() : 80;
        StubServer server = start(host, port);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        String base = "http://" + host + ":" + server.port();
        System.out.println("[stub-server] listening on " + base + " (main API " + base + "/api; also /portal /epass /fr /marketplace /parking/ /parkinglogin/ /twilio/)");
        stopped.await();
    }
}
