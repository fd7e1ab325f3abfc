package app.messaging;

public final class HashMixer {
    /**
     * One step of a field-by-field hash: adds the string's hash and multiplies by the factor.
     */
    public static int mixHash(int acc, int factor, String value) {
        return (acc + value.hashCode()) * factor;
    }
}
