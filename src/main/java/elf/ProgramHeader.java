/*
 * Reads one program header entry, located at the header's table offset plus index times entry
 * size. It takes the entry's type, file offset, virtual address and memory size.
 */
package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ProgramHeader extends ProgramHeaderBase {

   // elfClass 1 selects the 64-bit layout, any other value the 32-bit one
   public ProgramHeader(ElfReader source, ElfHeaderBase header, long index, int elfClass) throws IOException {
      if(elfClass != 1) {
         this.readElf32(source, header, index);
      } else {
         this.readElf64(source, header, index);
      }

   }

   private void readElf32(ElfReader source, ElfHeaderBase header, long index) throws IOException {
      ByteBuffer tmp = ByteBuffer.allocate(4);
      tmp.order(header.bigEndian?ByteOrder.BIG_ENDIAN:ByteOrder.LITTLE_ENDIAN);
      // With a table at offset 52 and 32-byte entries, index 2 starts at 52 + 2 * 32 = 116.
      long ph_offset = header.programHeaderOffset + index * header.programHeaderEntrySize;
      this.type = source.readWord(tmp, ph_offset);
      this.offset = source.readWord(tmp, ph_offset + 4L);
      this.virtualAddress = source.readWord(tmp, ph_offset + 8L);
      // The 32-bit layout skips the physical address and file size, so the memory size is read 20
      // bytes into the entry.
      this.memorySize = source.readWord(tmp, ph_offset + 20L);
   }

   private void readElf64(ElfReader source, ElfHeaderBase header, long index) throws IOException {
      ByteBuffer tmp = ByteBuffer.allocate(8);
      tmp.order(header.bigEndian?ByteOrder.BIG_ENDIAN:ByteOrder.LITTLE_ENDIAN);
      long ph_offset = header.programHeaderOffset + index * header.programHeaderEntrySize;
      // In the 64-bit layout the type is a 4-byte word followed by flags, so the offset field
      // starts at byte 8.
      this.type = source.readWord(tmp, ph_offset);
      source.readFully(tmp, ph_offset + 8L, 8);
      this.offset = tmp.getLong();
      source.readFully(tmp, ph_offset + 16L, 8);
      this.virtualAddress = tmp.getLong();
      source.readFully(tmp, ph_offset + 40L, 8);
      this.memorySize = tmp.getLong();
   }
}
