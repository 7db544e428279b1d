// Part of the stand-in for the Paper server (stubs/): the plug-in's own class loader.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Loads the plug-in's classes from where its plugin.yml lies, as the host gives each plug-in a
 * loader of its own; the API and the libraries come from the parent. Reading a class, it points
 * System.currentTimeMillis and nanoTime at the server {@link Clock}.
 */
public class PluginClassLoader extends URLClassLoader {
    public PluginClassLoader(URL root, ClassLoader parent) { super(new URL[] {root}, parent); }

    private static boolean shared(String name) {
        return name.startsWith("java") || name.startsWith("org.bukkit.") || name.startsWith("com.destroystokyo.")
                || name.startsWith("stubserver.") || name.startsWith("net.kyori.") || name.startsWith("org.yaml.")
                || name.startsWith("org.objectweb.");
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !shared(name)) {
                try { c = findClass(name); } catch (ClassNotFoundException e) { c = null; }
            }
            if (c == null) c = getParent().loadClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) throw new ClassNotFoundException(name);
        try (InputStream in = url.openStream()) {
            ClassReader reader = new ClassReader(in);
            ClassWriter writer = new ClassWriter(reader, 0);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String n, String desc, String sig, String[] ex) {
                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, n, desc, sig, ex)) {
                        @Override
                        public void visitMethodInsn(int op, String owner, String mn, String md, boolean itf) {
                            if (owner.equals("java/lang/System") && (mn.equals("currentTimeMillis") || mn.equals("nanoTime")))
                                owner = "stubserver/Clock";
                            super.visitMethodInsn(op, owner, mn, md, itf);
                        }
                    };
                }
            }, 0);
            byte[] b = writer.toByteArray();
            return defineClass(name, b, 0, b.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
