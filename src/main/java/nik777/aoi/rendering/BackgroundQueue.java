/*
 * A queue named Background that reports zero activity and unit speed.
 */
package nik777.aoi.rendering;

public class BackgroundQueue extends ImmediateQueue
{
  public String getName() {
	  return "Background";
  }

  public float getActivity() {return 0;}
  public float getSpeed() {return 1;}
}
