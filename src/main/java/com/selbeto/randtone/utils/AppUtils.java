/*
 * Static helpers for the ring-tone app, centred on changeRingtoneRandomly: it loads the stored
 * tones for one type from RingtoneDao and checks that type's switch in RandToneSettings. After a
 * one-second delay on the main thread it picks an entry, passes it to setRingtone, and drops
 * entries whose file is gone. The static changingRingtone flag stops a second change from starting
 * while one is pending, and loopIndexKey names the SettingsUtils key holding the rotation
 * position. The other helpers check storage, files and packages, format values and read the login
 * state kept by UserPrefs.
 */
package com.selbeto.randtone.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.data.RingtoneDao;
import com.selbeto.randtone.data.RingtoneInfo;
import com.selbeto.randtone.services.CallServices;
import com.selbeto.randtone.services.RandToneSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class AppUtils
{
    /**
     * Overwritten by changeRingtoneRandomly with the key for the type being changed; the delayed
     * task reads it when it runs.
     */
    public static String loopIndexKey = "call_loop_index_key";
    /**
     * Set when a change is scheduled and cleared when that task ends; while it is set, later calls
     * only log.
     */
    public static boolean changingRingtone = false;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, made on that
     * thread's first get().
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormatCache = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createDateFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return this.createDateFormat();
        }
    };

    /**
     * Only the minutes and seconds of the millisecond value are printed: 83000 gives 01:23 where
     * the zone offset is whole hours, and hours are dropped.
     */
    public static String formatDuration(long duration)
    {
        Date date = new Date(duration);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        return simpleDateFormat.format(date);
    }

    /**
     * Empty when versionName is null or empty, or when the lookup throws, in which case the
     * exception is logged.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }

        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    /**
     * Nothing happens when there are no stored tones or the switch is off, or for a type other
     * than ringtone, notification or alarm, because that leaves enabled false.
     */
    public static void changeRingtoneRandomly(final Context context, final int ringtoneType)
    {
        final ArrayList<RingtoneInfo> ringtones = RingtoneDao.getInstance(context).getRingtones(ringtoneType);
        if (ringtones.size() == 0)
            return;
        boolean enabled = false;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                enabled = RandToneSettings.getInstance(context).isCallRandEnabled(context);
                loopIndexKey = "call_loop_index_key";
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                enabled = RandToneSettings.getInstance(context).isWechatRandEnabled(context);
                loopIndexKey = "msg_loop_index_key";
                break;
            case RingtoneManager.TYPE_ALARM:
                enabled = RandToneSettings.getInstance(context).isAlarmRandEnabled(context);
                loopIndexKey = "alarm_loop_index_key";
        }
        if (enabled) {
            if (changingRingtone) {
                Log.d("RandTone", "now is changing ringtone.");
            } else {
                changingRingtone = true;
                final Random random = new Random();

                // The task captures this list and shrinks it; posting to the main looper lets
                // setRingtone show toasts.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        while (true) {
                            int index = 0;
                            // Method 0, which is also the default, picks at random; any other
                            // value walks the list using a stored position.
                            if (SettingsUtils.getInt(context, "random_method_key", 0) == 0) {
                                index = random.nextInt(ringtones.size());
                            } else {
                                index = SettingsUtils.getInt(context, loopIndexKey, 0);
                                // With 3 tones, a stored 3 wraps to 0, then 1 is saved and entry 0
                                // is used; saving before the file check means a missing file still
                                // advances the rotation.
                                if (index >= ringtones.size()) {
                                    index = 0;
                                }

                                SettingsUtils.saveInt(context, loopIndexKey, index + 1);
                            }

                            RingtoneInfo ringtoneInfo = ringtones.get(index);
                            String path = ringtoneInfo.getPath();
                            // The first entry whose file exists is applied, and that ends the
                            // loop.
                            if (isFileExists(path)) {
                                setRingtone(context, ringtoneInfo, ringtoneType);
                                Log.d("RandTone", ringtoneInfo.getTitle() + " has been set " + ringtoneType);
                                break;
                            }

                            // Removing a missing entry stops it from being picked again; an empty
                            // list ends the loop with nothing set.
                            ringtones.remove(index);
                            if (ringtones.size() == 0) {
                                break;
                            }
                        }

                        AppUtils.changingRingtone = false;
                        CallServices.callEnded = false;
                    }
                }, 1000L);
            }
        }
    }

    public static boolean isSdCardMounted()
    {
        // A read-only mount or any other state gives false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
            return true;
        return false;
    }

    public static boolean checkRingtoneRecord(Context context, int ringtoneType, String path)
    {
        return RingtoneDao.getInstance(context).isRecorded(ringtoneType, path);
    }

    /**
     * Returns false after a toast if the file is missing, and false when the system call throws a
     * SecurityException (it is printed). Otherwise the result is true.
     */
    public static boolean setRingtone(Context context, RingtoneInfo ringtone, int ringtoneType)
    {
        String path = ringtone.getPath();
        Uri uri = null;
        // With storage mounted and the file present, RingtoneDao gives the URI; unmounted with the
        // file present leaves uri null, so the stored getUri() value is used below.
        if (isSdCardMounted())
        {
            if (isFileExists(path))
                uri = RingtoneDao.getInstance(context).getRingtoneUri(context, path);
            else
            {
                Toast.makeText(context, context.getString(R.string.not_set_invalid_ringtone), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else if (!isFileExists(path))
        {
            Toast.makeText(context, context.getString(R.string.not_set_sdcard_not_exist), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (uri == null)
            uri = Uri.parse(ringtone.getUri());

        try
        {
            RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, uri);
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, so those count
     * as installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName)
    {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (applicationInfo != null)
                return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return false;
    }

    /**
     * True only when the package is found, and nothing is launched in that case; otherwise it
     * tries the market page, then webUrl, then a toast, and returns false.
     */
    public static boolean openAppOrMarket(Context context, String packageName, String webUrl)
    {
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
			//系统中未安装相应应用程序，现在从应用市场下载
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName));
                context.startActivity(intent);
            } catch (Exception ex) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(webUrl));
                    context.startActivity(intent);
                } catch (Exception epx) {
                    Toast.makeText(context, "您的手机上没有没有应用市场也没有浏览器", Toast.LENGTH_SHORT).show();
                }
            }
            installed = false;
        }
        return installed;
    }

    /**
     * Directories give false; a null path makes new File throw NullPointerException.
     */
    public static boolean isFileExists(String path)
    {
        File file = new File(path);
        if ((file.exists() ) && file.isFile())
            return true;
        return false;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, boolean isRecycle)
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);

        // Recycling must come after compress: by then the bytes are already encoded, and a
        // recycled bitmap can't be compressed.
        if (isRecycle)  //是否回收图片资源
        {
            bitmap.recycle();
        }
        byte[] binaryArr = outStream.toByteArray();
        try
        {
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return binaryArr;
    }

    //获取版本号
    public static int getVersionCode(Context context)
    {
        // Stays -1 when the lookup fails.
        int versionCode = -1;
        try {
            versionCode =  context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    //解密：每三位数字与密钥字符异或得到一个字符
    public static String decryptText(String text) {
        String randomKey = "YOUR_TEXT_KEY";
        // One char comes from each three digits: 9 digits give 3 chars, and one or two trailing
        // digits are dropped.
        char[] decode = new char[text.length() / 3];
        int times = 0;
        for (int i = 0; i < text.length() / 3; i++) {
            // After its last character, the key starts again from its first.
            if (times == randomKey.length()) {
                times = 0;
            }
            int meger = 0;
            // A non-numeric group makes parseInt throw NumberFormatException; the value is XORed
            // with the current key char.
            meger = Integer.parseInt(text.substring(i * 3, i * 3 + 3));
            decode[i] = (char) (meger ^ randomKey.charAt(times));
            times++;
        }
        String DecodeStr = "";
        for (int i = 0; i < text.length() / 3; i++) {
            DecodeStr = DecodeStr + decode[i];
        }
        return DecodeStr;
    }

    //判断用户是否已登录
    public static boolean isLoggedIn( Context context) {
        // Only the stored openid is checked; the token and expiry are not.
        if(TextUtils.isEmpty(UserPrefs.getOpenId(context))) {
            return false;
        }else {
            return true;
        }
    }

    //清除用户登录信息
    public static void clearLoginInfo( Context context) {
        // The expiry status goes back to its default "0"; the nickname, head image URL and expiry
        // time stay stored.
        UserPrefs.setExpireStatus(context,"0");
        UserPrefs.setOpenId(context,"");
        UserPrefs.setToken(context,"");
    }
}
