/*
 * Parses the ELF file header from the reader at fixed offsets, using the 32- or 64-bit layout and
 * the given byte order. It keeps the program and section header table offsets and entry sizes in
 * the base fields. The reader and class are also kept, so getProgramHeader can later read program
 * header entries with the same layout and byte order as the header itself.
 */
package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ElfHeader extends ElfHeaderBase {

   public final ElfReader source;
   public final int elfClass;


   // elfClass 1 selects the 64-bit layout, any other value the 32-bit one
   public ElfHeader(boolean bigEndian, ElfReader source, int elfClass) throws IOException {
      this.elfClass = elfClass;
      this.source = source;
      if(elfClass != 1) {
         this.readElf32(bigEndian, source);
      } else {
         this.readElf64(bigEndian, source);
      }

   }

   private void readElf32(boolean bigEndian, ElfReader source) throws IOException {
      this.bigEndian = bigEndian;
      ByteBuffer tmp = ByteBuffer.allocate(4);
      tmp.order(bigEndian?ByteOrder.BIG_ENDIAN:ByteOrder.LITTLE_ENDIAN);
      int elf_type = source.readShort(tmp, 16L);
      // These offsets follow the 32-bit ELF header: the table offsets are 4-byte words at 28 and
      // 32, and the size and count fields are 2-byte values from 42 on.
      this.programHeaderOffset = source.readWord(tmp, 28L);
      this.sectionHeaderOffset = source.readWord(tmp, 32L);
      this.programHeaderEntrySize = source.readShort(tmp, 42L);
      this.programHeaderCount = source.readShort(tmp, 44L);
      this.sectionHeaderEntrySize = source.readShort(tmp, 46L);
      int section_count = source.readShort(tmp, 48L);
      int shst_index = source.readShort(tmp, 50L);
   }

   private void readElf64(boolean bigEndian, ElfReader source) throws IOException {
      this.bigEndian = bigEndian;
      ByteBuffer tmp = ByteBuffer.allocate(8);
      tmp.order(bigEndian?ByteOrder.BIG_ENDIAN:ByteOrder.LITTLE_ENDIAN);
      int elf_type = source.readShort(tmp, 16L);
      // In the 64-bit header the table offsets widen to 8 bytes, which moves the 2-byte size and
      // count fields to 54 and beyond.
      source.readFully(tmp, 32L, 8);
      this.programHeaderOffset = tmp.getLong();
      source.readFully(tmp, 40L, 8);
      this.sectionHeaderOffset = tmp.getLong();
      this.programHeaderEntrySize = source.readShort(tmp, 54L);
      this.programHeaderCount = source.readShort(tmp, 56L);
      this.sectionHeaderEntrySize = source.readShort(tmp, 58L);
      int section_count = source.readShort(tmp, 60L);
      int shst_index = source.readShort(tmp, 62L);
   }

   public final ProgramHeader getProgramHeader(long index) throws IOException {
      // The same layout as the constructor: class 1 reads program headers as 64-bit, any other
      // value as 32-bit.
      switch(this.elfClass) {
      case 1:
         return new ProgramHeader(this.source, this, index, 1);
      default:
         return new ProgramHeader(this.source, this, index, 0);
      }
   }
}
