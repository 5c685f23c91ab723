package nik777.pipeline;

import java.io.File;
import java.io.IOException;

/**
 * File stream with no size preallocation.
 */
public class SeekableFile extends ScalableCache
                  implements SeekableOutput, SeekableInput {

  /**
   * Create a new file stream.
   * @param pageSize the cache page size
   */
  public SeekableFile(int pageSize) {
    super(pageSize);
  }

  /**
   * Attaches the file that is passed in to this
   * stream.
   * @param io the file that should be used
   * @throws IOException on error
   */
  public void open(Object io) throws IOException {
    // Uses the caller's file as given. Unlike ScalableCache.open, it is not created and not
    // deleted on exit.
    dataFile = (File)io;
  }

  public void complete() throws IOException {
    // Pending page data is written before the positions reset.
    flush();
    max = 0;
    last = 0;
    first = 0;
    ptr = 0;
  }

  public void flush() throws IOException {
    if(page != null) {
      pageOut(page, first, last);
    }
  }

  /**
   * Does nothing here; the inherited begin(byte) does the setup.
   */
  public void begin() { }
  public void release() { }
}
