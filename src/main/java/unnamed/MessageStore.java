/*
 * Batches outgoing messages and loads keyed tables of int/string pairs. add queues a Message, and
 * save drains the queue into one byte stream that it hands to NetUtil.sendChecked. load requests
 * the tables for one kind, parses the response, then trims each table at its terminator value.
 * countOf, namesOf and keysOf read only those trimmed copies, so they need a prior load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MessageStore {
   private int[][] keys;
   private String[][] names;
   private int[][] filteredKeys;
   private String[][] filteredNames;
   /**
    * Table keys in load order. A key's position here is its row in every other table array.
    */
   private byte[] indexKeys;
   private int tableCount;
   private MessageSender source;
   private MessageQueue queue;

   public MessageStore(MessageSender source) {
      this.source = source;
      this.tableCount = 0;
      this.queue = new MessageQueue();
   }

   /**
    * Linear search by key. A missing key throws IndexOutOfBoundsException, and so does any lookup
    * before load, since tableCount is still 0.
    */
   private int indexOf(byte key) {
      for(int index = 0; index < this.tableCount; ++index) {
         if (this.indexKeys[index] == key) {
            return index;
         }
      }

      throw new IndexOutOfBoundsException();
   }

   /**
    * Keys with bit 128 clear end at Integer.MIN_VALUE, and keys with it set end at
    * Integer.MAX_VALUE.
    */
   private int sortKeyFor(byte key) {
      return this.hasNoFlag(key) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
   }

   // keeps each table's entries up to the terminator value for its key
   private void filterTables() {
      this.filteredKeys = new int[this.tableCount][];
      this.filteredNames = new String[this.tableCount][];

      for(int table = 0; table < this.tableCount; ++table) {
         int terminator = this.sortKeyFor(this.keyAt(table));

         int count;
         // Counts the entries before the first terminator, or the whole table if there is none.
         // For example, keys {5, 7, MIN_VALUE, 9} under key 3 keep {5, 7}.
         for(count = 0; count < this.keys[table].length && this.keys[table][count] != terminator; ++count) {
            ;
         }

         this.filteredKeys[table] = new int[count];
         this.filteredNames[table] = new String[count];
         if (count > 0) {
            System.arraycopy(this.keys[table], 0, this.filteredKeys[table], 0, count);
            System.arraycopy(this.names[table], 0, this.filteredNames[table], 0, count);
         }
      }

   }

   public final void save() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Nothing is sent for an empty queue. The count is written as a single byte, so writeByte
      // keeps only its low 8 bits.
      if (this.queue.size() > 0) {
         out.writeByte(this.queue.size());

         // Each message is removed from the queue as it is written: kind byte, index int, then
         // label and data in writeUTF form.
         while(this.queue.size() > 0) {
            Message message = (Message)this.queue.take();
            out.writeByte(message.kind);
            out.writeInt(message.index);
            out.writeUTF(message.label);
            out.writeUTF(message.data);
         }

         NetUtil.sendChecked(this.source, (byte)90, "mp", -1, -1, null, bytes.toByteArray(), (byte)80);
      }

   }

   public final void add(byte kind, String label, int index, String data) throws IOException {
      Message message = new Message();
      // writeUTF in save cannot take null, so a missing label is stored as "xxx".
      if (label == null) {
         label = "xxx";
      }

      message.label = label;
      message.index = index;
      message.kind = kind;
      message.data = data;
      this.queue.put(message);
   }

   public final void load(byte kind) throws IOException {
      byte[] request = {kind};
      Packet response = NetUtil.sendChecked(this.source, (byte)88, "mp", -1, -1, null, request, (byte)87);
      ByteArrayInputStream bytes = new ByteArrayInputStream(response.payload);
      DataInputStream in = new DataInputStream(bytes);
      // Layout: a table count, then for each table a key byte, an entry count and that many
      // int/UTF pairs. Both counts are read unsigned, 0 to 255.
      this.tableCount = in.readUnsignedByte();
      this.indexKeys = new byte[this.tableCount];
      this.keys = new int[this.tableCount][];
      this.names = new String[this.tableCount][];

      for(int table = 0; table < this.tableCount; ++table) {
         // Keys 128 to 255 become negative bytes here, but the bit-128 test in hasNoFlag still
         // sees them.
         this.indexKeys[table] = (byte)in.readUnsignedByte();
         int count = in.readUnsignedByte();
         this.keys[table] = new int[count];
         this.names[table] = new String[count];

         for(int entry = 0; entry < count; ++entry) {
            this.keys[table][entry] = in.readInt();
            this.names[table][entry] = in.readUTF();
         }
      }

      this.filterTables();
   }

   public final byte keyAt(int index) {
      return this.indexKeys[index];
   }

   public final int countOf(byte key) {
      return this.filteredKeys[this.indexOf(key)].length;
   }

   public final String[] namesOf(byte key) {
      return this.filteredNames[this.indexOf(key)];
   }

   public final int[] keysOf(byte key) {
      return this.filteredKeys[this.indexOf(key)];
   }

   public final boolean hasNoFlag(byte key) {
      return (key & 128) == 0;
   }
}
