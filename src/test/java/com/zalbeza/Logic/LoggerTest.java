/*
 * Checks EncryptedLogger's files by decrypting each line the way StringEncryption built it:
 * entries go one per line to Log.csv, or to Log-Debug.csv for the debug level, and a log already
 * over five megabytes is started again on the next write.
 */
package com.zalbeza.Logic;

import static org.junit.Assert.*;

import android.util.Base64;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The encrypted log files. */
public class LoggerTest extends Host {
    private static final int FIVE_MB = 5 * 1024 * 1024;

    /**
     * Reverses StringEncryption: Base64-decode, bytes 0-15 are the IV, and the key is the first 16
     * bytes of the SHA-256 of the package name.
     */
    private String decrypt(String line) throws Exception {
        byte[] all = Base64.decode(line, Base64.NO_WRAP);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(app.getPackageName().getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(Arrays.copyOfRange(all, 16, all.length)), StandardCharsets.UTF_8);
    }

    @Test
    public void eachEntryIsOneEncryptedLineInItsFile() throws Exception {
        EncryptedLogger.Write2Log("Cls", "fn", "Info", "first", "", app);
        EncryptedLogger.Write2Log("Cls", "fn", "Error", "second", "boom", app);
        // Level " debug ", padded and lower case, still lands in the debug file.
        EncryptedLogger.Write2Log("Cls", "fn", " debug ", "third", "", app);
        List<String> log = Files.readAllLines(new File(logDir(), "Log.csv").toPath());
        List<String> debug = Files.readAllLines(new File(logDir(), "Log-Debug.csv").toPath());
        assertEquals(2, log.size());
        assertEquals(1, debug.size());
        assertFalse(log.get(0).contains("first"));
        // The decrypted entry ends with class, method, level, message and detail, comma-separated,
        // and a newline; its start is not checked.
        assertTrue(decrypt(log.get(0)).endsWith(", Cls, fn, Info, first, \n"));
        assertTrue(decrypt(log.get(1)).endsWith(", Cls, fn, Error, second, boom\n"));
        assertTrue(decrypt(debug.get(0)).contains(", third, "));
    }

    @Test
    public void logOfFiveMegabytesStartsAgain() throws Exception {
        EncryptedLogger.Write2Log("Cls", "fn", "Info", "first", "", app);
        File log = new File(logDir(), "Log.csv");
        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            // One byte under 5 MB, so the next write crosses the limit.
            file.setLength(FIVE_MB - 1);
        }
        EncryptedLogger.Write2Log("Cls", "fn", "Info", "kept", "", app);
        // The write that crosses 5 MB is appended; only the next write finds the file oversize and
        // starts it again with just its own entry.
        assertTrue(log.length() > FIVE_MB);
        EncryptedLogger.Write2Log("Cls", "fn", "Info", "new", "", app);
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(1, lines.size());
        assertTrue(decrypt(lines.get(0)).contains(", new, "));
    }
}
