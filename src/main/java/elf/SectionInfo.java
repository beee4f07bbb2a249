/*
 * Reads the info field of the section header entry at index 0 only. The field sits 28 bytes into
 * the entry in the 32-bit layout and 44 bytes in the 64-bit one, read in the header's byte order.
 */
package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SectionInfo extends SectionInfoBase {

   // elfClass 1 selects the 64-bit layout, any other value the 32-bit one
   public SectionInfo(ElfReader source, ElfHeader header, int elfClass) throws IOException {
      if(elfClass != 1) {
         this.readElf32(source, header);
      } else {
         this.readElf64(source, header);
      }

   }

   private void readElf32(ElfReader source, ElfHeader header) throws IOException {
      ByteBuffer tmp = ByteBuffer.allocate(4);
      tmp.order(header.bigEndian?ByteOrder.BIG_ENDIAN:ByteOrder.LITTLE_ENDIAN);
      int i = 0;
      // With i fixed at 0 the entry size drops out, so the read starts at the section header table
      // offset itself.
      long s_offset = header.sectionHeaderOffset + i * header.sectionHeaderEntrySize;
      long sh_info = source.readWord(tmp, s_offset + 28L);
      this.info = sh_info;
   }

   private void readElf64(ElfReader source, ElfHeader header) throws IOException {
      ByteBuffer tmp = ByteBuffer.allocate(8);
      tmp.order(header.bigEndian?ByteOrder.BIG_ENDIAN:ByteOrder.LITTLE_ENDIAN);
      int i = 0;
      long s_offset = header.sectionHeaderOffset + i * header.sectionHeaderEntrySize;
      long sh_info = source.readWord(tmp, s_offset + 44L);
      this.info = sh_info;
   }
}
