/**
 * The object that handles pushes and every answer no other requester claims (PacketIO).
 */
public interface PacketListener extends Actionable {
}
