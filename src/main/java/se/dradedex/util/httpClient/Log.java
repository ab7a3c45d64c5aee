package se.dradedex.util.httpClient;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Log {
  public static int mask = 0;
  public static final int ALL = 0xffffffff;
  private static PrintStream out = null;

  public static void DEBUG(Object o) {
    // Falls back to standard output on first use or after a null stream was set.
    if(out == null) out = System.out;
    // Any nonzero mask enables printing, since ALL has every bit set; the default 0 prints
    // nothing.
    if((mask & ALL) != 0) out.print(o);
  }
  public static void setOutput(PrintStream out) {
    // The standard streams are never closed, only streams this class opened.
    if(Log.out != null && Log.out != System.out && Log.out != System.err)
      Log.out.close();
    Log.out = out;
  }
  public static void setOutput(String file) {
    try {
      setOutput(new PrintStream(
        new FileOutputStream(file, true)));
    } catch(FileNotFoundException exc) {
      // The previous output stays in place.
      DEBUG("\n>> Log.setOutput cannot find the file " +
        file +"<<\n");
    }
  }
}
