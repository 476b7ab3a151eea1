/*
 * Stand-in for ART's class listing behind dalvik.system.DexFile, whose native calls Robolectric
 * leaves inert: opening the file at a path reads the classes.dex of that APK with dexlib2, and the
 * class name list is the names of its classes.
 */
package stubs;

import dalvik.system.DexFile;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(DexFile.class)
public class ShadowDexFile {

    /** The cookie is the class names of the dex file. */
    @Implementation
    protected static Object openDexFileNative(String sourceName, String outputName, int flags,
            ClassLoader loader, @ClassName("[Ldalvik.system.DexPathList$Element;") Object elements)
            throws IOException {
        try {
            return DexFileFactory.loadDexFile(new File(sourceName), Opcodes.getDefault())
                    .getClasses().stream()
                    .map(ClassDef::getType)
                    // A type such as Lcom/unity3d/player/UnityPlayer; names com.unity3d.player.UnityPlayer.
                    .map(type -> type.substring(1, type.length() - 1).replace('/', '.'))
                    .toArray(String[]::new);
        } catch (RuntimeException e) {
            throw new IOException("No dex file in " + sourceName, e);
        }
    }

    @Implementation
    protected static String[] getClassNameList(Object cookie) {
        return (String[]) cookie;
    }
}
