/*
 * Copies a video into app-internal storage on a pool thread, and lets callers block until pending
 * copies end. A static counter, separate from the one used for photos, rises when a copy is queued
 * and falls when it ends. waitForSavingToFinish polls that counter for about five seconds before
 * giving up and reporting.
 */
package valmeMex.valmeMex.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.Util;

public class VideoStorage
{
    /**
     * Counts copies queued by saveVideoToInternalStorage and not yet finished.
     */
    private static AtomicInteger currentlySavingCounter = new AtomicInteger(0);

    private VideoStorage()
    {

    }

    /**
     * Returns before the copy exists; the destination file name is taken from videoPath and placed
     * under directory.
     */
    public static void saveVideoToInternalStorage(final String videoPath, final String directory)
    {
        // Incremented before the copy is queued and decremented on every path, so
        // waitForSavingToFinish never misses a pending copy.
        currentlySavingCounter.incrementAndGet();

        ThreadPoolManager.execute(new Runnable()
        {
            @Override
            public void run()
            {
                String internalStoragePath = StorageUtils.getInternalStoragePath(directory, Util.fileNameFromUri(Uri.parse(videoPath)));
                File newFile = new File(internalStoragePath);

                if(!StorageUtils.createFileAndDirectoryIfMissing(newFile))
                {
                    Logger.logDebug("Failed to create internal storage file for video");
                    currentlySavingCounter.decrementAndGet();
                    return;
                }

                InputStream is = null;
                FileOutputStream fos = null;

                try
                {
                    is = StorageUtils.getInputStream(videoPath);

                    // This return still runs the finally block, which decrements the counter.
                    if(is == null)
                    {
                        return;
                    }

                    fos = new FileOutputStream(newFile);

                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = is.read(buffer)) > 0)
                    {
                        fos.write(buffer, 0, read);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    CrashlyticsHelper.logException(e);
                }
                finally
                {
                    StorageUtils.tryCloseStream(is);
                    StorageUtils.tryCloseStream(fos);
                    currentlySavingCounter.decrementAndGet();
                }
            }
        });
    }

    /**
     * Polls every 10 ms; if copies never finish, n reaches 500 after 499 sleeps (about 5 s) and
     * the loop stops.
     */
    public static void waitForSavingToFinish()
    {
        int n = 0;
        while(currentlySavingCounter.get() != 0)
        {
            if(++n < 500)
            {
                Logger.logDebug("VideoStorage.waitForSavingToFinish: Sleeping for 10 ms");

                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                break;
            }
        }

        // Only a loop that gave up leaves n at exactly 500, so a normal finish is not reported.
        if(n == 500)
        {
            Logger.logDebug("Video log: Waited for 5 sec, but saving isn't finished yet");
            CrashlyticsHelper.logException(new Throwable("Video log: Waited for 5 sec, but saving isn't finished yet"));
        }
    }
}
