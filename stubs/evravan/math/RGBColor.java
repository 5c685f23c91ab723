/* Stand-in for the host program's RGBColor: three float components and their RGBE packing. */
package evravan.math;

public class RGBColor {
  public float red, green, blue;

  public RGBColor() {
  }

  public RGBColor(float red, float green, float blue) {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  /**
   * Radiance RGBE: the shared exponent (biased by 128) in the top byte, then the red, green and
   * blue mantissas, each scaled so that the largest component lies in 128..255.
   */
  public int getERGB() {
    float max = Math.max(red, Math.max(green, blue));
    if (max < 1e-32f) return 0;
    int exp = Math.getExponent(max) + 1;
    double scale = 256.0 / Math.pow(2, exp);
    int r = (int) (Math.max(red, 0) * scale), g = (int) (Math.max(green, 0) * scale), b = (int) (Math.max(blue, 0) * scale);
    return ((exp + 128) & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
  }
}
