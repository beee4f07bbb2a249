/*
 * Holds the alphabet array by reference. The default lists 62 distinct characters, so digit values
 * run from 0 to 61.
 */
package codec;

/**
 * Base-62 digits: the value of a digit is its index in the alphabet.
 */
public final class Base62Codec {

    public final byte[] alphabet;

    public Base62Codec(byte[] alphabet) {
        this.alphabet = alphabet;
    }

    public static final class Alphabets {
        /** 0-9, A-Z, a-z. */
        public static final byte[] DEFAULT = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".getBytes();
    }
}
