/*
 * Sends PDF bytes to the Android print framework and lets script poll or cancel the most recent
 * job. print checks the API level and the %PDF header, wraps the bytes in a ByteArrayPrintAdapter
 * and keeps the returned PrintJob in a static field. checkPrintStatus and cancel act on that
 * field, so each new job replaces the one being tracked.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.os.Build;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class Printer
{
    private static PrintJob printJob;
    private static String jobName = "UXFME Document";

    @ScriptExposed
    public static int print(byte[] data, int dataLen)
    {
        int nStatus;

        // Returns 1 below KITKAT without touching the print service.
        if (AppContext.sdkVersion < Build.VERSION_CODES.KITKAT)
        {
            // PrintManager is not available prior 4.4
            nStatus = 1;
        }
        else
        {
            PrintManager printManager = (PrintManager)AppContext.engineHost.context.getSystemService(Context.PRINT_SERVICE);

            // Check pdf header to be sure that the data to print is a PDF
            if (data.length < 4 ||
                    data[0] != '%' ||
                    data[1] != 'P' ||
                    data[2] != 'D' ||
                    data[3] != 'F')
            {
                nStatus = 3;
            }
            else
            {
                nStatus = 0;

                ByteArrayPrintAdapter printAdapter = new ByteArrayPrintAdapter(data, dataLen, jobName);

                printJob = printManager.print(jobName, printAdapter, null);
            }
        }

        return nStatus;
    }

    // Translate the state of the last print job into a status code
    @ScriptExposed
    public static int checkPrintStatus()
    {
        // States not listed below, such as queued or started, leave -1.
        int currentStatus = -1;

        if (printJob == null)
        {
            // 5 is also returned when nothing has been printed yet.
            return 5;
        }

        switch (printJob.getInfo().getState()) {
            case PrintJobInfo.STATE_BLOCKED:
            case PrintJobInfo.STATE_FAILED:
                currentStatus = 5;
                break;

            case PrintJobInfo.STATE_COMPLETED:
                currentStatus = 0;
                break;

            case PrintJobInfo.STATE_CANCELED:
                currentStatus = 4;
                break;

            default:
                break;
        }

        return currentStatus;
    }

    @ScriptExposed
    public static void cancel()
    {
        if (printJob != null) {
            printJob.cancel();
        }
    }
}
