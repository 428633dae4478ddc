/*
 * Stand-in for the sound device (not part of the program; on the test class path only): a Java
 * Sound mixer whose output lines take the audio data at the pace of its format and discard it, so
 * that playing an audio sample runs on a machine without a sound card.
 */
package renvotor.ton;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StummesGeraet extends MixerProvider {

  private static final Mixer.Info INFO = new Mixer.Info("Stummes Gerät", "Renvotor", "Stand-in ohne Ausgabe", "1") {
  };
  private static final Line.Info AUSGABE = new Line.Info(SourceDataLine.class);

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] { INFO };
  }

  public Mixer getMixer(Mixer.Info pInfo) {
    return (Mixer) geraet(Mixer.class);
  }

  /** An object of the interface whose calls do nothing: writes take all data, queries answer empty. */
  private static Object geraet(Class<?> pTyp) {
    final Object[] lFormat = new Object[1];
    InvocationHandler lHandler = (lProxy, lMethode, lArgs) -> {
      switch (lMethode.getName()) {
        case "getMixerInfo": return INFO;
        case "getLineInfo": return AUSGABE;
        case "isLineSupported": return SourceDataLine.class.isAssignableFrom(((Line.Info) lArgs[0]).getLineClass());
        case "getLine": return geraet(SourceDataLine.class);
        case "getSourceLineInfo": return new Line.Info[] { AUSGABE };
        case "getTargetLineInfo": return new Line.Info[0];
        case "getSourceLines": case "getTargetLines": return new Line[0];
        case "getControls": return new Control[0];
        case "getMaxLines": return -1;
        case "open": lFormat[0] = lArgs == null || lArgs.length == 0 ? null : lArgs[0]; return null;
        case "getFormat": return lFormat[0];
        case "write":
          // like a sound card, the line takes the data at the pace of its format
          AudioFormat lF = (AudioFormat) lFormat[0];
          if (lF != null) {
            Thread.sleep((long) ((Integer) lArgs[2] * 1000L / (lF.getFrameSize() * lF.getFrameRate())));
          }
          return lArgs[2];
        case "getBufferSize": case "available": return 4096;
        case "equals": return lProxy == lArgs[0];
        case "hashCode": return System.identityHashCode(lProxy);
        case "toString": return "Stummes Gerät";
        default: break;
      }
      Class<?> lR = lMethode.getReturnType();
      Object lLeer = null;
      if (lR == boolean.class) {
        lLeer = Boolean.FALSE;
      } else if (lR == int.class) {
        lLeer = Integer.valueOf(0);
      } else if (lR == long.class) {
        lLeer = Long.valueOf(0);
      } else if (lR == float.class) {
        lLeer = Float.valueOf(0);
      }
      return lLeer;
    };
    return Proxy.newProxyInstance(StummesGeraet.class.getClassLoader(), new Class<?>[] { pTyp }, lHandler);
  }
}
