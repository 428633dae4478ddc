/*
 * Adds the platform's swt.jar to the application class loader at run time, picking it from a win_
 * or osx_ folder by OS name and JVM bit width. setSwt returns without loading anything for Linux
 * or any name containing "nix". It throws for an unknown OS or a missing jar.
 */
package renvotor;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.eclipse.jdt.internal.jarinjarloader.RsrcURLStreamHandlerFactory;

/**
 * Load correct SWT JAR depending on OS/ARCH.
 */
public class LoadSWT {

  public void setSwt() throws Exception {

    String lSys = null;
    String lArch = null;

    /* OS detection */
    String lOsNameProperty = System.getProperty(Bst.osNameStr);
    if (lOsNameProperty == null) {
      throw new RuntimeException("os.name property is not set");
    }
    lOsNameProperty = lOsNameProperty.toLowerCase();
    if (lOsNameProperty.contains("win")) {
      lSys = "win";
    } else if (lOsNameProperty.contains("mac")) {

      lSys = "osx";
    } else if (lOsNameProperty.contains("linux") || lOsNameProperty.contains("nix")) {
      return;
    } else {
      throw new RuntimeException("Unknown OS name: " + lOsNameProperty);
    }

    String lJavaArch = System.getProperty(Bst.javaArchStr);
    // A value other than "32" or "64" leaves lArch null, giving a path such as "win_null/swt.jar"
    // that getResource cannot find.
    if (lJavaArch.equals("32")) {
      lArch = "x32";
    }
    if (lJavaArch.equals("64")) {
      lArch = "x64";
    }

    // swt.jar aus dem passenden Unterverzeichnis im Klassenpfad nachladen:
    String lJarDirname = lSys + "_" + lArch + "/swt.jar";
    URL lSWTUrl = ClassLoader.getSystemClassLoader().getResource(lJarDirname);
    if (lSWTUrl == null) {
      throw new Exception("swt.jar fehlt: " + lJarDirname);
    }

    URLClassLoader lClassLoader = (URLClassLoader) getClass().getClassLoader();
    Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
    addUrlMethod.setAccessible(true);

    // Registers the rsrc: handler that lets the "rsrc:" URL below be opened through this class
    // loader; a JVM accepts this factory only once, so setSwt can run only once.
    URL.setURLStreamHandlerFactory(new RsrcURLStreamHandlerFactory(lClassLoader));
    URL swtFileUrl = new URL("rsrc:" + lJarDirname);
    addUrlMethod.invoke(lClassLoader, swtFileUrl);

  }
}
