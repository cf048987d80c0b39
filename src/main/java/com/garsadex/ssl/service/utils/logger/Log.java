/*
 * Logs each message at or above a configurable level by adding the caller's file and line and the
 * thread id, prefixing the tag, passing it to a second Log class and buffering a timestamped copy
 * for a private log file. init must run first: it records the Context and opens the file in append
 * mode, and until then writeLog drops the file copy. Buffered lines are written on every twentieth
 * line or on flush, and once the file reaches 128 KB it is renamed to the old-log name, replacing
 * any earlier one, and a fresh file is opened. packLogs closes the file, zips both log files with
 * a logcat dump and device details, then reopens it.
 */
package com.garsadex.ssl.service.utils.logger;

import android.content.Context;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static logger that forwards each message to com.garsadex.bugreport.logger.Log and also appends it
 * to a file in the app's private files directory. File output is buffered and rotated into a
 * single old file. All file state is guarded by the Log.class monitor.
 */
public class Log {
    /**
     * TODO 日志最终要不要打印行号？行号似乎无法定位？
     * 日志分级有必要做GUI上的过滤吗？
     * 是否要支持“写文件”
     * 日志存盘的控制
     */
    private final static String    TAG                 = Log.class.getSimpleName();

    /**
     * Level labels are padded to five characters so the bracketed field lines up in the file, e.g.
     * "[ WARN]" next to "[ERROR]".
     */
    private final static CharSequence  LV_ERROR            = "ERROR";
    private final static CharSequence  LV_WARN             = " WARN";
    private final static CharSequence  LV_INFO             = " INFO";
    private final static CharSequence  LV_DEBUG            = "DEBUG";
    private final static boolean   PRINT_FILE_LINE     = true;
    private final static boolean   PRINT_TID           = true;
    private final static String    LOG_FILE_NAME       = "AndroidClient.log";
    /**
     * Rotation threshold compared against mLogFileSize: 128 * 1024 = 131072.
     */
    private final static long      LOG_SIZE_LIMIT      = 128 * 1024;                          // 128k log
    /**
     * Only one older generation is kept: rotation deletes this file before renaming the current
     * log onto it.
     */
    private final static String    OLD_LOG_FILE_NAME   = "AndroidClient.old.log";

    /**
     * Non-null once init has run; its presence is what makes init take effect only once.
     */
    private static Context         mContext            = null;
    /**
     * Append stream to the current log; null before init and after closeLogFile until the next
     * openLogFile.
     */
    private static FileOutputStream     mLogFile            = null;
    private static SimpleDateFormat mDateFormat         = null;
    /**
     * Lines waiting to be written; drained by flush and closeLogFile.
     */
    private static StringBuilder   mLogBuffer          = null;
    /**
     * Lines appended since the last drain; reaching FLUSH_LOG_INTERVAL triggers flush.
     */
    private static int             mBufferCount        = 0;
    /**
     * Size count for rotation; it grows by buffered character counts and is reset from the real
     * file length whenever the file is opened.
     */
    private static long            mLogFileSize        = 0;
    private static final int       FLUSH_LOG_INTERVAL  = 20;                                  // flush log interval, in lines.

    /**
     * A higher number means more severe; a call is kept when its level is not below LEVEL.
     */
    public static final int            DEBUG       = 1;
    public static final int            INFO        = 2;
    public static final int            WARN        = 3;
    public static final int            ERROR       = 4;

    /**
     * Minimum level kept; public and mutable, so setting it to DEBUG enables debug output and
     * ERROR keeps errors only.
     */
    public static int              LEVEL       = INFO;

    /**
     * Only the first call takes effect; later calls, even with another Context, are ignored.
     * Throws FileNotFoundException if the log file cannot be opened for append.
     */
    public static void init(Context context) throws FileNotFoundException {
        if (mContext == null) {
            mContext = context;
            mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
            mLogBuffer = new StringBuilder(512);
            mBufferCount = 0;
            openLogFile(LOG_FILE_NAME);
            // Logged after the file is open, so this first message also reaches the file.
            info(TAG, "Log module initialized.");
        }
    }

    /**
     * Drains the buffer, closes the file and rotates it if over the limit; afterwards writeLog
     * skips file output, and of the shown methods only packLogs reopens the file.
     */
    public static void shutdown() {
        synchronized (Log.class) {
            closeLogFile();
        }
    }

    public static void error(String tag, String msg) {
        // Skipped only when LEVEL is raised above ERROR, e.g. to 5.
        if (ERROR < LEVEL) {
            return;
        }

        Throwable t = new Throwable();
        msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1].getFileName(), t.getStackTrace()[1].getLineNumber());
        msg = String.format("[tid=%d] %s", Thread.currentThread().getId(), msg);
        // The prefix goes to both outputs, so a tag of Net appears as SFSDK_Net.
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.error(tag, msg);
        writeLog(LV_ERROR, tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (ERROR < LEVEL) {
            return;
        }

        Throwable t = new Throwable();
        msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1].getFileName(), t.getStackTrace()[1].getLineNumber());
        msg = String.format("[tid=%d] %s", Thread.currentThread().getId(), msg);
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.error(tag, msg, tr);
        // The throwable goes whole to the delegate, but the file only gets its message text after
        // a colon, with no stack trace.
        writeLog(LV_ERROR, tag, msg + ":" + tr.getMessage());
    }

    public static void warn(String tag, String msg) {
        if (WARN < LEVEL) {
            return;
        }
        
        Throwable t = new Throwable();
        msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1].getFileName(), t.getStackTrace()[1].getLineNumber());
        msg = String.format("[tid=%d] %s", Thread.currentThread().getId(), msg);
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.warn(tag, msg);
        writeLog(LV_WARN, tag, msg); 
    }

    public static void warn(String tag, String msg, Throwable tr) {
        if (WARN < LEVEL) {
            return;
        }

        Throwable t = new Throwable();
        msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1].getFileName(), t.getStackTrace()[1].getLineNumber());
        msg = String.format("[tid=%d] %s", Thread.currentThread().getId(), msg);
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.warn(tag, msg, tr);
        writeLog(LV_WARN, tag, msg + ":" + tr.getMessage());
    }

    public static void info(String tag, String msg) {
        // Dropped when LEVEL is WARN or ERROR; INFO is the default, so these are kept unless LEVEL
        // is raised.
        if (INFO < LEVEL) {
            return;
        }
        
        Throwable t = new Throwable();
        msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1].getFileName(), t.getStackTrace()[1].getLineNumber());
        msg = String.format("[tid=%d] %s", Thread.currentThread().getId(), msg);
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.info(tag, msg);
        writeLog(LV_INFO, tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        if (INFO < LEVEL) {
            return;
        }

        Throwable t = new Throwable();
        msg = String.format("%s {%s:%d}", msg, t.getStackTrace()[1].getFileName(), t.getStackTrace()[1].getLineNumber());
        msg = String.format("[tid=%d] %s", Thread.currentThread().getId(), msg);
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.info(tag, msg, tr);
        writeLog(LV_INFO, tag, msg + ":" + tr.getMessage());
    }

    public static void debug(String tag, String msg) {
        // With the default LEVEL of INFO, debug calls return here before building any text.
        if (DEBUG < LEVEL) {
            return;
        }
        
        Throwable t = new Throwable();
        String file = t.getStackTrace()[1].getFileName();
        int line = t.getStackTrace()[1].getLineNumber();
        msg = String.format("%s {%s:%d}", msg, file, line);
        msg = String.format("[tid=%d] %s", Thread.currentThread().getId(), msg);
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.debug(tag, msg);
        writeLog(LV_DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (DEBUG < LEVEL) {
            return;
        }

        Throwable t = new Throwable();
        String file = t.getStackTrace()[1].getFileName();
        int line = t.getStackTrace()[1].getLineNumber();
        msg = String.format("%s {%s:%d}", msg, file, line);
        msg = String.format("[tid=%d] %s", Thread.currentThread().getId(), msg);
        tag = "SFSDK_" + tag;
        com.garsadex.bugreport.logger.Log.debug(tag, msg, tr);
        writeLog(LV_DEBUG, tag, msg + ":" + tr.getMessage());
    }

    public static void SCOV() {

    }

    /**
     * Writes buffered text and flushes the stream, then rotates: once mLogFileSize reaches 131072
     * the file is closed, the old log deleted, the current one renamed onto it, and openLogFile
     * starts a new file whose measured length resets the count. writeLog calls this while already
     * holding the Log.class monitor, which works because Java monitors are reentrant. IOExceptions
     * are reported to the delegate logger and not rethrown.
     */
    public static void flush() {
        try {
            synchronized (Log.class) {
                if (mLogBuffer.length() > 0) {
                    // String.getBytes uses the platform default charset.
                    mLogFile.write(mLogBuffer.toString().getBytes());
                    mLogFileSize += mLogBuffer.length();
                    mLogBuffer.setLength(0);
                    mBufferCount = 0;
                }
                mLogFile.flush();
                if (mLogFileSize >= LOG_SIZE_LIMIT) {
                    mLogFile.close();
                    mContext.deleteFile(OLD_LOG_FILE_NAME);
                    File logFile = new File(mContext.getFilesDir(), OLD_LOG_FILE_NAME);
                    mContext.getFileStreamPath(LOG_FILE_NAME).renameTo(logFile);
                    openLogFile(LOG_FILE_NAME);
                }
            }
        } catch (IOException e) {
            com.garsadex.bugreport.logger.Log.warn(TAG, "Unable to flush log file!", e);
        }
    }

    /**
     * Called by every level method after the delegate call; returns without buffering when no file
     * is open, so messages before init or after shutdown reach only the delegate.
     */
    private static void writeLog(CharSequence level, String tag, String msg) {
        synchronized (Log.class) {
            if (mLogFile == null) {
                return;
            }

            // write to file
            String text = mDateFormat.format(new Date());
            // Produces lines such as "<MM-dd HH:mm:ss> [ INFO] [SFSDK_Log] [tid=7] Log module
            // initialized. {Log.java:N}".
            mLogBuffer.append(text).append(" [").append(level).append("] [").append(tag).append("] ").append(msg).append('\n');

            mBufferCount++;
            // With an interval of 20, the twentieth buffered line writes all twenty to the file at
            // once.
            if (mBufferCount >= FLUSH_LOG_INTERVAL) {
                flush();
            }
        }
    }

    /**
     * Runs logcat once in dump mode (-d), which prints the current buffer and exits, and reads all
     * of its output line by line; returns null if the command cannot run or its output cannot be
     * read.
     */
    public static String getLogcat() {
        // Starts with room for about 65 K characters; the builder grows if the dump is larger.
        StringBuilder strLog = new StringBuilder(65 * 1024);
        try {
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                strLog.append(line).append('\n');
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
            com.garsadex.bugreport.logger.Log.error(TAG, "Unable to fetch system logcat!", e);
            return null;
        }

        return strLog.toString();
    }

    /**
     * Builds fixed multi-line text from android.os.Build fields; it never returns null.
     */
    public static String getDeviceInfo() {
        return String.format("Android version: %s(%s), API: %d\nManufacturer:    %s\nModel:           %s\nProduct:         %s\nID:              %s\nBoard/CPU:       %s/%s\n",
                Build.VERSION.RELEASE,
                Build.VERSION.INCREMENTAL,
                Build.VERSION.SDK_INT,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.PRODUCT,
                Build.ID,
                Build.BOARD,
                Build.CPU_ABI);
    }

    /**
     * Holds the Log.class monitor throughout, so other threads' log calls wait until the archive
     * is written. Closing the file first drains the buffer and may rotate it, so the archive sees
     * complete files. Entries are added in order: current log, old log, logcat.log,
     * DeviceInfo.log; a missing log file is skipped, and a logcat failure is logged without
     * aborting. Any other IOException is logged and rethrown, and in every case the log file is
     * reopened.
     */
    public static void packLogs(File to) throws IOException {
        // create pack file
        ZipOutputStream zipOutput = null;
        FileInputStream fis = null;
        // One 8 KB buffer is reused to copy every entry.
        byte[] buffer = new byte[8192];
        int count;

        try {
            synchronized (Log.class) {
                closeLogFile();

                // Writes the zip file output stream to given file.
                OutputStream outputStream = new FileOutputStream(to, false);
                zipOutput = new ZipOutputStream(new BufferedOutputStream(outputStream));

                // Write log files
                if (mContext.getFileStreamPath(LOG_FILE_NAME).exists()) {
                    zipOutput.putNextEntry(new ZipEntry(LOG_FILE_NAME));
                    fis = mContext.openFileInput(LOG_FILE_NAME);
                    // read returns -1 at end of stream; the > 0 test also stops on a zero-length
                    // read.
                    while ((count = fis.read(buffer)) > 0) {
                        zipOutput.write(buffer, 0, count);
                    }
                    zipOutput.flush();
                    zipOutput.closeEntry();
                    fis.close();
                }

                if (mContext.getFileStreamPath(OLD_LOG_FILE_NAME).exists()) {
                    zipOutput.putNextEntry(new ZipEntry(OLD_LOG_FILE_NAME));
                    fis = mContext.openFileInput(OLD_LOG_FILE_NAME);
                    while ((count = fis.read(buffer)) > 0) {
                        zipOutput.write(buffer, 0, count);
                    }
                    zipOutput.flush();
                    zipOutput.closeEntry();
                    fis.close();
                }

                // Write system log cat
                try {
                    Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
                    InputStream is = process.getInputStream();
                    // The entry is opened only after exec succeeds, so a failed exec leaves no
                    // logcat entry.
                    zipOutput.putNextEntry(new ZipEntry("logcat.log"));
                    while ((count = is.read(buffer)) > 0) {
                        zipOutput.write(buffer, 0, count);
                    }
                    zipOutput.flush();
                    zipOutput.closeEntry();
                    is.close();
                    process.destroy();
                } catch (IOException e) {
                    com.garsadex.bugreport.logger.Log.error(TAG, "Unable to get system logcat.", e);
                }

                // Write device info
                String info = getDeviceInfo();
                // getDeviceInfo never returns null, so this entry is always written.
                if (info != null) {
                    zipOutput.putNextEntry(new ZipEntry("DeviceInfo.log"));
                    zipOutput.write(info.getBytes());
                    zipOutput.flush();
                    zipOutput.closeEntry();
                }

                // finish writes the zip central directory; close then closes the underlying file
                // stream.
                zipOutput.finish();
                zipOutput.close();
            }
        } catch (IOException e) {
            com.garsadex.bugreport.logger.Log.error(TAG, "Unable to pack log files!", e);
            throw e;
        } finally {
            // The log file is reopened in append mode once the archive is complete, or has failed.
            synchronized (Log.class) {
                // Runs even after a failure, so logging resumes; if this open throws
                // FileNotFoundException, that exception replaces any exception from the try block.
                openLogFile(LOG_FILE_NAME);
            }
            // On the normal path zipOutput is already closed; this close covers the error path.
            if (zipOutput != null) {
                zipOutput.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * The size is always taken from LOG_FILE_NAME whatever name is passed; every caller here
     * passes that name. MODE_APPEND keeps existing content, so after a restart writing continues
     * at the end of the file.
     */
    private static void openLogFile(String name) throws FileNotFoundException {
        mLogFileSize = mContext.getFileStreamPath(LOG_FILE_NAME).length();
        mLogFile = mContext.openFileOutput(name, Context.MODE_APPEND);
    }

    /**
     * Callers hold the Log.class monitor. Drains the buffer, closes the stream and sets mLogFile
     * to null even when writing fails, then applies the same rotation as flush but without
     * reopening.
     */
    private static void closeLogFile() {
        if (mLogFile == null) {
            com.garsadex.bugreport.logger.Log.warn(TAG, "Trying to close file pointer null, not initialized?!");
            return;
        }
        try {
            if (mLogBuffer.length() > 0) {
                mLogFile.write(mLogBuffer.toString().getBytes());
                mLogFileSize += mLogBuffer.length();
                mLogBuffer.setLength(0);
                mBufferCount = 0;
            }
            mLogFile.flush();
            mLogFile.close();
            mLogFile = null;
        } catch (IOException e) {
            com.garsadex.bugreport.logger.Log.warn(TAG, "Unable to close log file!", e);
            // A second close attempt after a failed write or flush; its own failure is ignored.
            try {
                mLogFile.close();
            } catch (IOException ignored) {
            }
            mLogFile = null;
        }

        // Rotation happens after close, so the renamed file is complete; the next openLogFile
        // finds no current file, File.length gives 0, and the count starts at zero.
        if (mLogFileSize >= LOG_SIZE_LIMIT) {
            mContext.deleteFile(OLD_LOG_FILE_NAME);
            mContext.getFileStreamPath(LOG_FILE_NAME).renameTo(mContext.getFileStreamPath(OLD_LOG_FILE_NAME));
        }
    }

}
