/*
 * Reads one entry of an ELF dynamic table into the tag and value fields, using the 32- or 64-bit
 * entry layout and the header's byte order.
 */
package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DynamicEntry extends DynamicEntryBase {

   // elfClass 1 selects the 64-bit layout, any other value the 32-bit one
   public DynamicEntry(ElfReader reader, ElfHeader header, long tableOffset, int index, int elfClass) throws IOException {
      if(elfClass != 1) {
         this.readElf32(reader, header, tableOffset, index);
      } else {
         this.readElf64(reader, header, tableOffset, index);
      }

   }

   private void readElf32(ElfReader reader, ElfHeader header, long tableOffset, int index) throws IOException {
      ByteBuffer tmp = ByteBuffer.allocate(4);
      tmp.order(header.bigEndian?ByteOrder.BIG_ENDIAN:ByteOrder.LITTLE_ENDIAN);
      // A 32-bit entry is two 4-byte words, so entry 3 of a table at 0x100 starts at 0x118 and its
      // value is at 0x11C.
      long entryOffset = tableOffset + index * 8;
      this.tag = reader.readWord(tmp, entryOffset);
      this.value = reader.readWord(tmp, entryOffset + 4L);
   }

   private void readElf64(ElfReader reader, ElfHeader header, long tableOffset, int index) throws IOException {
      ByteBuffer tmp = ByteBuffer.allocate(8);
      tmp.order(header.bigEndian?ByteOrder.BIG_ENDIAN:ByteOrder.LITTLE_ENDIAN);
      // A 64-bit entry is two 8-byte fields, 16 bytes in all, with the tag at the entry start and
      // the value 8 bytes later.
      long entryOffset = tableOffset + index * 16;
      reader.readFully(tmp, entryOffset, 8);
      this.tag = tmp.getLong();
      reader.readFully(tmp, entryOffset + 8L, 8);
      this.value = tmp.getLong();
   }
}
