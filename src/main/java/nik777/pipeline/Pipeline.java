package nik777.pipeline;

/**
 * Defines common functionality among pipeline components.
 */
public interface Pipeline {
  /**
   * The buffered input/output type.
   */
  byte BYTE = 1;
  /**
   * The buffered input/output type.
   */
  byte SHORT = 2;
  /**
   * The buffered input/output type.
   */
  byte INT = 3;
  /**
   * The buffered input/output type.
   */
  byte FLOAT = 4;
  /**
   * The buffered input/output type.
   */
  byte LONG = 5;
  /**
   * The buffered input/output type.
   */
  byte DOUBLE = 6;

  /**
   * Byte width of each Pipeline type code, indexed by the code. Index 0 is unused, and sizes[LONG]
   * is 8.
   */
  int sizes[] = {
    0, 1, 2, 4, 4, 8, 8
  };
}
