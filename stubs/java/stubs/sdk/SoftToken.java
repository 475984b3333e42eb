/*
 * Stand-in for the SDK's native library "InfosecSM" (the phone's soft key store and signer), which
 * can't be had here. It does the same work with BouncyCastle: key pairs, PKCS#10 requests, the
 * certificate kept per certificate id, PINs with a fixed number of tries, and signatures. Keys
 * live in the app's own files, sealed with the PIN (PBKDF2 + AES-GCM). The shadows beside it hand
 * the SDK's native methods to this class.
 */
package stubs.sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public final class SoftToken {

    /** Wrong PINs allowed before checkPIN reports 0 tries left. */
    public static final int TRIES = 5;
    private static final int RIGHT_PIN = 10000;
    private static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] KEY_USAGES = {"digitalSignature", "nonRepudiation", "keyEncipherment",
            "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

    private static File dir;

    private SoftToken() {
    }

    static boolean init(Context context) {
        dir = new File(context.getFilesDir(), "InfosecSM");
        return dir.isDirectory() || dir.mkdirs();
    }

    static String createP10(String dn, String pin, String algorithm, int keySize) {
        try {
            KeyPairGenerator generator;
            if (algorithm.toUpperCase().endsWith("SM2")) {
                generator = KeyPairGenerator.getInstance("EC", BC);
                generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            } else {
                generator = KeyPairGenerator.getInstance("RSA", BC);
                generator.initialize(keySize);
            }
            KeyPair pair = generator.generateKeyPair();
            X500Name subject = new X500Name(dn.contains("=") ? dn : "CN=" + dn);
            byte[] request = new JcaPKCS10CertificationRequestBuilder(subject, pair.getPublic())
                    .build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(pair.getPrivate())).getEncoded();
            write("pending.key", seal(pair.getPrivate().getEncoded(), pin));
            write("pending.pub", pair.getPublic().getEncoded());
            return Base64.getEncoder().encodeToString(request);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean importCert(String p7b, String certId) {
        try {
            byte[] pending = read("pending.pub");
            if (pending == null) {
                return false;
            }
            CMSSignedData certs = new CMSSignedData(Base64.getMimeDecoder().decode(p7b));
            for (X509CertificateHolder holder : certs.getCertificates().getMatches(null)) {
                if (Arrays.equals(holder.getSubjectPublicKeyInfo().getEncoded(), pending)) {
                    write(certId + ".cer", holder.getEncoded());
                    write(certId + ".key", read("pending.key"));
                    file("pending.key").delete();
                    file("pending.pub").delete();
                    writeTries(certId, TRIES);
                    return true;
                }
            }
        } catch (Exception e) {
            // not a PKCS#7 of certificates
        }
        return false;
    }

    static String[] getCert(String certId) {
        byte[] cert = read(certId + ".cer");
        return new String[]{cert == null ? "" : Base64.getEncoder().encodeToString(cert)};
    }

    static String getCertInfo(String certId, int type) {
        X509Certificate cert = certificate(certId);
        if (cert == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        switch (type) {
            case 0:
                return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString();
            case 1:
                return cert.getSerialNumber().toString(16).toUpperCase();
            case 2:
                return X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).toString();
            case 4:
                List<String> usages = new ArrayList<>();
                boolean[] bits = cert.getKeyUsage();
                for (int i = 0; bits != null && i < bits.length && i < KEY_USAGES.length; i++) {
                    if (bits[i]) {
                        usages.add(KEY_USAGES[i]);
                    }
                }
                return String.join(",", usages);
            case 5:
                if (cert.getPublicKey() instanceof RSAKey) {
                    return String.valueOf(((RSAKey) cert.getPublicKey()).getModulus().bitLength());
                }
                return String.valueOf(((ECKey) cert.getPublicKey()).getParams().getCurve().getField().getFieldSize());
            case 6:
                return dateFormat.format(cert.getNotBefore());
            case 7:
                return dateFormat.format(cert.getNotAfter());
            case 8:
                return cert.getSigAlgName();
            case 9:
                return String.valueOf(cert.getVersion());
            default:
                return null;
        }
    }

    static int checkPIN(String certId, String pin) {
        byte[] key = read(certId + ".key");
        if (key == null) {
            return -1;
        }
        int tries = readTries(certId);
        if (pin == null) {
            return tries;
        }
        if (open(key, pin) != null) {
            writeTries(certId, TRIES);
            return RIGHT_PIN;
        }
        tries = Math.max(0, tries - 1);
        writeTries(certId, tries);
        return tries;
    }

    static boolean changePIN(String certId, String oldPin, String newPin) {
        byte[] key = read(certId + ".key");
        byte[] plain = key == null ? null : open(key, oldPin);
        if (plain == null) {
            return false;
        }
        write(certId + ".key", seal(plain, newPin));
        writeTries(certId, TRIES);
        return true;
    }

    static String getPublicKey(String certId) {
        X509Certificate cert = certificate(certId);
        return cert == null ? null : Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded());
    }

    static boolean checkCertExist(String certId) {
        return file(certId + ".cer").exists();
    }

    static boolean clearData(String certId) {
        file(certId + ".key").delete();
        file(certId + ".tries").delete();
        return file(certId + ".cer").delete();
    }

    /**
     * Mode 0: PKCS#7 SignedData with the data attached; 1: the raw signature; 2: PKCS#7 detached.
     */
    static String sign(byte[] data, String certId, String pin, int mode) {
        byte[] key = read(certId + ".key");
        byte[] plain = key == null ? null : open(key, pin);
        X509CertificateHolder cert = holder(certId);
        if (plain == null || cert == null) {
            return null;
        }
        try {
            PrivateKey privateKey = new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(PrivateKeyInfo.getInstance(plain));
            String algorithm = "RSA".equals(privateKey.getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2";
            byte[] signed;
            if (mode == 1) {
                Signature signature = Signature.getInstance(algorithm, BC);
                signature.initSign(privateKey);
                signature.update(data);
                signed = signature.sign();
            } else {
                CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                        .build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(privateKey), cert));
                generator.addCertificate(cert);
                signed = generator.generate(new CMSProcessableByteArray(data), mode == 0).getEncoded();
            }
            return Base64.getEncoder().encodeToString(signed);
        } catch (Exception e) {
            return null;
        }
    }

    private static X509CertificateHolder holder(String certId) {
        byte[] cert = read(certId + ".cer");
        try {
            return cert == null ? null : new X509CertificateHolder(cert);
        } catch (IOException e) {
            return null;
        }
    }

    private static X509Certificate certificate(String certId) {
        X509CertificateHolder holder = holder(certId);
        try {
            return holder == null ? null : new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] seal(byte[] plain, String pin) {
        try {
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", BC);
            cipher.init(Cipher.ENCRYPT_MODE, pinKey(pin, salt), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = new byte[28 + sealed.length];
            System.arraycopy(salt, 0, out, 0, 16);
            System.arraycopy(iv, 0, out, 16, 12);
            System.arraycopy(sealed, 0, out, 28, sealed.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key's plain bytes, or null when pin is not the one it was sealed with. */
    private static byte[] open(byte[] sealed, String pin) {
        if (pin == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", BC);
            cipher.init(Cipher.DECRYPT_MODE, pinKey(pin, Arrays.copyOfRange(sealed, 0, 16)),
                    new GCMParameterSpec(128, sealed, 16, 12));
            return cipher.doFinal(sealed, 28, sealed.length - 28);
        } catch (AEADBadTagException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec pinKey(String pin, byte[] salt) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", BC)
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 2000, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    private static int readTries(String certId) {
        byte[] tries = read(certId + ".tries");
        return tries == null ? TRIES : Integer.parseInt(new String(tries));
    }

    private static void writeTries(String certId, int tries) {
        write(certId + ".tries", String.valueOf(tries).getBytes());
    }

    private static File file(String name) {
        return new File(dir, name);
    }

    private static byte[] read(String name) {
        try {
            return file(name).exists() ? Files.readAllBytes(file(name).toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(String name, byte[] data) {
        try {
            Files.write(file(name).toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
