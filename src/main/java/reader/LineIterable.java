/*
 * Exposes a BufferedReader as a lazy sequence of lines. Each iterator reads one line ahead in
 * hasNext and caches it until next hands it out. A read failure comes out as an unchecked throw of
 * the original IOException. Every iterator pulls from the same reader, so the sequence is
 * single-pass: lines taken by one iterator are gone for the next.
 */
package reader;

import runtime.ParamChecks;

import markers.MappedMarker;

import sequences.IterableSequence;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterable implements IterableSequence<String> {

   public final BufferedReader reader;


   public LineIterable(BufferedReader reader) {
      this.reader = reader;
   }

   @Override
   public final Iterator<String> iterator() {
      final class LineIterator implements Iterator<String>, MappedMarker {
         public String nextLine;
         public boolean eof;

         @Override
         public boolean hasNext() {
            try {
               // Reading only while the cache is empty keeps repeated hasNext calls from skipping
               // lines, and eof stops further reads once readLine has returned null.
               if(this.nextLine == null && !this.eof) {
                  this.nextLine = LineIterable.this.reader.readLine();
                  this.eof = this.nextLine == null;
               }

               return this.nextLine != null;
            } catch (IOException e) {
               // read failures propagate without being declared
               throw this.<RuntimeException>rethrow(e);
            }
         }

         @Override
         public String next() {
            if(!this.hasNext()) {
               throw new NoSuchElementException();
            } else {
               String line = this.nextLine;
               // Clearing the cache makes the following hasNext fetch a fresh line.
               this.nextLine = null;
               ParamChecks.checkNotNull(line);
               return line;
            }
         }

         @Override
         public void remove() {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
         }

         @SuppressWarnings("unchecked")
         private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
         }
      }
      return new LineIterator();
   }
}
