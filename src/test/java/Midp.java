import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Loads the game's classes the way MicroEmulator does: through its MIDlet class loader, which
 * rewrites resource look-ups so that "/name" opens the MIDlet's own resources. The game's
 * members are package-private, so they are reached by name.
 */
final class Midp {
    private static MIDletClassLoader loader;

    static synchronized ClassLoader loader() throws Exception {
        // A single loader is created once, so every type() call returns the same Class objects and
        // their statics.
        if (loader == null) {
            loader = new MIDletClassLoader(Midp.class.getClassLoader());
            // Injected is taken as it is, not rewritten.
            loader.disableClassPreporcessing(org.microemu.Injected.class);
            // The game classes come from the main build's output, so that build must run first.
            loader.addURL(new File("target/classes").toURI().toURL());
            // Sent through this loader, resource look-ups find the game's files.
            MIDletResourceLoader.classLoader = loader;
        }
        return loader;
    }

    static Class<?> type(String name) throws Exception {
        // Initialised at once, so static initialisers run before any field is read.
        return Class.forName(name, true, loader());
    }

    static Object make(String name, Object... args) throws Exception {
        for (Constructor<?> c : type(name).getDeclaredConstructors()) {
            // Constructors are told apart by argument count only.
            if (c.getParameterTypes().length == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls the method of that name and argument count on an object, or on a class for a static. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up the superclasses, so inherited methods are found too; the first name and count
        // match wins.
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
