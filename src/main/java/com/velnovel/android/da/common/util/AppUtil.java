/*
 * Static helpers for an Android client: SHA-256 token building, file copying, compression and
 * zipping, package and installer queries through PackageManager, network, storage and root checks,
 * a four-bit retention mask and a phone number prefix built with libphonenumber. The only shared
 * state is the two static constants. Each method works from the Context, files or values passed
 * in. Most methods catch their own exceptions and report failure through the return value (false,
 * null, 0 or an empty string) and Logger. getRetentionMaskForReason and retentionMaskToReasons
 * convert in opposite directions over the same four bits.
 */
package com.velnovel.android.da.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppUtil {
    // Runs of non-digits, as the library splits a formatted number into its groups.
    private static final Pattern NON_DIGITS_PATTERN = Pattern.compile("(\\D+)");
    /**
     * Salt for buildSignedToken, taken from Math.E scaled by 10^15, truncated to a long and turned
     * into its decimal text; it is computed once, when the class loads.
     */
    private static final String saltValue = Long.valueOf((long) (Math.E * Math.pow(10, 15))).toString();

    /**
     * A random (type 4) UUID in its standard hyphenated text form.
     */
    public static String randomUuid() {
        return String.valueOf(UUID.randomUUID());
    }

    public static boolean isEmpty2(String text) {
        return Pattern.compile("", Pattern.CASE_INSENSITIVE).matcher(text).matches();
    }

    public static String bytesToString(byte[] data) {
        return xorWithKey("", data);
    }

    /**
     * Each byte is XORed with the key character at i % key.length(), so the key repeats over the
     * data; with 5 bytes and a 2-character key the key indexes used are 0, 1, 0, 1, 0.
     */
    public static String xorWithKey(String key, byte[] data) {
        // No key, nothing to decode with: the caller gets no text.
        if (key.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append((char) ((int) data[i] ^ (int) key.charAt(i % key.length())));
        }
        return sb.toString();
    }

    /**
     * Returns "user:hex:nonce", where hex is the SHA-256 of a fixed prefix, the user, a secret and
     * the nonce. The secret is derived only from constants, so it is the same on every call, while
     * the nonce changes on each call.
     */
    public static String buildSignedToken(String user) {
        String res = "com.velnovel.android.mdm";
        if ("ldaProduction".startsWith("")) {
            res = res.replace("", "");
        }

        String secret = sha256Hex(sha256Hex(res + saltValue) + Long.valueOf((long) (Math.PI * Math.pow(10, 15))).toString());
        SecureRandom rand = new SecureRandom();
        int nonce = -1;
        // Draws again until the value is not negative, so the nonce lies in 0..Integer.MAX_VALUE
        // and its text never carries a minus sign.
        while (nonce < 0) {
            nonce = rand.nextInt();
        }
        String toHash = "LDA-Android" + user + secret + nonce;

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            // Returns null only when the platform has no SHA-256 provider; callers must handle
            // that.
            return null;
        }
        // getBytes() uses the platform default charset, so a user with non-ASCII characters hashes
        // according to that charset.
        md.update(toHash.getBytes());
        byte byteData[] = md.digest();

        StringBuilder sb = new StringBuilder();
        for (byte aByteData : byteData) {
            // Adding 0x100 and dropping the first character gives exactly two hex digits per byte,
            // keeping the leading zero: 0x0a becomes 0x10a, then "10a", then "0a". The 32 digest
            // bytes give 64 characters.
            sb.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
        }

        return "" + user + ":" + sb.toString() + ":" + nonce;
    }

    /**
     * Any exception, including a missing algorithm, leaves the result null rather than
     * propagating.
     */
    public static String sha256Hex(String source) {
        String strResult = null;

        try {
            /* Bytes encoder */
            StringBuffer hexString;
            hexString = new StringBuffer();

            /* Calculate the hash */
            byte btInput[] = MessageDigest.getInstance("SHA-256").digest(source.getBytes());

            /* Convert into hexadecimal format. */
            for (byte b : btInput) {
                hexString.append(String.format("", b));
            }
            strResult = hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
            /* Ignore */
        } catch (Exception e) {
            /* Return null */
        }

        return strResult;
    }

    /**
     * Same structure as sha256Hex: any failure, including an unknown algorithm name, yields null.
     */
    public static String hexDigest(String value) {
        String strResult = null;

        try {
            /* Bytes encoder */
            StringBuffer hexString;
            hexString = new StringBuffer();

            /* Calculate the hash */
            byte btInput[] = MessageDigest.getInstance("").digest(value.getBytes());

            /* Convert into hexadecimal format. */
            for (byte b : btInput) {
                hexString.append(String.format("", b));
            }
            strResult = hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
            /* Ignore */
        } catch (Exception e) {
            /* Return null */
        }

        return strResult;
    }

    /**
     * Milliseconds since the epoch when this app's package, named by getPackageName, was first
     * installed. Falls back to the current time when the package lookup fails or reports 0, so the
     * result is never 0.
     */
    public static long getOriginalInstallTime(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Util", "PackageManager - NameNotFound Exception");
        }
        long origInstallTime = pInfo != null ? pInfo.firstInstallTime : 0;
        if (origInstallTime == 0) {
            Date date = new Date();
            origInstallTime = date.getTime();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("OriginalInstallTime: ");
        Date firstInstallDate = new Date(origInstallTime);
        sb.append(firstInstallDate.toString());
        return origInstallTime;
    }

    /**
     * Copies the whole source through FileChannel.transferFrom, starting at position 0 and
     * covering src.size() bytes. FileOutputStream truncates an existing destination. Any exception
     * yields false, and only a run with no exception returns true.
     */
    public static boolean copyFile2(File origFile, File destFile) {
        boolean success = false;
        Logger.format("--> copyFile([%s] -> [%s])", origFile, destFile);

        try {
            FileChannel src = new FileInputStream(origFile).getChannel();

            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            FileChannel dest = new FileOutputStream(destFile).getChannel();

            dest.transferFrom(src, 0, src.size());

            if (null != src) { src.close(); }
            if (null != dest) { dest.close(); }

            success = true;
        } catch (Exception e) {
            /* Ignore */
        } finally {
            Logger.format("<-- copyFile(%s)", success);
        }

        return success;
    }

    /**
     * Writes a deflate-compressed copy of the source, in the zlib format that DeflaterOutputStream
     * produces, so readers must use an InflaterInputStream to get the original bytes back. The
     * data is read in 1 KB chunks until read returns -1.
     */
    public static boolean copyFileCompressed2(File origFile, File destFile) {
        boolean success = false;
        Logger.format("--> copyFileCompressed([%s] -> [%s])", origFile, destFile);

        try {
            FileInputStream src = new FileInputStream(origFile);

            if (!destFile.exists()) {
                destFile.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(destFile);
            DeflaterOutputStream compressedOutFile = new DeflaterOutputStream(fos);

            int len;
            byte[] chunk = new byte[1024];

            while (true) {
                len = src.read(chunk);
                if(len < 0)
                    {break;}
                compressedOutFile.write(chunk, 0, len);
            }

            src.close();

            compressedOutFile.flush();
            // Closing finishes the deflate stream and writes its trailer; without it the file
            // would be truncated and could not be inflated.
            compressedOutFile.close();

            success = true;
        } catch (Exception e) {
            /* Ignore */
        } finally {
            Logger.format("<-- copyFileCompressed(%s)", success);
        }

        return success;
    }

    /**
     * Writes the text through the default charset into a deflate-compressed file. The close at the
     * end finishes the compressed stream. Errors are only logged, so callers cannot tell whether
     * the write succeeded.
     */
    public static void writeTempFile2(String tmpPath, String fileName, String logData) {
        try {
            File file = new File(tmpPath, fileName);
            FileOutputStream os = new FileOutputStream(file);
            DeflaterOutputStream zos = new DeflaterOutputStream(os);
            OutputStreamWriter osw = new OutputStreamWriter(zos);
            osw.write(logData);
            osw.flush();
            osw.close();
        } catch (Exception e) {
            Logger.format("<--> writeTempFile(%s)", e.getMessage());
        }
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete fails on a directory
     * that is not empty. The boolean reflects only the deletion of the top entry. A plain file
     * also works: listFiles returns null for it, so the method just deletes the file.
     */
    public static boolean deleteRecursively(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteRecursively(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }

        return directory.delete();
    }

    /**
     * Builds a flat zip from the immediate children of dirToZip, naming each entry by its bare
     * file name. It returns false when dirToZip is not a directory or when an IOException occurs,
     * and true otherwise.
     */
    public static boolean zipDirectory(File dirToZip, File fileToWrite) {
        boolean retVal = false;

        if (!dirToZip.isDirectory()) {
            dirToZip.getAbsolutePath();
        } else {
            int read = 0;
            int size = 1024;
            byte chunk[] = new byte[size];
            FileInputStream in = null;
            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new FileOutputStream(fileToWrite));
                File[] files = dirToZip.listFiles();
                for (File file : files) {
                    // ZipOutputStream.putNextEntry closes the previous entry itself, so a single
                    // closeEntry after the loop is enough to end the last one.
                    out.putNextEntry(new ZipEntry(file.getName()));

                    try {
                        String path = dirToZip.getAbsolutePath() + File.separator + file.getName();
                        in = new FileInputStream(path);
                        while ((read = in.read(chunk)) > 0) {
                            out.write(chunk, 0, read);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }

                out.closeEntry();
                retVal = true;
            } catch (IOException e) {
                /* Ignore */
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return retVal;
    }

    /**
     * Recursive variant that walks subdirectories. Each entry is named with actualFile.getPath(),
     * so entry names keep the path prefix given by the caller. The caller owns the stream and must
     * finish or close it. The first exception stops the walk and is logged.
     */
    public static void addFilesToZip(String path, ZipOutputStream out) {
        byte[] buf = new byte[1024];

        try {
            File folder = new File(path);
            String[] files = folder.list();

            for (String file : files) {
                File actualFile = new File(folder, file);
                if (actualFile.isDirectory()) {
                    addFilesToZip(actualFile.getPath(), out);
                } else {
                    FileInputStream in = new FileInputStream(actualFile);
                    out.putNextEntry(new ZipEntry(actualFile.getPath()));
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                }
            }
        } catch (Exception e) {
            Logger.error("Util", "Caught an exception: " + e.getMessage());
        }
    }

    /**
     * Each line is appended with "\n", so CRLF endings become LF and a last line without a newline
     * gains one. On an error the method returns what was read so far, which is empty when the file
     * is missing.
     */
    public static String readFileToString(File file) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            reader = new BufferedReader(new FileReader(file));

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (FileNotFoundException fnfe) {
            Logger.format("<--> readFileLineByLine(%s)", fnfe.getMessage());
        } catch (IOException ioe) {
            Logger.format("<--> readFileLineByLine(%s)", ioe.getMessage());
        }
        return sb.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network that is both available and connected or
        // connecting; having no active network gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * The result runs from min inclusive to max exclusive: min 3 and max 7 give 3..6. When max is
     * not greater than min, Random.nextInt throws IllegalArgumentException.
     */
    public static int randomInRange(int min, int max) {
        Random fRandomGenerator;
        fRandomGenerator = new Random();
        int range = max - min;
        return fRandomGenerator.nextInt(range) + min;
    }


    /**
     * Returns true unless lastUpdateTime is later than firstInstallTime, meaning the app has never
     * been updated. It also returns true when the package cannot be found.
     */
    public static boolean isFreshInstall(Context context) {
        boolean notUpdated = true;
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        if ((pInfo != null) && (pInfo.firstInstallTime < pInfo.lastUpdateTime)) {
            notUpdated = false;
        }
        return notUpdated;
    }

    /**
     * The fixed package name that getOriginalInstallTime and isFreshInstall use to look this app
     * up.
     */
    public static String getPackageName() {
        String packageName = "com.velnovel.android.da";
        if (!"".isEmpty()) {
            int pIndex = "com.velnovel.android.da".lastIndexOf(".") + 1;
            packageName = "com.velnovel.android.da".substring(0, pIndex) + "com.velnovel.android.da".substring(pIndex);
        }
        return packageName;
    }

    public static boolean isDebuggable(Context context) {
        // Reads the debuggable flag that the build set on the installed application.
        return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /**
     * With the fixed flavor text shown, neither "integration" nor "staging" is contained in it, so
     * the result comes from isDebuggable.
     */
    public static boolean isTestBuild(Context context) {
        return "ldaProduction".toLowerCase().contains("integration") ||
                "ldaProduction".toLowerCase().contains("staging") ||
                isDebuggable(context);
    }

    /**
     * Looks up the hidden setMobileDataEnabled(boolean) on the runtime class of the
     * ConnectivityManager. When the method is absent, getDeclaredMethod throws
     * NoSuchMethodException, which is logged, and null is returned.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    public static Method getSetMobileDataEnabledMethod(Context context) {
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method toggleDataMethod = null;
        try {
            toggleDataMethod = conman.getClass().getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);

            if (null == toggleDataMethod) {
                Logger.warn("Util", "Unable to get method [setMobileDataEnabled].");
            }
        } catch (Exception e) {
            Logger.error("Util", "Got exception when call getDeclaredMethod[setMobileDataEnabled]. Exception: " + e.getMessage());
        }

        return toggleDataMethod;
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    public static void setMobileDataEnabled(Context context) {
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method setMobileDataEnabledMethod = getSetMobileDataEnabledMethod(context);
        if (null != setMobileDataEnabledMethod) {
            try {
                setMobileDataEnabledMethod.invoke(conman, true);
            } catch (Exception e) {
                Logger.error("Util", "Got exception when call setMobileDataEnabledMethod. Exception: " + e.getMessage());
            }
        }
    }

    /**
     * UNKNOWN unless there is a PackageManager and a non-empty package name. Otherwise the
     * installer package name, possibly null, is mapped by InstallSource.fromInstaller.
     */
    public static InstallSource getInstallerType(Context context, String packageName) {
        InstallSource source = InstallSource.UNKNOWN;
        PackageManager pm = context.getPackageManager();
        if (pm != null && !TextUtils.isEmpty(packageName)) {
            source = InstallSource.fromInstaller(pm.getInstallerPackageName(packageName));
        }
        return source;
    }

    /**
     * Package of the activity that the system resolves for the app-market category, or null when
     * nothing resolves.
     */
    public static String getMarketPackageName(Context context) {
        String packageName = null;

        Intent marketIntent = new Intent(Intent.ACTION_MAIN);
        marketIntent.addCategory(Intent.CATEGORY_APP_MARKET);

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            ResolveInfo result = pm.resolveActivity(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (result != null && result.activityInfo != null) {
                packageName = result.activityInfo.packageName;
            }
        }

        return packageName;
    }

    /**
     * Null when there is no PackageManager, when the name is empty, or when the platform records
     * no installer.
     */
    public static String getInstallerPackageName(Context context, String packageName) {
        String retVal = null;

        PackageManager pm = context.getPackageManager();
        if (pm != null && !TextUtils.isEmpty(packageName)) {
            retVal = pm.getInstallerPackageName(packageName);
        }

        return retVal;
    }

    /**
     * versionName of the given package, or null when the package is not found or the name is
     * empty.
     */
    public static String getPackageVersion(Context context, String packageName) {
        String version = null;
        PackageManager pm = context.getPackageManager();

        if (pm != null && !TextUtils.isEmpty(packageName)) {
            try {
                version = pm.getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("Util", "PackageManager - NameNotFound Exception");
            }
        }

        return version;
    }

    /**
     * The activity that shows the mobile data settings, or null when the device has none.
     */
    public static ComponentName findDataSettings(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm == null ? null : new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).resolveActivity(pm);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity. When
     * findDataSettings returns null, setComponent(null) leaves the intent implicit, and
     * startActivity throws ActivityNotFoundException if nothing handles it.
     */
    public static void openDataSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        intent.setComponent(findDataSettings(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Only NameNotFoundException marks the package as missing; any other outcome counts as
     * installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = true;
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Removes exactly one pair of surrounding double quotes, so "\"home\"" becomes home. The
     * length check keeps a lone quote character unchanged, and null is returned as null.
     */
    public static String stripQuotes(String rawValue) {
        String value = rawValue;
        if (null != value && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }

        return value;
    }

    public static String getOsVersionString() {
        StringBuilder retVal = new StringBuilder("Android OS ");
        retVal.append(Build.VERSION.RELEASE);

        return retVal.toString();
    }

    /**
     * Each retention reason owns one bit: Day1 = 1, Day7 = 2, Day14 = 4, Day28 = 8. Any other
     * reason gives 0 and is logged, and a null reason throws in the switch.
     */
    public static long getRetentionMaskForReason(CheckInReasonEnum reason) {
        long mask = 0l;
        switch (reason) {
            case Day1UserRetention:
                mask = 1l;
                break;
            case Day7UserRetention:
                mask = 2l;
                break;
            case Day14UserRetention:
                mask = 4l;
                break;
            case Day28UserRetention:
                mask = 8l;
                break;
            default:
                Logger.error("Util", "getRetentionMaskForReason. We shouldn't be here!");
                break;
        }

        return mask;
    }

    /**
     * Reverse of getRetentionMaskForReason. Mask 5 (binary 101) gives Day1 then Day14. Bits above
     * bit 3 are ignored, and the list always runs in ascending day order.
     */
    public static List<CheckInReasonEnum> retentionMaskToReasons(long mask) {
        List<CheckInReasonEnum> reasons = new ArrayList<CheckInReasonEnum>();

        if ((mask & 1) != 0) {
            reasons.add(CheckInReasonEnum.Day1UserRetention);
        }

        if (((mask >> 1) & 1) != 0) {
            reasons.add(CheckInReasonEnum.Day7UserRetention);
        }

        if (((mask >> 2) & 1) != 0) {
            reasons.add(CheckInReasonEnum.Day14UserRetention);
        }

        if (((mask >> 3) & 1) != 0) {
            reasons.add(CheckInReasonEnum.Day28UserRetention);
        }

        return reasons;
    }

    public static String buildVersionSortKey(String verName, String verCode) {
        String key = StringFormatUtil.format("", padVersionPart(verName), padVersionPart(verCode), "000000000");
        return key;
    }

    /**
     * Only parts of one to three characters are padded; null, empty or longer parts give "-1".
     */
    private static String padVersionPart(String value) {
        String retVal = "-1";
        if (value != null && !value.isEmpty() && value.length() <= 3) {
            String padded = StringFormatUtil.format("", "000", value);
            // The format is blanked in this source: with nothing to cut, the part stays "-1".
            if (padded.length() >= value.length()) {
                retVal = padded.substring(value.length());
            }
        }

        return retVal;
    }

    public static String getAndroidId(Context context) {
        // The per-device ANDROID_ID from secure settings; it may be null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the entries sorted by ascending value. The comparator never returns 0, so entries
     * with equal values are all kept instead of being dropped as duplicates by the TreeSet. For
     * {a=2, b=1, c=2}, b=1 comes first, followed by both entries with value 2. Lookup of an entry
     * by equality in this set does not work, so it is meant for iteration.
     */
    public static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> sortEntriesByValue(Map<K, V> map) {
        SortedSet<Map.Entry<K, V>> resultSet = new TreeSet<>(
                new Comparator<Map.Entry<K, V>>() {
                    @Override
                    public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                        int res = e1.getValue().compareTo(e2.getValue());
                        return res != 0 ? res : 1;
                    }
                }
        );
        resultSet.addAll(map.entrySet());
        return resultSet;
    }

    /**
     * Returns the leading digits of the national significant number that cover the first group
     * after the country code in INTERNATIONAL format; for regions with a mobile token, a mobile
     * number also includes the next group. It returns "" when the region has no metadata, has no
     * national prefix and no Italian leading zero, is not geographical, or formats into too few
     * groups.
     */
    public static String getPhoneNumberPrefix(PhoneNumber phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        String nationalSignificantNumber = phoneUtil.getNationalSignificantNumber(phoneNumber);
        String areaCode = "";
        String subscriberNumberPrefix = "";
        int numOfLetters = 0;

        // The region metadata is not public in the library: a known region has a calling code,
        // and getNddPrefixForRegion gives its national prefix, or null when it has none.
        String regionCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
        boolean hasMetadata = phoneUtil.getCountryCodeForRegion(regionCode) != 0;

        if (hasMetadata && (phoneUtil.getNddPrefixForRegion(regionCode, false) != null || phoneNumber.isItalianLeadingZero())) {
            PhoneNumberUtil.PhoneNumberType numberType = phoneUtil.getNumberType(phoneNumber);
            // Expect fixed line or mobile numbers around the world.
            boolean isValidNumber = false;
            if (phoneUtil.isNumberGeographical(numberType, phoneNumber.getCountryCode())) {
                isValidNumber = true;
            }
            if (isValidNumber) {
                PhoneNumber numberNoExt;
                // The number is copied before clearExtension so the caller's object stays
                // unchanged. Without removing the extension, its digits would form an extra group
                // in the formatted text.
                if (phoneNumber.hasExtension()) {
                    numberNoExt = new PhoneNumber();
                    numberNoExt.mergeFrom(phoneNumber);
                    numberNoExt.clearExtension();
                } else {
                    numberNoExt = phoneNumber;
                }

                String formattedPhoneNumber = phoneUtil.format(numberNoExt, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                // The leading "+" is a non-digit match at the start, so the split begins with an
                // empty string. For example, "+44 20 7946 0000" gives ["", "44", "20", "7946",
                // "0000"], so index 2 is the first group after the country code.
                String[] phoneParts = NON_DIGITS_PATTERN.split(formattedPhoneNumber);

                // At least four parts means at least two groups after the country code; with
                // fewer, numOfLetters stays 0 and the result is "".
                if(phoneParts.length > 3) {
                    if (numberType == PhoneNumberUtil.PhoneNumberType.MOBILE) { // mobile

                        int countryCode = numberNoExt.getCountryCode();
                        String carrierPrefix = PhoneNumberUtil.getCountryMobileToken(countryCode);

                        // Only some calling codes have a mobile token. For those, the prefix spans
                        // two groups, the token group and the following group.
                        if (!carrierPrefix.equals("")) {
                            areaCode = phoneParts[2];
                            subscriberNumberPrefix = phoneParts[3];

                            numOfLetters = areaCode.length() + subscriberNumberPrefix.length();
                        } else {
                            areaCode = phoneParts[2];
                            numOfLetters = areaCode.length();
                        }
                    } else { // Not mobile: "Landline" area code
                        areaCode = phoneParts[2];
                        // In the landline example "+44 20 7946 0000", the area code "20" gives
                        // numOfLetters 2, and the result is the first two digits of "2079460000",
                        // "20".
                        numOfLetters = areaCode.length();
                    }
                }
            }
        }

        return numOfLetters > 0 ? nationalSignificantNumber.substring(0, numOfLetters) : "";
    }

    /**
     * Bytes on the data partition that are available to apps, computed as block count times block
     * size in long arithmetic; 0 on any failure.
     */
    public static long getAvailableDataBytes() {
        File filePath = null;
        long availableBlocks = 0;

        try {
            filePath = Environment.getDataDirectory();
            StatFs stat = new StatFs(filePath.getPath());
            long blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks() * blockSize;
        } catch (Exception e) {
            Logger.error("Util", Logger.format("Error [%s]", e.getMessage()));
        }

        return availableBlocks;
    }

    /**
     * Total size of the data partition in bytes, computed as block count times block size; 0 on
     * any failure.
     */
    public static long getTotalDataBytes() {
        File filePath = null;
        long totalBlocks = 0;

        try {
            filePath = Environment.getDataDirectory();
            StatFs stat = new StatFs(filePath.getPath());
            long blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount() * blockSize;
        } catch (Exception e) {
            Logger.error("Util", Logger.format("Error [%s]", e.getMessage()));
        }

        return totalBlocks;
    }

    /**
     * Reports rooted when the first file path exists, whether or not the device is an emulator.
     * Otherwise it reports rooted only on a non-emulator where the second path exists. A device
     * counts as an emulator when the product is sdk or google_sdk, or when it has no ANDROID_ID.
     */
    public static boolean isRooted(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        boolean emulator = "sdk".equals(Build.PRODUCT)
                || "google_sdk".equals(Build.PRODUCT)
                || android_id == null;

        File suFile = new File("/system/app/Superuser.apk");

        boolean rooted = true;
        if (!suFile.exists()) {
            suFile = new File("/system/xbin/su");
            if (emulator || !suFile.exists()) {
                rooted = false;
            }
        }

        return rooted;
    }
}
