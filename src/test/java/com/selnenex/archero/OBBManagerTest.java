/*
 * Checks, with external storage mounted, the expansion file's path and OBBManager's MD5 check. The
 * path must be the app's OBB folder plus main.1.com.selnenex.archero.obb. The check must be false
 * with no file, true for the project's copy and false once one bit changes.
 */
package com.selnenex.archero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class OBBManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void obbPathIsTheObbFolderAndNameFromVersionCodeAndPackage() {
        ShadowEnvironment.addExternalDir("sdcard");
        assertEquals(context.getObbDir() + "/main.1.com.selnenex.archero.obb", new OBBManager(context).getObbFilePath());
    }

    @Test
    public void checkOBBMD5AcceptsOnlyTheFileTheManifestVouchesFor() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        OBBManager obbManager = new OBBManager(context);
        Path obb = Paths.get(obbManager.getObbFilePath());
        // Nothing exists at the path yet, so the check is false.
        assertFalse(obbManager.CheckOBBMD5());

        Files.copy(Paths.get("src/main/obb/main.1.com.selnenex.archero.obb"), obb);
        assertTrue(obbManager.CheckOBBMD5());

        byte[] bytes = Files.readAllBytes(obb);
        // XOR with 1 flips the lowest bit of the last byte, so the file differs from the copy by
        // one bit.
        bytes[bytes.length - 1] ^= 1;
        Files.write(obb, bytes);
        assertFalse(obbManager.CheckOBBMD5());
    }
}
