/*
 * Standard security handler of an encrypted PDF file (PDF 1.7, section 7.6.3). The constructor
 * reads the /Encrypt dictionary: handler /Standard, versions V1, V2 (RC4, 40 to 128 bit keys),
 * V4 (crypt filters /StdCF with /CFM /V2 for RC4 or /AESV2 for AES-128-CBC; /Identity means no
 * encryption), revisions R2 to R4, and V5 (/AESV3, AES-256-CBC) with revisions R5 and R6 (ISO
 * 32000-2). Other handlers throw EncryptedException. authorize checks the passwords (algorithms 6
 * and 7, built on algorithms 2 to 5; for R5 and R6 algorithms 11 and 12 with the hash of algorithm
 * 2.A or 2.B) and sets the file key; decryptString and decryptStream then derive the per-object
 * key (algorithm 1; AESV3 uses the file key itself) and decrypt the data. Until authorize succeeds
 * both return their input unchanged.
 */
package com.qo.android.am.pdflib.pdf;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts strings and streams of a file encrypted with the PDF standard security handler.
 */
public class SecurityHandler
{

    /*
     * cipher kinds of a crypt filter
     */
    private static final int CIPHER_NONE = 0;
    private static final int CIPHER_RC4 = 1;
    private static final int CIPHER_AES = 2;

    /*
     * the 32-byte padding string of algorithm 2, step a
     */
    private static final byte[] PAD = {
        (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41,
        (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
        (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
        (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A
    };

    private final int revision;
    private final int keyLength; // file key length in bytes, 5 to 16 (32 for R5 and R6)
    private final byte[] ownerKey; // /O
    private final byte[] userKey; // /U
    private final byte[] ownerEncKey; // /OE (R5 and R6)
    private final byte[] userEncKey; // /UE (R5 and R6)
    private final int permissions; // /P
    private final boolean encryptMetadata;
    private final byte[] fileId;
    private final int stringCipher;
    private final int streamCipher;

    /*
     * file key; null until authorize succeeds
     */
    private byte[] fileKey;
    private boolean ownerAuthorized;

    /**
     * Reads the /Encrypt dictionary. fileId holds the raw bytes of the first string of the
     * trailer /ID (an empty array if there is none).
     */
    public SecurityHandler(PDFDict encryptDict, byte[] fileId) throws EncryptedException
    {
        if (!"/Standard".equals(encryptDict.lookup("/Filter"))) {
            throw new EncryptedException("Unsupported security handler");
        }
        int v = getInt(encryptDict.lookup("/V"), 0);
        revision = getInt(encryptDict.lookup("/R"), 0);
        if ((v != 1 && v != 2 && v != 4 && v != 5) || revision < 2 || revision > 6 ||
                (v == 5) != (revision >= 5)) {
            throw new EncryptedException("Unsupported encryption version V" + v + " R" + revision);
        }
        ownerKey = getBytes(encryptDict.lookup("/O"));
        userKey = getBytes(encryptDict.lookup("/U"));
        ownerEncKey = getBytes(encryptDict.lookup("/OE"));
        userEncKey = getBytes(encryptDict.lookup("/UE"));
        if (ownerKey == null || userKey == null || ownerKey.length < 32 || userKey.length < 16 ||
                (v == 5 && (ownerKey.length < 48 || userKey.length < 48 || ownerEncKey == null ||
                            userEncKey == null || ownerEncKey.length < 32 || userEncKey.length < 32))) {
            throw new EncryptedException("Missing or invalid /O, /U, /OE or /UE entry");
        }
        Object obj = encryptDict.lookup("/P");
        permissions = obj instanceof Number ? (int)((Number)obj).longValue() : 0;
        obj = encryptDict.lookup("/EncryptMetadata");
        encryptMetadata = !(obj instanceof Boolean) || ((Boolean)obj).booleanValue();
        this.fileId = fileId != null ? fileId : new byte[0];

        // /Length is in bits; V1 always uses 40 bits
        int bits = v == 1 ? 40 : getInt(encryptDict.lookup("/Length"), 40);
        if (v >= 4) {
            // the crypt filters decide the ciphers and may give the key length (bytes or bits)
            obj = encryptDict.lookup("/CF");
            PDFDict cf = obj instanceof PDFDict ? (PDFDict)obj : null;
            streamCipher = getCipher(cf, encryptDict.lookup("/StmF"));
            stringCipher = getCipher(cf, encryptDict.lookup("/StrF"));
            bits = getInt(encryptDict.lookup("/Length"), 128);
            obj = encryptDict.lookup(streamCipher != CIPHER_NONE ? "/StmF" : "/StrF");
            if (cf != null && obj instanceof String && cf.lookup((String)obj) instanceof PDFDict) {
                int len = getInt(((PDFDict)cf.lookup((String)obj)).lookup("/Length"), bits);
                bits = len <= 16 ? len * 8 : len;
            }
            if (streamCipher == CIPHER_AES || stringCipher == CIPHER_AES) {
                bits = v == 5 ? 256 : 128; // AESV2 always uses a 128-bit key, AESV3 a 256-bit one
            }
        } else {
            streamCipher = CIPHER_RC4;
            stringCipher = CIPHER_RC4;
        }
        if (revision == 2) {
            bits = 40;
        }
        if (bits < 40 || bits > (v == 5 ? 256 : 128) || bits % 8 != 0) {
            throw new EncryptedException("Invalid key length " + bits);
        }
        keyLength = bits / 8;
    }

    /**
     * Tries the owner password (algorithm 7) and the user password (algorithm 6); null means an
     * empty password. Returns true and sets the file key when one of them is correct.
     */
    public boolean authorize(String ownerPwd, String userPwd)
    {
        if (revision >= 5) {
            // the owner's hash includes the 48 bytes of /U
            if (checkPassword(toUTF8(ownerPwd), ownerKey, Arrays.copyOf(userKey, 48), ownerEncKey)) {
                ownerAuthorized = true;
                return true;
            }
            return checkPassword(toUTF8(userPwd), userKey, new byte[0], userEncKey);
        }
        byte[] owner = toBytes(ownerPwd);
        byte[] user = toBytes(userPwd);

        // algorithm 7: recover the user password from /O with the owner password
        byte[] hash = md5(pad(owner));
        if (revision >= 3) {
            for (int i = 0; i < 50; ++i) {
                hash = md5(hash);
            }
        }
        byte[] key = new byte[keyLength];
        System.arraycopy(hash, 0, key, 0, keyLength);
        byte[] recovered = new byte[32];
        System.arraycopy(ownerKey, 0, recovered, 0, 32);
        if (revision == 2) {
            rc4(key, recovered);
        } else {
            byte[] k = new byte[keyLength];
            for (int i = 19; i >= 0; --i) {
                for (int j = 0; j < keyLength; ++j) {
                    k[j] = (byte)(key[j] ^ i);
                }
                rc4(k, recovered);
            }
        }
        if (checkUserPassword(recovered)) {
            ownerAuthorized = true;
            return true;
        }
        return checkUserPassword(user);
    }

    /**
     * Decrypts a string of object objNum, generation objGen.
     */
    public byte[] decryptString(byte[] data, int objNum, int objGen)
    {
        return decrypt(stringCipher, data, objNum, objGen);
    }

    /**
     * Decrypts the raw (still filtered) data of a stream of object objNum, generation objGen.
     */
    public byte[] decryptStream(byte[] data, int objNum, int objGen)
    {
        return decrypt(streamCipher, data, objNum, objGen);
    }

    /**
     * True when /P allows text extraction (bit 5) or the owner password was given.
     */
    public boolean okToExtractText()
    {
        return ownerAuthorized || (permissions & 16) != 0;
    }

    /*
     * Algorithm 6: computes the file key from a user password (algorithm 2) and compares the
     * resulting /U value (algorithm 4 or 5); sets fileKey when they match.
     */
    private boolean checkUserPassword(byte[] pwd)
    {
        byte[] key = computeFileKey(pwd);
        byte[] u;
        int n;
        if (revision == 2) {
            // algorithm 4
            u = PAD.clone();
            rc4(key, u);
            n = 32;
        } else {
            // algorithm 5
            MessageDigest md = newMD5();
            md.update(PAD);
            md.update(fileId);
            u = md.digest();
            byte[] k = new byte[keyLength];
            for (int i = 0; i < 20; ++i) {
                for (int j = 0; j < keyLength; ++j) {
                    k[j] = (byte)(key[j] ^ i);
                }
                rc4(k, u);
            }
            n = 16;
        }
        for (int i = 0; i < n; ++i) {
            if (u[i] != userKey[i]) {
                return false;
            }
        }
        fileKey = key;
        return true;
    }

    /*
     * Algorithms 11 and 12 (R5, R6): the password is right when its hash with the validation salt
     * (bytes 32 to 39 of /U or /O) gives the first 32 bytes of that entry; its hash with the key
     * salt (bytes 40 to 47) then decrypts the file key from /UE or /OE (AES-256, no IV).
     */
    private boolean checkPassword(byte[] pwd, byte[] entry, byte[] udata, byte[] encKey)
    {
        try {
            if (!MessageDigest.isEqual(hash(pwd, entry, 32, udata), Arrays.copyOf(entry, 32))) {
                return false;
            }
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash(pwd, entry, 40, udata), "AES"),
                     new IvParameterSpec(new byte[16]));
            fileKey = aes.doFinal(encKey, 0, 32);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /*
     * The hash of a password, the 8-byte salt at entry[off] and udata: SHA-256 for R5 (algorithm
     * 2.A); for R6 the rounds of algorithm 2.B, each encrypting 64 copies of password, hash and
     * udata with AES-128-CBC and hashing the result with SHA-256, 384 or 512, until at least 64
     * rounds are done and the last byte of the encrypted data is at most the round count less 32.
     */
    private byte[] hash(byte[] pwd, byte[] entry, int off, byte[] udata) throws GeneralSecurityException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(pwd);
        md.update(entry, off, 8);
        md.update(udata);
        byte[] k = md.digest();
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] e = null;
        for (int round = 0; revision == 6 && (round < 64 || (e[e.length - 1] & 0xFF) > round - 32); ++round) {
            int n = pwd.length + k.length + udata.length;
            byte[] k1 = new byte[64 * n];
            for (int i = 0; i < k1.length; i += n) {
                System.arraycopy(pwd, 0, k1, i, pwd.length);
                System.arraycopy(k, 0, k1, i + pwd.length, k.length);
                System.arraycopy(udata, 0, k1, i + pwd.length + k.length, udata.length);
            }
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
            e = aes.doFinal(k1);
            // the first 16 bytes as a big-endian number, modulo 3 (256 is 1 modulo 3)
            int sum = 0;
            for (int i = 0; i < 16; ++i) {
                sum += e[i] & 0xFF;
            }
            k = MessageDigest.getInstance(new String[] {"SHA-256", "SHA-384", "SHA-512"}[sum % 3]).digest(e);
        }
        return Arrays.copyOf(k, 32);
    }

    /*
     * Algorithm 2: the file key for a (not yet padded) user password.
     */
    private byte[] computeFileKey(byte[] pwd)
    {
        MessageDigest md = newMD5();
        md.update(pad(pwd));
        md.update(ownerKey, 0, 32);
        md.update(new byte[] {
            (byte)permissions, (byte)(permissions >> 8),
            (byte)(permissions >> 16), (byte)(permissions >> 24)
        });
        md.update(fileId);
        if (revision >= 4 && !encryptMetadata) {
            md.update(new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF});
        }
        byte[] hash = md.digest();
        if (revision >= 3) {
            for (int i = 0; i < 50; ++i) {
                md.update(hash, 0, keyLength);
                hash = md.digest();
            }
        }
        byte[] key = new byte[keyLength];
        System.arraycopy(hash, 0, key, 0, keyLength);
        return key;
    }

    /*
     * Algorithm 1: derives the object key and decrypts data with the given cipher.
     */
    private byte[] decrypt(int cipher, byte[] data, int objNum, int objGen)
    {
        if (fileKey == null || cipher == CIPHER_NONE || data == null) {
            return data;
        }
        byte[] key = fileKey;
        if (revision < 5) {
            MessageDigest md = newMD5();
            md.update(fileKey);
            md.update(new byte[] {
                (byte)objNum, (byte)(objNum >> 8), (byte)(objNum >> 16),
                (byte)objGen, (byte)(objGen >> 8)
            });
            if (cipher == CIPHER_AES) {
                md.update(new byte[] {0x73, 0x41, 0x6C, 0x54}); // "sAlT"
            }
            byte[] hash = md.digest();
            int n = Math.min(keyLength + 5, 16);
            key = new byte[n];
            System.arraycopy(hash, 0, key, 0, n);
        }

        if (cipher == CIPHER_RC4) {
            byte[] out = data.clone();
            rc4(key, out);
            return out;
        }
        // AESV2 and AESV3: 16-byte IV, then CBC blocks, then PKCS#5 padding
        int len = (data.length - 16) & ~15;
        if (len <= 0) {
            return new byte[0];
        }
        byte[] out;
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                     new IvParameterSpec(data, 0, 16));
            out = aes.doFinal(data, 16, len);
        } catch (java.security.GeneralSecurityException e) {
            return new byte[0];
        }
        int padLen = out[out.length - 1] & 0xFF;
        if (padLen >= 1 && padLen <= 16) {
            byte[] trimmed = new byte[out.length - padLen];
            System.arraycopy(out, 0, trimmed, 0, trimmed.length);
            out = trimmed;
        }
        return out;
    }

    /*
     * Cipher of the crypt filter named by a /StmF or /StrF value (absent means /Identity).
     */
    private static int getCipher(PDFDict cf, Object name) throws EncryptedException
    {
        if (name == null || "/Identity".equals(name)) {
            return CIPHER_NONE;
        }
        if (!(name instanceof String) || cf == null || !(cf.lookup((String)name) instanceof PDFDict)) {
            throw new EncryptedException("Unknown crypt filter");
        }
        Object cfm = ((PDFDict)cf.lookup((String)name)).lookup("/CFM");
        if (cfm == null || "/None".equals(cfm)) {
            return CIPHER_NONE;
        } else if ("/V2".equals(cfm)) {
            return CIPHER_RC4;
        } else if ("/AESV2".equals(cfm) || "/AESV3".equals(cfm)) {
            return CIPHER_AES;
        }
        throw new EncryptedException("Unsupported crypt filter method");
    }

    /*
     * Algorithm 2, step a: the first 32 bytes of pwd, completed with the padding string.
     */
    private static byte[] pad(byte[] pwd)
    {
        byte[] out = new byte[32];
        int n = Math.min(pwd.length, 32);
        System.arraycopy(pwd, 0, out, 0, n);
        System.arraycopy(PAD, 0, out, n, 32 - n);
        return out;
    }

    /*
     * RC4 encryption or decryption of data in place.
     */
    private static void rc4(byte[] key, byte[] data)
    {
        int[] s = new int[256];
        for (int i = 0; i < 256; ++i) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; ++i) {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        for (int k = 0, i = 0, j = 0; k < data.length; ++k) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            data[k] ^= s[(s[i] + s[j]) & 0xFF];
        }
    }

    private static MessageDigest newMD5()
    {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(byte[] data)
    {
        return newMD5().digest(data);
    }

    private static int getInt(Object obj, int def)
    {
        return obj instanceof Number ? ((Number)obj).intValue() : def;
    }

    /*
     * Raw bytes of a PDFString, or null for any other object.
     */
    private static byte[] getBytes(Object obj)
    {
        return obj instanceof PDFString ? toBytes(((PDFString)obj).getString()) : null;
    }

    /*
     * A password of R5 and R6: its UTF-8 bytes, at most 127; null gives an empty array.
     */
    private static byte[] toUTF8(String pwd)
    {
        byte[] b = pwd != null ? pwd.getBytes(StandardCharsets.UTF_8) : new byte[0];
        return Arrays.copyOf(b, Math.min(b.length, 127));
    }

    /*
     * Chars 0-255 of s as bytes; null gives an empty array.
     */
    private static byte[] toBytes(String s)
    {
        if (s == null) {
            return new byte[0];
        }
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; ++i) {
            b[i] = (byte)s.charAt(i);
        }
        return b;
    }
}
