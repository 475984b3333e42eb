/*
 * Stand-in for the IMS server (/appService), which can't be had here. It is a small certificate
 * authority over HTTP on 127.0.0.1: users from users.csv beside it, certificates issued from
 * PKCS#10 requests by a root made at start, certificate states, signature checks and QR logins,
 * all computed with BouncyCastle from each request and its own state. Answers are JSON with a
 * "resultcode" as in the app's ErrorCodes.
 */
package stubs.ims;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Provider;
import java.security.Signature;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImsServer {

    private static final Provider BC = new BouncyCastleProvider();
    private static final long DAY = 24L * 3600 * 1000;

    private final HttpServer server;
    private final KeyPair rootKey;
    private final X509CertificateHolder root;
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, X509CertificateHolder> issued = new HashMap<>();
    private BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

    private ImsServer() throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ImsServer.class.getResourceAsStream("users.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    String[] user = line.split(",");
                    users.put(user[0], user);
                }
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
        generator.initialize(2048);
        rootKey = generator.generateKeyPair();
        X500Name rootName = new X500Name("CN=IMS Stand-in Root CA,O=stubs");
        Date now = new Date();
        root = new JcaX509v3CertificateBuilder(rootName, nextSerial(), new Date(now.getTime() - DAY),
                new Date(now.getTime() + 3650 * DAY), rootName, rootKey.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(rootKey.getPrivate()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/appService/", this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static ImsServer start() throws Exception {
        ImsServer ims = new ImsServer();
        ims.server.start();
        return ims;
    }

    /** host:port, the form of the app's ims.host setting. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            String action = exchange.getRequestURI().getPath().substring("/appService".length());
            if (!answer(action, params, answer)) {
                status = 404;
            }
        } catch (JSONException e) {
            status = 500;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private boolean answer(String action, Map<String, String> params, JSONObject answer) throws JSONException {
        String username = params.get("username");
        String[] user = username == null ? null : users.get(username);
        String code;
        switch (action) {
            case "/userinfo/getUserInfo.action":
                code = isEmpty(username) ? "RS0001" : user == null ? "RS0006" : "000000";
                if (user != null) {
                    answer.put("username", user[0]).put("realname", user[1]).put("mobile", user[2])
                            .put("iscert", user[3]).put("istoken", user[4]);
                }
                break;
            case "/cert/requestCert.action":
            case "/cert/updateCert.action":
                code = issue(action.endsWith("updateCert.action"), username, user, params.get("p10"), answer);
                break;
            case "/cert/getCertState.action":
                code = user == null ? "RS0006" : "reset".equals(user[5]) ? "RS0049" : "000000";
                if ("000000".equals(code)) {
                    answer.put("certstate", "frozen".equals(user[5]) ? 4 : "revoked".equals(user[5]) ? 6
                            : issued.containsKey(username) ? 3 : 1);
                }
                break;
            case "/business/attachedVerify.action":
            case "/business/demoAttachedVerify.action":
                code = verifySigned(params.get("signedText"), null, null);
                break;
            case "/business/detachedVerify.action":
                code = verifySigned(params.get("signedText"), params.get("plainText"), null);
                break;
            case "/business/rawVerify.action":
                code = verifyRaw(params.get("signedText"), params.get("plainText"), params.get("cert"));
                break;
            case "/business/loginByQRCode.action":
                X509CertificateHolder current = username == null ? null : issued.get(username);
                code = current != null && "000000".equals(verifySigned(params.get("signedData"), null, current))
                        && params.get("random") != null && params.get("random").equals(attachedText(params.get("signedData")))
                        ? "000000" : "RS0038";
                break;
            default:
                return false;
        }
        answer.put("resultcode", code);
        return true;
    }

    private String issue(boolean update, String username, String[] user, String p10, JSONObject answer) throws JSONException {
        if (isEmpty(p10)) {
            return "RS0021";
        }
        if (user == null) {
            return "RS0006";
        }
        if (update && !issued.containsKey(username)) {
            return "RS0042";
        }
        try {
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(decode(p10));
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                    .build(request.getSubjectPublicKeyInfo()))) {
                return "RS0034";
            }
            Date now = new Date();
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(root.getSubject(), nextSerial(),
                    new Date(now.getTime() - 60000), new Date(now.getTime() + 365 * DAY), request.getSubject(),
                    request.getSubjectPublicKeyInfo());
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
            X509CertificateHolder cert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC)
                    .build(rootKey.getPrivate()));
            CMSSignedDataGenerator p7b = new CMSSignedDataGenerator();
            p7b.addCertificate(cert);
            p7b.addCertificate(root);
            answer.put("p7b", Base64.getEncoder().encodeToString(p7b.generate(new CMSAbsentContent()).getEncoded()));
            issued.put(username, cert);
            return "000000";
        } catch (Exception e) {
            return "RS0034";
        }
    }

    /**
     * A PKCS#7 signature: attached when plainText is null, else detached over plainText. Each
     * signer's certificate must be issued by this CA, and equal signer when that is given.
     */
    private String verifySigned(String signedText, String plainText, X509CertificateHolder signer) {
        if (isEmpty(signedText)) {
            return "RS0033";
        }
        try {
            CMSSignedData signed = plainText == null ? new CMSSignedData(decode(signedText))
                    : new CMSSignedData(new CMSProcessableByteArray(plainText.getBytes(StandardCharsets.UTF_8)), decode(signedText));
            ContentVerifierProvider byRoot = new JcaContentVerifierProviderBuilder().setProvider(BC).build(root);
            Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
            for (SignerInformation info : signers) {
                Collection<X509CertificateHolder> certs = signed.getCertificates().getMatches(info.getSID());
                X509CertificateHolder cert = certs.isEmpty() ? null : certs.iterator().next();
                if (cert == null || !cert.isSignatureValid(byRoot) || (signer != null && !signer.equals(cert))
                        || !info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert))) {
                    return "999999";
                }
            }
            return signers.isEmpty() ? "999999" : "000000";
        } catch (Exception e) {
            return "999999";
        }
    }

    private String attachedText(String signedText) {
        try {
            return new String((byte[]) new CMSSignedData(decode(signedText)).getSignedContent().getContent(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private String verifyRaw(String signedText, String plainText, String cert) {
        if (isEmpty(signedText)) {
            return "RS0033";
        }
        PublicKey key;
        try {
            key = new JcaPEMKeyConverter().setProvider(BC).getPublicKey(new X509CertificateHolder(decode(cert)).getSubjectPublicKeyInfo());
        } catch (Exception e) {
            return "RS0034";
        }
        try {
            Signature signature = Signature.getInstance("RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2", BC);
            signature.initVerify(key);
            signature.update(plainText.getBytes(StandardCharsets.UTF_8));
            return signature.verify(decode(signedText)) ? "000000" : "999999";
        } catch (Exception e) {
            return "999999";
        }
    }

    private BigInteger nextSerial() {
        serial = serial.add(BigInteger.ONE);
        return serial;
    }

    private static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
