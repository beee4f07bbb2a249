/*
 * Tag and value of one dynamic-table entry, stored as long for both layouts.
 */
package elf;

public abstract class DynamicEntryBase {

   public long tag;
   public long value;
}
