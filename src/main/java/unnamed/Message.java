/*
 * Plain record for one queued message: kind, index, label and data.
 */
package unnamed;

public final class Message {
   public byte kind;
   public int index;
   public String label;
   public String data;
}
