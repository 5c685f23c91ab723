/*
 * Runs a console self-test of ScalableCache, SeekableOutputStream and SeekableFile in one pass.
 * Each check writes values at chosen byte positions, seeks back, reads them and prints any
 * mismatch, so a failed check does not stop the run. Positions are always element index times 4,
 * since ints and floats take 4 bytes each. The SeekableOutputStream check goes through a real
 * file, ./sos.bin, written in ORDERED_MODE and then read back with a plain DataInputStream. Any
 * exception ends the whole run and is printed.
 */
package nik777.pipeline;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class UnitTest {
    
    public static void main(String[] args) {
        try {
            int error = 0;
            // ...test ScalableCache
            System.out.println("testing ScalableCache");
            // A page of 40 bytes holds 10 ints, so the 20 ints written below span two pages.
            ScalableCache sc = new ScalableCache(40);
            sc.begin(ScalableCache.DEFAULT_MODE);
            
            sc.writeInt(1);
            sc.setPos(0);
            int j = sc.readInt();
            if (j != 1)
                System.out.println("SC[0] should be 1; is " + j);
        
            sc.setPos(0);
            int i;
            for (i = 0; i < 7; i++)
                sc.writeInt(i);
            
            System.out.println("wrote SC[0-6]");
            
            sc.setPos(0);
            for (i = 0; i < 7; i++) {
                j = sc.readInt();
                if (j != i)
                    System.out.println("sc[" + i + "] = " + j);
            }
            System.out.println("read SC[0-6]");

            // Writing from index 19 down to 7 (bytes 76 down to 28) fills the gap after the 0..6
            // already written, in reverse order, which tests seeking backwards across a page
            // boundary.
            for (i = 19; i >= 7; i--) {
                sc.setPos(i*4);
                sc.writeInt(i);   
            }
            System.out.println("wrote SC[19-7]");
            
            sc.setPos(0);
            for (i = 0; i < 20; i++) {
                j = sc.readInt();
                if (j != i) {
                    error++;
                    System.out.println("SC Error: sc[" + i + "] == " + j);
                    // error only grows here, so the extra "first error" line is printed once, for
                    // the lowest failing index.
                    if (error == 1)
                        System.out.println("SC: first error: sc[" + i + "]=" + j);
                }
            }
            System.out.println("read SC[0-19]");
            if (error > 0)
                System.out.println("SC Errors: " + error);
            
            // The floats are written without a setPos, yet read back from 0, so this check expects
            // complete() to leave the position at 0.
            sc.complete();
            for (i = 0; i < 20; i++) 
                sc.writeFloat(i);
            sc.setPos(0);
            for (i = 0; i < 20; i++) {
                float f = sc.readFloat();
                if (f != i)
                    System.out.println("SC error: sc[" + i + "]=" + f);
            }
            
            System.out.println("testing array write/read");
            sc.complete();
            int[] iarray = new int[7];
            // The array is written whenever its last slot is filled, at i = 6, 13, 20 and 27, so
            // four writes of 7 ints store 0..27 in order.
            for (i = 0; i < 28; i++) {
                iarray[i % iarray.length] = i;
                if (i % iarray.length == iarray.length - 1) {
                    System.out.println("SC.write: i=" + i);
                    sc.write(iarray, 0, iarray.length);
                }
            }
            sc.setPos(0);
            for (i = 0; i < 28; i++) {
                j = sc.readInt();
                if (j != i)
                    System.out.println("SC error: sc[" + i + "]=" + j);
            }
            
            sc.setPos(0);
            // Chunk k starts at value i = 7k, so slot j must hold i + j.
            for (i = 0; i < 28; i+= iarray.length) {
                sc.read(iarray, 0, iarray.length);
                for (j = 0; j < iarray.length; j++)                    
                    if (iarray[j] != i + j)
                        System.out.println("SC error: iarray[" + j + "]=" + iarray[j]);
            }
            
            // ...test larger scalable cache
            System.out.println("testing larger scalable cache...");
            sc = new ScalableCache(4096);
            sc.begin(ScalableCache.DEFAULT_MODE);
            sc.writeInt(1);
            sc.setPos(0);
            j = sc.readInt();
            if (j != 1)
                System.out.println("SC[0] should be 1; is " + j);
            
            sc.setPos(0);
            // 10000 ints take 40000 bytes, about 9.8 pages of 4096 bytes.
            for (i = 0; i < 10000; i++) 
                sc.writeInt(i);
            sc.setPos(0);
            for (i = 0; i < 10000; i++) {
                j = sc.readInt();
                if (j != i) {
                    System.out.println("Error - aborting: sc[" + i + "] = " + j);
                    break;
                }
            }
            // Writes 10001 ints backwards from byte 80000 down to byte 40000, right after the
            // first 10000; the read below checks only 0..19999.
            for (i = 20000; i >= 10000; i--) {
                sc.setPos(i*4);
                sc.writeInt(i);   
            }

            sc.setPos(0);
            error = 0;
            for (i = 0; i < 20000; i++) {
                j = sc.readInt();
                if (j != i)
                    if (++error == 1)
                        System.out.println("SC: first error: sc[" + i + "]=" + j);
            }
            
            if (error > 0)
                System.out.println("SC Errors: " + error);
            
            // ...test SeekableOutputStream
            System.out.println("testing SeekableOutputStream");
            SeekableOutputStream sos = new SeekableOutputStream(4096);
            FileOutputStream fos = new FileOutputStream("./sos.bin");
            sos.open(fos);
            // In ORDERED_MODE, complete() writes the whole cache to the file in position order, so
            // the file must read back as index i holding value i.
            sos.begin(SeekableOutputStream.ORDERED_MODE);
            sos.writeInt(0);
            sos.writeInt(1);
            sos.writeInt(2);
            for (i = 3; i < 10; i++) {
                sos.seek(i * 4);
                sos.writeInt(i);
            }
            for (i = 10000; i >= 1000; i--) {
                sos.seek(i * 4);
                sos.writeInt(i);
            }
            // Byte 2000 is int index 500, so the floats 500..999 fill bytes 2000..3999, between
            // the ints below 500 and the ints from 1000 up.
            sos.seek(2000);
            for (i = 500; i < 1000; i++)
                sos.writeFloat(i);
            for (i = 499; i >= 300; i--) {
                // setPos is the method seek calls, so this writes the same way as the seeks above.
                sos.setPos(i * 4);
                sos.writeInt(i);
            }
            // Byte 40 is index 10, just after 0..9, so this sequential run closes the last gap and
            // every index 0..9999 is now written.
            sos.seek(10 * 4);
            for (i = 10; i < 300; i++)
                sos.writeInt(i);
            
            sos.complete();
            // complete() flushes the stream but does not close it, so the file is closed here
            // before it is reopened for reading.
            fos.close();
            
            System.out.println("validating SeekableOutputStream");
            DataInputStream dis = new DataInputStream(new FileInputStream("./sos.bin"));
            for (i = 0; i < 10000; i++) {
                // Indices 500..999 were written as floats and the rest as ints, so each value is
                // read with the matching method.
                if (i >= 500 && i < 1000) {
                    float f = dis.readFloat();
                    if (f < 0)
                        System.out.println("SOS Error: EOF at " + i);
                    if (f != i)
                        System.out.println("SOS Error: " + i + " == " + f);
                } else { 
                    j = dis.readInt();
                    if (j < 0)
                        System.out.println("SOS Error: EOF at " + i);
                    if (j != i)
                        System.out.println("SOS Error: " + i + " == " + j);
                }
            }
            dis.close();

            // ...test SeekableFile
            System.out.println("testing SeekableFile");
            SeekableFile sf = new SeekableFile(40);
            sf.begin(ScalableCache.DEFAULT_MODE);
            
            float[] farray = new float[10];
            for (int cycle = 0; cycle < 2; cycle++) {
                System.out.println("cycle=" + cycle);
                for (i = 0; i < farray.length; i++)
                    farray[i] = 1f;
                sf.setPos(0);
                // With no setPos between writes, each 10-float write moves the position on 40
                // bytes, so the 1s, 2s and 3s land at bytes 0, 40 and 80.
                sf.write(farray,0,10);
                for (i = 0; i < farray.length; i++)
                    farray[i] = 2f;
                
                if (cycle == 2)
                    sf.setPos(40);
                sf.write(farray,0,10);
                for (i = 0; i < farray.length; i++)
                    farray[i] = 3f;
                if (cycle == 3)
                    sf.setPos(80);
                sf.write(farray,0,10);
                
                sf.setPos(0);
                if (sf.readFloat() != 1f) {
                    System.out.println("**Error: sf[0] != 1: ");
                    error ++;
                }
                sf.setPos(40);
                if (sf.readFloat() != 2f) {
                    System.out.println("**Error: cycle=" + cycle + "; sf[10] != 2: ");
                    error ++;
                }
                sf.setPos(80);
                if (sf.readFloat() != 3f) {
                    System.out.println("**Error: cycle=" + cycle + "; sf[20] != 3: ");
                    error ++;
                }
                // Block i starts at byte i * 40 and must hold the value i + 1 in all ten slots.
                for (i = 0; i < 3; i++) {
                    sf.setPos(i * 10 * 4);
                    sf.read(farray,0,10);
                    for (j = 0; j < farray.length; j++)
                        if (farray[j] != i+1) {
                            System.out.println("farray[" + j + "]=" + farray[j] + " (should be " + (i+1) + ")");
                            error ++;
                        }
                }
            }

        } catch (Exception e) {
            // An exception here skips every check after the one that threw.
            System.out.println("Error: " + e);
            e.printStackTrace(System.out);
        }
    }
        
}
