/*
 * Checks that PbeCipherFactory turns a password into a stream cipher whose encrypted output hides
 * the plaintext and decrypts back to the same bytes, and that it rejects an empty or null password
 * when constructed.
 */
package com.vmware.o11n.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.Security;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class PbeCipherFactoryTest {

    @Test
    void encryptsAndDecryptsStreamWithPassword() throws Exception {
        // Removes any provider registered under the name "BC", so the round trip runs only with
        // the providers that remain.
        Security.removeProvider("BC");
        byte[] plain = "configuration to keep secret".getBytes("UTF-8");
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        try (OutputStream out = new PbeCipherFactory("pw").encryptStream(encrypted)) {
            out.write(plain);
        }
        // The 28-byte plaintext must come out as exactly 32 encrypted bytes once the stream is
        // closed by the try block.
        assertEquals(32, encrypted.size());
        // ISO-8859-1 maps each byte to one char, so this search looks for the plain word byte for
        // byte in the ciphertext.
        assertFalse(new String(encrypted.toByteArray(), "ISO-8859-1").contains("secret"));
        assertArrayEquals(plain, IOUtils.toByteArray(
                new PbeCipherFactory("pw").decryptStream(new ByteArrayInputStream(encrypted.toByteArray()))));
    }

    @Test
    void refusesEmptyPassword() {
        assertThrows(IllegalArgumentException.class, () -> new PbeCipherFactory(""));
        assertThrows(IllegalArgumentException.class, () -> new PbeCipherFactory(null));
    }
}
