/*
 * Stand-in for the app's own server and for the time-stamp authority the key bridge asks: a small
 * local HTTP server for runs and tests on this machine. It serves the files of a folder under "/",
 * answers the app's HR interface (cmd=getPasswordComplexity) from the password rules the folder
 * holds in password-rules.properties, and is an RFC 3161 time-stamp authority at /timestamp/get,
 * with its own RSA key and certificate made at start.
 * Start it with: java -cp target/classes:<BouncyCastle jars> stubserver.StubServer <folder> [port]
 * (the README gives the whole command)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Routes each request by longest matching path to one of three handlers on the JDK HTTP server,
 * and every handler answers through send. The time-stamp generator is built once in the
 * constructor and shared by all requests, together with a serial counter that each time-stamp
 * request raises by one before use, so the first token gets serial 1.
 */
public class StubServer {

    private final HttpServer server;
    private final File folder;
    private final TimeStampResponseGenerator timeStamps;
    private long timeStampSerial;

    /** Starts serving folder on 127.0.0.1; port 0 takes a free port. */
    public StubServer(File folder, int port) throws IOException {
        this.folder = folder;
        try {
            timeStamps = newTimeStampAuthority();
        } catch (GeneralSecurityException | OperatorCreationException | TSPException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/mobile/plugin/hrm/hrminterface.jsp", this::hrmInterface);
        server.createContext("/timestamp/get", this::timeStamp);
        server.start();
    }

    /** The server's address, such as http://127.0.0.1:8080, without a trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private void hrmInterface(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !Arrays.asList(query.split("&")).contains("cmd=getPasswordComplexity")) {
            send(exchange, 404, "text/plain", "unknown cmd".getBytes());
            return;
        }
        String json = "{\"result\": \"" + passwordComplexity() + "\"}";
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The folder's password rules in words, such as 密码长度不少于8位，须包含字母、数字; "" without rules. */
    private String passwordComplexity() throws IOException {
        File file = new File(folder, "password-rules.properties");
        if (!file.isFile()) {
            return "";
        }
        Properties rules = new Properties();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            rules.load(in);
        }
        List<String> kinds = new ArrayList<>();
        String[][] names = {{"letter", "字母"}, {"digit", "数字"}, {"symbol", "特殊字符"}};
        for (String[] kind : names) {
            if (Boolean.parseBoolean(rules.getProperty(kind[0]))) {
                kinds.add(kind[1]);
            }
        }
        String text = "密码长度不少于" + rules.getProperty("minLength", "1") + "位";
        return kinds.isEmpty() ? text : text + "，须包含" + String.join("、", kinds);
    }

    /** The time-stamp authority: a new RSA key and a certificate for time stamping, issued to itself. */
    private static TimeStampResponseGenerator newTimeStampAuthority()
            throws GeneralSecurityException, OperatorCreationException, TSPException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Stub TSA");
        long now = System.currentTimeMillis();
        // The key and certificate are self-issued and made anew at each start, so a token from one
        // run cannot be checked against the certificate of another run. A public time-stamp
        // authority instead keeps a certificate that chains to a lasting issuer.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60000), new Date(now + 365L * 86400000), name, keys.getPublic())
                .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), cert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4.1")); // this stand-in's own policy
        tokens.addCertificates(new CollectionStore<>(Collections.singleton(cert)));
        return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    /** An RFC 3161 request in, the response (a token, or a rejection) out. */
    private void timeStamp(HttpExchange exchange) throws IOException {
        byte[] response;
        try (InputStream in = exchange.getRequestBody()) {
            TimeStampRequest request = new TimeStampRequest(in);
            response = timeStamps.generate(request, BigInteger.valueOf(++timeStampSerial), new Date()).getEncoded();
        } catch (TSPException | IOException e) {
            send(exchange, 400, "text/plain", "bad time-stamp request".getBytes());
            return;
        }
        send(exchange, 200, "application/timestamp-reply", response);
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        StubServer stub = new StubServer(folder, port);
        System.out.println("Serving " + folder.getAbsolutePath() + " at " + stub.getUrl());
    }
}
