/*
 * Stand-in for the IC card, a device that is not rebuilt here. It answers the APDUs that the
 * reader classes send (../shared/card-layout.md) for its three applications, from the holder's
 * facts and PINs it is given, with key pairs of its own made when it is made and its signing key
 * certified by the stand-in issuer (stubs/issuer-private-key.pem). Every answer is computed from
 * the command and the card's data. CardIsoDepShadow hands it what the reader transceives.
 */
package jp.go.solletor.mkpf.mccardreader_android.stubs;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import jp.go.solletor.mkpf.mccardreader_android.ByteUtils;

public final class StandInCard {
    public static final String FOUR_INFO_AP = "D3921000310001010408";
    public static final String CONFIRMATION_AP = "D3921000310001010402";
    public static final String JPKI_AP = "D392F000260100000001";
    private static final int MAX_TRIES = 3;
    private static final Map<Tag, StandInCard> ON_READER = new HashMap<>();

    /** A PIN and the tries left on it; 0 tries left is blocked. */
    public static final class Pin {
        final String value;
        public int triesLeft = MAX_TRIES;

        Pin(String value) {
            this.value = value;
        }
    }

    public final Pin fourInfoPin;
    public final Pin confirmationPin;
    public final Pin userPin;
    /** The DER of the user certificate, file 000A of the JPKI application. */
    public final byte[] userCertificate;

    private final Map<String, Map<String, byte[]>> files = new HashMap<>();
    private final Map<String, Pin> pinFiles = new HashMap<>();
    private final Map<String, PrivateKey> authKeys = new HashMap<>();
    private final PrivateKey userKey;
    private String currentAp;
    private String currentFile;
    private Tag tag;

    public StandInCard(String name, String address, String birthDate, String sex,
                       String fourInfoPin, String confirmationPin, String userPin) {
        this.fourInfoPin = new Pin(fourInfoPin);
        this.confirmationPin = new Pin(confirmationPin);
        this.userPin = new Pin(userPin);
        try {
            PrivateKey issuerKey = issuerKey();
            KeyPair signing = newKeyPair();
            KeyPair fourInfoAuth = newKeyPair();
            KeyPair confirmationAuth = newKeyPair();
            KeyPair user = newKeyPair();
            authKeys.put(FOUR_INFO_AP, fourInfoAuth.getPrivate());
            authKeys.put(CONFIRMATION_AP, confirmationAuth.getPrivate());
            userKey = user.getPrivate();

            // 0004 of both applications: the card's signing key, certified by the issuer
            byte[] body = new byte[297];
            System.arraycopy(ByteUtils.fromHex(issuerKeyId()), 0, body, 0, 16);
            putKey(body, (RSAPublicKey) signing.getPublic(), 34, 41);
            byte[] signingCert = tlv("7F21", tlv("5F4E", body), tlv("5F37", sign(issuerKey, body)));

            Map<String, byte[]> fourInfo = application(FOUR_INFO_AP);
            fourInfo.put("0005", tlv("FF40", tlv("DF41", new byte[] { 0x01 })));
            byte[] df51 = tlv("DF51", keyValue(fourInfoAuth));
            fourInfo.put("0007", tlv("FF50", df51, tlv("DF52", sign(signing.getPrivate(), df51))));
            fourInfo.put("0004", signingCert);
            byte[] facts = ByteUtils.concat(tlv("DF21", utf8(name)), tlv("DF22", utf8(address)),
                    tlv("DF23", utf8(birthDate)), tlv("DF24", utf8(sex)));
            fourInfo.put("0002", tlv("FF20", tlv("DF20", new byte[] { 0x01, 0x00, 0x00 }), facts));
            byte[] signed = ByteUtils.concat(tlv("DF31", new byte[32]),
                    tlv("DF32", MessageDigest.getInstance("SHA-256").digest(facts)));
            fourInfo.put("0003", tlv("FF30", signed, tlv("DF33", sign(signing.getPrivate(), signed))));

            Map<String, byte[]> confirmation = application(CONFIRMATION_AP);
            confirmation.put("0003", tlv("FF30", tlv("DF31", new byte[] { 0x01 }),
                    tlv("DF32", utf8(birthDate)), tlv("DF33", new byte[] { 0x00 })));
            pinFile(CONFIRMATION_AP, "0011", this.confirmationPin);
            confirmation.put("0004", signingCert);
            signed = ByteUtils.concat(tlv("DF11", utf8(birthDate)), tlv("DF12", keyValue(confirmationAuth)));
            confirmation.put("0001", tlv("FF10", signed, tlv("DF13", sign(signing.getPrivate(), signed))));

            Map<String, byte[]> jpki = application(JPKI_AP);
            jpki.put("0006", String.format("%-32s", "JPKIAPICCTOKEN2").getBytes(StandardCharsets.US_ASCII));
            pinFile(JPKI_AP, "0018", this.userPin);
            jpki.put("0017", new byte[0]);
            RSAPrivateCrtKey issuer = (RSAPrivateCrtKey) issuerKey;
            PublicKey issuerPublic = KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(issuer.getModulus(), issuer.getPublicExponent()));
            userCertificate = certificate("CN=Stand-in JPKI CA", "CN=" + name, user.getPublic(), issuerKey);
            jpki.put("000A", userCertificate);
            jpki.put("000B", certificate("CN=Stand-in JPKI CA", "CN=Stand-in JPKI CA", issuerPublic, issuerKey));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The card's Tag, as the reader discovers it once the card is held to it. */
    public synchronized Tag tag() {
        if (tag == null) {
            byte[] id = new byte[8];
            new SecureRandom().nextBytes(id);
            tag = Tag.createMockTag(id, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0);
            synchronized (ON_READER) {
                ON_READER.put(tag, this);
            }
        }
        return tag;
    }

    static StandInCard on(Tag tag) {
        synchronized (ON_READER) {
            return ON_READER.get(tag);
        }
    }

    /** One of the card's files, as stored: a change to it changes what the card answers. */
    public byte[] file(String application, String fileId) {
        return files.get(application).get(fileId);
    }

    public synchronized byte[] transceive(byte[] apdu) {
        int ins = apdu[1] & 0xff;
        int p1 = apdu[2] & 0xff;
        int p2 = apdu[3] & 0xff;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)) : new byte[0];
        switch (ins) {
            case 0xA4:
                return select(p1, ByteUtils.toHex(data, ""));
            case 0xB0:
                int le = apdu.length == 5 && apdu[4] != 0 ? apdu[4] & 0xff : 256;
                return read((p1 << 8) | p2, le);
            case 0x20:
                return verify(p2, data);
            case 0x2A:
                return sign(p2, data);
            default:
                return status(0x6D00);
        }
    }

    private byte[] select(int p1, String id) {
        if (p1 == 0x04 && files.containsKey(id)) {
            currentAp = id;
            currentFile = null;
            return status(0x9000);
        }
        if (p1 == 0x02 && currentAp != null && files.get(currentAp).containsKey(id)) {
            currentFile = id;
            return status(0x9000);
        }
        return status(0x6A82);
    }

    private byte[] read(int offset, int le) {
        if (currentFile == null) {
            return status(0x6986);
        }
        byte[] file = file(currentAp, currentFile);
        int from = Math.min(offset, file.length);
        return ByteUtils.concat(Arrays.copyOfRange(file, from, Math.min(from + le, file.length)), status(0x9000));
    }

    private byte[] verify(int p2, byte[] data) {
        Pin pin = p2 == 0x91 && FOUR_INFO_AP.equals(currentAp) ? fourInfoPin
                : p2 == 0x80 ? pinFiles.get(currentAp + currentFile) : null;
        if (pin == null) {
            return status(0x6A88);
        }
        if (pin.triesLeft == 0) {
            return status(0x6984);
        }
        if (data.length == 0) {
            return status(0x63C0 | pin.triesLeft);
        }
        if (pin.value.equals(new String(data, StandardCharsets.US_ASCII))) {
            pin.triesLeft = MAX_TRIES;
            return status(0x9000);
        }
        pin.triesLeft--;
        return status(0x63C0 | pin.triesLeft);
    }

    /** Signs the DigestInfo sent: with the application's internal-auth key, or the user's key. */
    private byte[] sign(int p2, byte[] digestInfo) {
        PrivateKey key = p2 == 0x00 ? authKeys.get(currentAp)
                : p2 == 0x80 && JPKI_AP.equals(currentAp) && "0017".equals(currentFile) ? userKey : null;
        if (key == null) {
            return status(0x6A88);
        }
        try {
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(key);
            signature.update(digestInfo);
            return ByteUtils.concat(signature.sign(), status(0x9000));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, byte[]> application(String aid) {
        Map<String, byte[]> application = new HashMap<>();
        files.put(aid, application);
        return application;
    }

    private void pinFile(String aid, String fileId, Pin pin) {
        files.get(aid).put(fileId, new byte[0]);
        pinFiles.put(aid + fileId, pin);
    }

    private static byte[] status(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** Tag, length and value; a length under 0x80 takes one byte, any other 82 hi lo. */
    static byte[] tlv(String tag, byte[]... values) {
        byte[] value = ByteUtils.concat(values);
        byte[] length = value.length < 0x80 ? new byte[] { (byte) value.length }
                : new byte[] { (byte) 0x82, (byte) (value.length >> 8), (byte) value.length };
        return ByteUtils.concat(ByteUtils.fromHex(tag), length, value);
    }

    /** A public key as the card stores it: exponent at bytes 2..4, modulus at 9..264. */
    private static byte[] keyValue(KeyPair keyPair) {
        byte[] value = new byte[265];
        value[0] = (byte) 0x81;
        value[1] = 0x03;
        value[5] = (byte) 0x82;
        value[6] = (byte) 0x82;
        value[7] = 0x01;
        putKey(value, (RSAPublicKey) keyPair.getPublic(), 2, 9);
        return value;
    }

    private static void putKey(byte[] into, RSAPublicKey key, int exponentAt, int modulusAt) {
        putUnsigned(into, key.getPublicExponent(), exponentAt, 3);
        putUnsigned(into, key.getModulus(), modulusAt, 256);
    }

    private static void putUnsigned(byte[] into, BigInteger number, int at, int size) {
        byte[] bytes = number.toByteArray();
        int length = Math.min(bytes.length, size);
        System.arraycopy(bytes, bytes.length - length, into, at + size - length, length);
    }

    private static byte[] sign(PrivateKey key, byte[] message) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(message);
        return signature.sign();
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static byte[] certificate(String issuer, String subject, PublicKey key, PrivateKey signer)
            throws GeneralSecurityException {
        try {
            Date now = new Date();
            return new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now.getTime()),
                    now, new Date(now.getTime() + 5L * 365 * 24 * 3600 * 1000), new X500Name(subject), key)
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded();
        } catch (org.bouncycastle.operator.OperatorCreationException | IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** The stand-in issuer's private key, from the PEM file in stubs/. */
    private static PrivateKey issuerKey() throws IOException, GeneralSecurityException {
        String pem = Files.readString(Paths.get("stubs", "issuer-private-key.pem"));
        String base64 = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END"));
        byte[] der = Base64.getMimeDecoder().decode(base64);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /** The issuer key's 16-byte ID, as its public half is published in raw/jky5000033. */
    private static String issuerKeyId() {
        try {
            return Files.readString(Paths.get("src", "main", "res", "raw", "jky5000033")).split(",")[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
