/*
 * Resolves a resource by name at runtime: type 1 returns the resolved color value, type 3 a
 * drawable ID, and any other type a color ID.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ResourceUtil {

     public int  getResourceID(Context context, String idName, int type){
         if (type == 1){
             int colorRes = context.getResources().getIdentifier(idName, "color", context.getPackageName());
             // getIdentifier returns 0 for an unknown name, and getColor then throws
             // Resources.NotFoundException.
             return ContextCompat.getColor(context, colorRes);
         } else {
             String defType;
             if (type == 3){
                     defType = "drawable";
             } else {
                 defType = "color";
             }
             return context.getResources().getIdentifier(idName, defType, context.getPackageName());
         }
     }

}
