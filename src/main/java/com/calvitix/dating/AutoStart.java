/*
 * Restarts the background chat service after the device finishes booting or this app is updated,
 * if always-online is enabled.
 */
package com.calvitix.dating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        final String action=intent.getAction();
        // Other broadcasts are ignored, and the flag defaults to false, so nothing starts until
        // true has been stored.
        if(Intent.ACTION_BOOT_COMPLETED.equals(action)||Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
            if(context.getSharedPreferences("chat",Context.MODE_PRIVATE).getBoolean("alwaysonline",false))
            {
                Intent i=new Intent(context, ChatService.class);
                context.startService(i);
            }
    }
}
