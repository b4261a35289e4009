/*
 * Records each uncaught exception as a text crash report appended to crashlog.txt in the cache
 * directory's Dating folder. It then hands the exception to the handler that was the default when
 * this one was constructed. ChatService.connected later reads that file, sends it to the server
 * and deletes it.
 */
package com.calvitix.dating;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private Context ctx;
    /**
     * Captured at construction so the earlier handler still runs and normal crash handling still
     * happens after the report is written.
     */
    private final Thread.UncaughtExceptionHandler defaultUEH;
    /**
     * Stays 0 if the package lookup fails.
     */
    private int versionCode;

    public ExceptionHandler(Context ctx)
    {
        try
        {
            versionCode =
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException ignored)
        {
        }

        this.ctx = ctx;
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * The report holds a timestamp line in dd.MM.yy HH:mm:ss, the version code, the stack trace,
     * then device and firmware fields.
     */
    public void uncaughtException(Thread t, Throwable e)
    {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        StringBuilder sb = new StringBuilder();
        String pattern = "dd.MM.yy HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        String date = format.format(Calendar.getInstance().getTime());
        sb.append("***********").append(date)
                .append("************\n");
        sb.append("versionCode: ").append(versionCode).append("\n\n");

        sb.append("************ CAUSE OF ERROR ************\n\n");
        sb.append(result.toString());
        sb.append("\n");

        sb.append("************ DEVICE INFORMATION ***********\n");
        sb.append("Brand: ");
        sb.append(android.os.Build.BRAND);
        sb.append("\n");
        sb.append("Device: ");
        sb.append(android.os.Build.DEVICE);
        sb.append("\n");
        sb.append("Model: ");
        sb.append(android.os.Build.MODEL);
        sb.append("\n");
        sb.append("Id: ");
        sb.append(android.os.Build.ID);
        sb.append("\n");
        sb.append("Product: ");
        sb.append(android.os.Build.PRODUCT);
        sb.append("\n");
        sb.append("\n************ FIRMWARE ************\n");
        sb.append("SDK: ");
        sb.append(Build.VERSION.SDK_INT);
        sb.append("\n");
        sb.append("Release: ");
        sb.append(Build.VERSION.RELEASE);
        sb.append("\n");
        sb.append("Incremental: ");
        sb.append(Build.VERSION.INCREMENTAL);
        sb.append("\n");
        final String pathbuilder = ctx.getCacheDir() + "/Dating/";
        final File root = new File(pathbuilder);
        // Only the Dating folder itself is created. If it can't be created or written, the report
        // is skipped, but the default handler is still reached.
        if(root.exists()||root.mkdir())
        {
            final String fname = pathbuilder + "crashlog.txt";
            File file = new File(fname);
            try
            {
                // Append mode keeps earlier reports until the file is uploaded and deleted.
                final FileWriter filewriter = new FileWriter(file, true);
                final BufferedWriter out = new BufferedWriter(filewriter);
                final PrintWriter writer = new PrintWriter(out);
                writer.print(sb.toString());
                writer.close();
            }
            catch(IOException ignored)
            {
            }
        }
        defaultUEH.uncaughtException(t, e);
    }

    /**
     * From API 23 on, checks whether the external-storage write permission is granted at runtime;
     * earlier versions grant it at install, so true is returned.
     */
    public boolean isStoragePermissionGranted()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
        else
            return true;
    }
}
