/*
 * Sends a byte-array payload through an encrypting cipher that every Packet shares, framed as a
 * short length followed by the encrypted bytes; reading does nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Packet implements Actionable {
    public static PacketCipher cipher = null;
    public Object payload;

    public Packet() {
    }

    public final void writeTo(int ignoredPacketId, DataOutputStream out) throws Exception {
        byte[] plain = (byte[]) this.payload;

        // The cipher is built on the first write and reused after that; the protocol number is the
        // first character of defaultPassword read as a digit, e.g. '3' gives 3.
        if (cipher == null) {
            cipher = new PacketCipher(ProtocolFactory.create(PacketIO.defaultPassword.charAt(0) - 48),
                    "CIPHER_KEY_PLACEHOLDER");
        }

        byte[] encrypted = cipher.encrypt(plain);
        out.writeShort(encrypted.length);
        out.write(encrypted, 0, encrypted.length);
    }

    public final void readFrom(int ignoredPacketId, DataInputStream in) throws Exception {
    }
}
