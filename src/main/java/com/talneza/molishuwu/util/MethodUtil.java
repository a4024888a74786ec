/*
 * Unrelated helpers: random integers, a time-based ID, a runtime permission check that requests
 * the permission when missing, greatest common divisor and least common multiple, and a background
 * POST to the item store endpoint.
 */
package com.talneza.molishuwu.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.talneza.molishuwu.server.MainService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MethodUtil {

    //获取两个整数之间的随机整数
    public int getRandom(int min, int max) {
        // Result lies in [min, max): the upper bound is never returned.
        final double result = Math.random() * (max - min) + min;
        return (int) result;
    }

    //获取N位随机数
    public int getRandom(int digits) {
        int min = 1;
        int max = 9;
        // For digits = 3 the bounds become 100 and 999. For digits of 1 or less they stay 1 and 9.
        for (int i = 1; i < digits; i++) {
            min *= 10;
            max = max * 10 + 9;
        }
        // With the exclusive upper bound, 3 digits give 100 to 998.
        return getRandom(min, max);
    }

    public String getUid() {
        SimpleDateFormat simpleDateFormatUid = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.getDefault());
        // 15 timestamp characters down to the millisecond plus a 5-digit random number, 20
        // characters in all.
        return simpleDateFormatUid.format(new Date())+getRandom(5);
    }

    /**
     * 判断是否拥有权限并申请
     */
    public boolean isHavePermission(Context context, String permissionName,  int permissionCode) {
        boolean permissionStatus = true;
        // context must be an Activity or the cast throws. When not granted it returns false at
        // once; the answer to the request arrives later in the Activity's
        // onRequestPermissionsResult with permissionCode.
        if (ContextCompat.checkSelfPermission((Activity) context, permissionName) != PackageManager.PERMISSION_GRANTED) {
            permissionStatus = false;
            ActivityCompat.requestPermissions((Activity) context, new String[]{permissionName}, permissionCode);
        }
        return permissionStatus;
    }

    //获取两个数的最小公倍数
    public int getMinCommonMultiple(int m, int n) {
        // m * n is formed before dividing, so large inputs overflow: m = n = 65536 makes the
        // product 0 and the result 0. Example: 12 and 18 give 216 / 6 = 36.
        return m * n / this.getMaxCommonDivisor(m, n);
    }

    //获取两个数的最大公约数
    public int getMaxCommonDivisor(int m, int n) {
        if (m < n) {// 保证m>n,若m<n,则进行数据交换
            int temp = m;
            m = n;
            n = temp;
        }
        // Euclid's algorithm: (12, 18) swaps to (18, 12), 18 % 12 = 6 recurses to (12, 6), and 12
        // % 6 = 0 returns 6. A zero divisor makes % throw ArithmeticException.
        return m % n == 0 ? n : getMaxCommonDivisor(n, m % n);
    }

    public void addGood(final Context context, final String levelID, final String storeID, final int num, final int type) {
        // Runs on a new thread and reports nothing back; failures are only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("levelID", levelID);
                    map.put("storeID", storeID);
                    map.put("num", num);
                    map.put("type", type);
                    MainService mainService = new MainService();
                    mainService.post(context, "/data/itemStore/setStoreItem", map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
