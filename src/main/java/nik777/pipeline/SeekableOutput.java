package nik777.pipeline;

import java.io.IOException;

/**
 * begin takes UNORDERED_MODE or ORDERED_MODE. The type argument of write(long, byte) is a Pipeline
 * code whose byte width comes from Pipeline.sizes. flush() writes buffered data and keeps the
 * cache. complete() also resets the stream positions in SeekableFile.
 */
public interface SeekableOutput {
  /**
   * Unordered output can be implemented with an index.
   */
  byte UNORDERED_MODE = 0;

  /**
   * Ordered output is not implemented with the index, but contains
   * two buffer levels: one for the current line and one for
   * being read in.
   */
  byte ORDERED_MODE = 1;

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
   * @param mode the output mode
   * @throws IOException on error
   */
  void begin(byte mode) throws IOException;

  /**
   * Finalizes writing, including flushing buffers
   * @throws IOException on error
   */
  void complete() throws IOException;

  /**
   * Writes the buffers without releasing any cache stuff.
   * @throws IOException on error
   */
  void flush() throws IOException;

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
   * Writes data from the array to the file.
   * @param array the array to write.
   * @param start the starting index
   * @param count the number of elements to write at most
   * @throws IOException on error
   */
  void write(Object array,
             int start,
             int count) throws IOException;

  /**
   * Writes a value to the file.
   * @param val the value to write to the file
   * @throws IOException on error
   */
  void write(long val, byte type) throws IOException;

  /**
   * Writes an int to the stream.
   * @param val the value to write to the stream
   * @throws IOException on error
   */
  void writeInt(int val) throws IOException;

  /**
   * Writes a long to the stream.
   * @param val the value to write to the stream
   * @throws IOException on error
   */
  void writeLong(long val) throws IOException;

  /**
   * Writes a float to the stream.
   * @param val the value to write to the stream
   * @throws IOException on error
   */
  void writeFloat(float val) throws IOException;

  /**
   * Writes a double to the stream.
   * @param val the value to write to the stream
   * @throws IOException on error
   */
  void writeDouble(double val) throws IOException;

  /**
   * Writes a byte to the stream.
   * @param val the value to write to the stream
   * @throws IOException on error
   */
  void writeByte(int val) throws IOException;

  /**
   * Writes a short to the stream.
   * @param val the value to write to the stream
   * @throws IOException on error
   */
  void writeShort(int val) throws IOException;
}
