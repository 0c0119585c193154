/*
 * Fingerprints this app's signing certificates by digesting each one's bytes with the algorithm
 * named by type.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class AppSigning {

    /**
     * One entry per signing certificate of this app's package: the digest of the given type ("SHA1")
     * over the certificate, in upper-case hex. Null when the package or the digest can't be had.
     */
    public static ArrayList<String> getSignInfo(Context context, String type){
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // No certificates gives null, not an empty list, so callers must check for null.
            if(signatures == null){
                return null;
            }
            ArrayList<String> result = new ArrayList<>();
            for (Signature signature : signatures) {
                StringBuilder hex = new StringBuilder();
                // A fresh MessageDigest is made per certificate, so no digest state carries from
                // one certificate to the next.
                for (byte b : MessageDigest.getInstance(type).digest(signature.toByteArray())) {
                    // %02X pads each byte to two upper-case digits, so a byte of 10 gives "0A" and
                    // a 20-byte SHA1 gives 40 characters.
                    hex.append(String.format("%02X", b));
                }
                result.add(hex.toString());
            }
            return result;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
