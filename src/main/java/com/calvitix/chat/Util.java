/*
 * Static helpers for the chat screens: a stable light colour derived from an id, the device's
 * OpenGL ES version string, conversion between HTML and styled text, and a timestamp formatted
 * with the device's own date and time formats.
 */
package com.calvitix.chat;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;

import java.util.Date;

public class Util {

    // an odd multiplier spreads neighbouring ids over the whole colour range
    public static int getColorFromId(String id) {
        int h=id.hashCode()*0x9E3779B1;
        // Each channel keeps 7 bits of the mixed hash plus 128, so it always lies in 128 to 255
        // and colours stay light; an h of 0 would give rgb(128, 128, 128).
        return Color.rgb(128+((h>>>16)&0x7F), 128+((h>>>8)&0x7F), 128+(h&0x7F));
    }

    public static String getGLESVersion(Context context) {
        ActivityManager am=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().getGlEsVersion();
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }

    public static String toHtml(Spanned text) {
        return Html.toHtml(text);
    }

    public static String getTimestampString(Context context, long ts) {
        Date date=new Date(ts);
        return DateFormat.getDateFormat(context).format(date)+" "+DateFormat.getTimeFormat(context).format(date);
    }
}
