/*
 * Finds the app's expansion OBB file and checks its integrity. The expected path is the context's
 * OBB directory plus a name built from the package's versionCode and package name. CheckOBBMD5
 * hashes that file with MD5, renders the digest as lowercase hex, and compares the result with the
 * string stored under the manifest meta-data key OBBMD5.
 */
package com.selnenex.archero;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class OBBManager {
    private Context context;
    private static final String OBBMGRTag = "eObb";

    public OBBManager(Context context){
        this.context = context;
        // Construction already queries the package manager, because building these logged paths
        // needs the versionCode.
        Log.i(OBBMGRTag, "obbfile " + getObbFilePath());
        Log.i(OBBMGRTag, "obbfilepath "+ GetObbDirectory());
    }

    public int GetVisonCode()
    {
        // Stays -1 if the package lookup fails, and the name then becomes main.-1.<package>.obb.
        int versionCode = -1;
        String packageName = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode  = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public boolean CheckOBBMD5() {
        String md5InFile = getMd5ByFilePath(getObbFilePath());

        // A missing file or a read or digest failure yields null and counts as a mismatch.
        if (md5InFile == null) {
            return false;
        }
        String md5InManifest = GetMD5FromXML();
        // The comparison is exact and case-sensitive, so the stored value must be lowercase hex. A
        // missing meta-data value gives false.
        if (md5InFile.equals(md5InManifest)) {
            return true;
        }
        return false;
    }

    public String GetObbDirectory(){
        return context.getObbDir() +"/";
    }

    public String GetObbFileName() {
        // Example: versionCode 42 and package com.example.app give main.42.com.example.app.obb.
        return "main." + GetVisonCode() + "." + context.getPackageName() +".obb";
    }

    public String GetValueFromXML(String key)
        {
            ApplicationInfo appInfo = null;
            try {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (appInfo != null && appInfo.metaData != null)
            {
                // Returns null when the key is absent from the application meta-data, or there is none.
                return appInfo.metaData.getString(key);
            }
            return null;
        }

    public  String GetMD5FromXML() {
        return GetValueFromXML("OBBMD5");
    }

    public String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null rather than an empty string.
        if (src == null || src.length <= 0) {
            return null;
        } else {
            for (int i = 0; i < src.length; i++) {
                // Masking maps a signed byte to 0..255, and single-digit results get a leading
                // zero, so 0x0A becomes 0a and -1 becomes ff, two characters per byte.
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }
    }

    public String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        } else {
            MessageDigest digest = null;
            FileInputStream in = null;
            byte buffer[] = new byte[1024];
            int len;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                // Feeds only the len bytes actually read, so the final partial 1024-byte chunk is
                // hashed correctly.
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception closeFailure) {
                    closeFailure.printStackTrace();
                }
                return null;
            }
            return bytesToHexString(digest.digest());
        }
    }

    public String getObbFilePath() {
        return GetObbDirectory() + GetObbFileName();
    }

    public String getMd5ByFilePath(String filePath) {
        File file = new File(filePath);
        return getFileMD5(file);
    }
}
