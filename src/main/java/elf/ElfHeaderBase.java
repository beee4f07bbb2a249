/*
 * Byte order, plus the program and section header table positions and sizes, as read from the file
 * header.
 */
package elf;

public abstract class ElfHeaderBase {

   public boolean bigEndian;
   public long programHeaderOffset;
   public long sectionHeaderOffset;
   public int programHeaderEntrySize;
   public int programHeaderCount;
   public int sectionHeaderEntrySize;
}
