/*
 * Holds a response: a type, a status and a payload cut from raw data, or only a status.
 */
package unnamed;

public final class Packet {
   public byte type;
   public int status;
   public byte[] payload;

   public Packet(byte[] data) {
      this.type = data[4];
      // The header is twice data[1] bytes long. For example, 3 skips 6 bytes before the payload.
      int headerLength = data[1] << 1;
      int length = data.length - headerLength;
      this.payload = new byte[length];
      System.arraycopy(data, headerLength, this.payload, 0, length);
      this.status = 0;
   }

   public Packet(int status) {
      this.payload = null;
      this.type = -1;
      this.status = status;
   }
}
