/*
 * Checks that OauthManager.setDebug switches file logging. A setAppid call made in debug mode must
 * leave a timestamped I/OauthManager line in the log file, and one made after setDebug(false) must
 * leave nothing.
 */
package com.peltarex.mam.Internal.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest
{
    @Test
    public void setDebugTurnsTheLogFileOnAndOff() throws Exception
    {
        File file = new File(Environment.getExternalStorageDirectory(), Logger.LOG_FILE_NAME);
        OauthManager manager = new OauthManager("http://on.example");
        manager.setDebug(true);
        manager.setAppid("app-on");
        manager.setDebug(false);
        manager.setAppid("app-off");

        String log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // (?s) lets .* span newlines, so the expected line may sit anywhere in the file.
        assertTrue(log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I/OauthManager: 设置appid: app-on\n.*"));
        assertFalse(log.contains("app-off"));
    }
}
