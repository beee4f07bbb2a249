/*
 * Fields of one program header entry, stored as long for both layouts.
 */
package elf;

public abstract class ProgramHeaderBase {

   public long type;
   public long offset;
   public long virtualAddress;
   public long memorySize;
}
