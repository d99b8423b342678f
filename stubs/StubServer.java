// Stand-in (stub) for the playlist and stream hosts that the app's built-in sources name and that can't be
// reached here: raw.githubusercontent.com, iptv-org.github.io (https) and ivi.bupt.edu.cn (http).
// A static file server, JDK only: on 127.0.0.1 port 80 (http) and 443 (https) it serves
// stubs/www/<request host>/<path>, 404 for what isn't there. At start it makes a TLS certificate for those
// host names with keytool and writes the trust store that the app's JVM is given (-Djavax.net.ssl.trustStore);
// stubs/hosts maps the names to 127.0.0.1 (-Djdk.net.hosts.file). Nothing in the app points here otherwise.
// Run: java stubs/StubServer.java <work dir for the key and trust stores>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String PASS = "changeit";
    static final String[] HOSTS = {"raw.githubusercontent.com", "iptv-org.github.io", "ivi.bupt.edu.cn"};
    static Path root;

    public static void main(String[] args) throws Exception {
        root = Paths.get(System.getProperty("stub.root", "stubs/www")).toAbsolutePath().normalize();
        File work = new File(args.length > 0 ? args[0] : "target/stubs");
        work.mkdirs();
        File keys = new File(work, "stub-keys.jks");
        File trust = new File(work, "truststore.jks");
        File cert = new File(work, "stub.cer");
        keys.delete();
        trust.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=" + HOSTS[0], "-ext", san.toString(), "-keystore", keys.getPath(),
                "-storepass", PASS, "-keypass", PASS, "-storetype", "JKS");
        keytool("-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-storepass", PASS, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore", trust.getPath(),
                "-storepass", PASS, "-storetype", "JKS");

        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keys)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", StubServer::serve);
            s.start();
        }
        System.out.println("stub server ready: http :80, https :443, trust store " + trust.getAbsolutePath());
    }

    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", args));
    }

    static void serve(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
        Path file = root.resolve(host + ex.getRequestURI().getPath()).normalize();
        byte[] body;
        int code = 200;
        if (file.startsWith(root.resolve(host)) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            ex.getResponseHeaders().set("Content-Type",
                    name.endsWith(".m3u8") || name.endsWith(".m3u") ? "application/vnd.apple.mpegurl" : "application/octet-stream");
        } else {
            code = 404;
            body = "404 Not Found\n".getBytes();
        }
        System.out.println(code + " " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
    }
}
