package nik777.pipeline;

import java.io.IOException;

/**
 * Defines common functionality among pipeline components.
 */
public interface SeekableInput {

  /**
   * Opens the file stream, using the passed
   * object for access.
   * @param io the object that will be seeked
   * @throws IOException on error
   */
  void open(Object io) throws IOException;

  /**
   * Closes the current file descriptor
   * @throws IOException on error
   */
  void close() throws IOException;

  /**
   * Initializes the file description.
   * @throws IOException on error
   */
  void begin() throws IOException;

  /**
   * Finalizes writing, including flushing buffers.
   * @throws IOException on error
   */
  void complete() throws IOException;

  /**
   * SeekableFile implements this as a no-op that neither flushes nor closes the file. Pending
   * writes reach the file through flush() or complete(), and close() releases the descriptor.
   */
  void release() throws IOException;

  /**
   * Seek to the given position.
   * @param pos the new position to set
   * @throws IOException on error
   */
  void setPos(long pos) throws IOException;

  /**
   * Returns the current stream position.
   * @return the current stream position
   */
  long getPos();

  /**
   * Returns the current stream length.
   * @return the current stream length
   * @throws IOException on error
   */
  long length() throws IOException;

  /**
   * Sets the current stream length.
   * @param len the new stream length
   * @throws IOException on error
   */
  void setLength(long len) throws IOException;

  /**
   * Reads data from the file into the array.
   * @param array the array to read into.
   * @param start the starting index
   * @param len the number of elements to read at most
   * @return the actual number of elements read.
   * @throws IOException on error
   */
  int read(Object array, int start, int len) throws IOException;

  /**
   * Reads a value from the stream.
   * @return the value read from the stream
   * @throws IOException on error
   */
  long read(byte type) throws IOException;

  /**
   * Reads an int from the file.
   * @return the value read from the file
   * @throws IOException on error
   */
  int readInt() throws IOException;

  /**
   * Reads a long from the file.
   * @return the value read from the file
   * @throws IOException on error
   */
  long readLong() throws IOException;

  /**
   * Reads a float from the file.
   * @return the value read from the file
   * @throws IOException on error
   */
  float readFloat() throws IOException;

  /**
   * Reads a double from the file.
   * @return the value read from the file
   * @throws IOException on error
   */
  double readDouble() throws IOException;

  /**
   * Reads a byte from the file
   * @return the value read from the file
   * @throws IOException on error
   */
  byte readByte() throws IOException;

  /**
   * Reads a short from the stream
   * @return the value read from the stream
   * @throws IOException on error
   */
  short readShort() throws IOException;
}
