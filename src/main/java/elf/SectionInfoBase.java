/*
 * Info field taken from the first section header entry.
 */
package elf;

public abstract class SectionInfoBase {

   public long info;
}
