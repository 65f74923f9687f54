/*
 * Sends messages to the Android log and appends them, timestamped, to a text file at the root of
 * external storage. It also builds email share intents carrying that file, logcat crash output and
 * device details. The static logging helpers forward to the single instance, so until getInstance
 * has created it only the Android log receives messages, and only in debug mode. Appends and
 * clearing both hold one static lock. The writer is opened lazily in append mode and dropped after
 * clearing, so the next write recreates the file. One failed write turns file logging off for the
 * rest of the instance's life.
 */
package com.elvalio.kit.development;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.elvalio.kit.account.ElvalioAccount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton class for logging info to the device log and a debug log file.
 *
 */
public class DebugLog {
	/**
	 * Tag under which every Android log entry from the helpers appears, with the caller's domain
	 * folded into the message text.
	 */
	public static final String APP_TAG = "LEGACY_ELVALIO";
    private static final String DIGIFIT_DEBUG_LOG_ARCHIVE = "debug_log";
	private static final String LOG_EXTENSION = ".txt";

	private static DebugLog instance = null;

	/**
	 * Set after the first exception from writeToMainFile. Nothing here clears it, so every later
	 * logString returns early.
	 */
	private boolean inUSBMassStorageMode = false;

	private Context context;

	private File mainFile;
    private FileWriter mainFileWriter;

	/**
	 * Static, so it guards the shared writer even across calls made through different threads.
	 * Writes and removeFiles take it in turn.
	 */
	private static final Lock queueLock = new ReentrantLock();


    /**
     * Produces UTC timestamps with milliseconds and a numeric offset, so file entries sort and
     * compare the same on any device time zone.
     */
    private SimpleDateFormat dateFormatter;

	private static String appName;
	private static String appVersion;
	/**
	 * Controls only Android log output. It stays false unless the four-argument getInstance sets
	 * it, and file logging is gated separately by DeviceConfig.
	 */
	private static boolean debugMode;

	private DebugLog(Context context) {

		this.context = context.getApplicationContext();

        this.dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        this.dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

	/**
	 * Get shared instance of this singleton
	 *
	 * @param context
	 */
	public static DebugLog getInstance(Context context) {
		if (instance == null) {
		    instance = new DebugLog(context );
        }
		return instance;
	}

    /**
     * getInstance(params)
     *
     * Sets the app name, version and debug mode, then returns the shared instance.
     *
     * @param context
     * @param p_name
     * @param p_version
     */
	public static DebugLog getInstance(Context context, String p_name, String p_version, boolean p_debugMode) {
        // These statics are overwritten on every call, even when the instance already exists. The
        // context of later calls is then ignored.
        setAppName(p_name);
        setAppVersion(p_version);
		setDebugMode(p_debugMode);

		if (instance == null) {
            instance = new DebugLog(context );
        }
		return instance;
	}
	private static void setAppName(String p_name) {
		appName = p_name;
	}
	private static void setAppVersion(String p_version) {
		appVersion = p_version;
	}
	private static void setDebugMode(boolean p_debugMode) {
		debugMode = p_debugMode;
	}

	/**
	 * Clear DebugLog
	 * Closes the debug log file and deletes it.
	 */
	public void clearLog() {
		removeFiles();
	}

	/**
	 * fileName is accepted but not used here, so every entry goes to the same main file.
	 */
	private void logString(String domain, String string, String fileName) {
		// Only log if debug logging is enabled
        if(!DeviceConfig.getInstance(context).isDebugLoggingEnabled()) return;

		if (inUSBMassStorageMode) {
			return;
		}
        String currentTime;
        // SimpleDateFormat is not thread-safe, so concurrent loggers share it only under this
        // monitor.
        synchronized (dateFormatter) {
            currentTime = dateFormatter.format(new Date());
        }
        // Each entry is one line, the timestamp, a space, the domain, ": " and the message. For
        // example, domain "StoreProducts" with "load: []" becomes "<timestamp> StoreProducts:
        // load: []".
        String log = currentTime + " " + domain + ": " + string + "\n";
		try {
            writeToMainFile(log);
		} catch (Exception e) {
            Log.e(APP_TAG, "DebugLog: Exception: " + e);
			// Any write failure, such as storage being unavailable, disables file logging instead
			// of failing on every call.
			inUSBMassStorageMode = true;
		}
	}


	/**
	 * sendDebugLogging
	 *
	 */
	public void sendDebugLogging(Context p_context) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // NEW_TASK lets a non-Activity context start the chooser, and the read grant lets the
        // receiving app open the attached content URI.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "debug@app-support.example" });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Debug Log");
        sendIntent.putExtra(Intent.EXTRA_TEXT, appName + " Android Version: " + appVersion + " debug log is attached.");

        // mainFile is set on the first write and is not reset by clearLog, so the attachment is
        // offered once anything has been written in this process.
        if (instance != null && instance.mainFile != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, DebugLogProvider.getUri(p_context));
        }
        sendIntent.setType("multipart/mixed");

        p_context.startActivity(Intent.createChooser(sendIntent, "Email Log:"));
	}


    /**
     * sendCrashLogging
     *
     * @param p_context
     */
    public void sendCrashLogging(Context p_context) {

        StringBuilder logString = new StringBuilder();
        try {
            String cmd[] = new String[] {
                    "logcat",
                    "-d",
                    "AndroidRuntime:E *:S"
            };
            // "-d" makes logcat dump the current buffer and exit, so the read loop below ends when
            // the stream closes.
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                logString.append(line);
                logString.append("\n");
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "debug@app-support.example" });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Crash Log for Version: " + appVersion);
        // Crash output goes in the message body here. No file is attached, unlike the other two
        // send methods.
        sendIntent.putExtra(Intent.EXTRA_TEXT, logString.toString());

        sendIntent.setType("multipart/mixed");

        p_context.startActivity(Intent.createChooser(sendIntent, "Email Log:"));
    }

    /**
     * sendFullReport
     *
     * @param p_context
     */
    public static void sendFullReport(Context p_context) {

        StringBuilder logString = new StringBuilder();
        try {
            String cmd[] = new String[] {
                    "logcat",
                    "-d",
                    "AndroidRuntime:E *:S"
            };
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                logString.append(line);
                logString.append("\n");
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
        } catch (SecurityException e) {

        }

        // SEND_MULTIPLE expects EXTRA_STREAM as a list of URIs, which is why a list is built below
        // even for one file.
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "debug@app-support.example" });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Report for Version: " + appVersion);

        String reportMessage = "";

        reportMessage += "APP: " + appName + " " + appVersion + "\n";
        // Account username and email are read from the ElvalioAccount singleton and embedded as
        // plain text in the report body.
        reportMessage += "USER: " + ElvalioAccount.getInstance(p_context).getUsername() + "\n";
        reportMessage += "EMAIL: " + ElvalioAccount.getInstance(p_context).getEmail() + "\n";
        reportMessage += "DEVICE INFORMATION: " + "\n" + collectPhoneInfo() + "\n";
        reportMessage += "CRASH LOGGING: " + "\n" + logString.toString();

        sendIntent.putExtra(Intent.EXTRA_TEXT, reportMessage);

		ArrayList<Uri> urisForEmail = new ArrayList<Uri>();

        if (instance != null && instance.mainFile != null) {
            urisForEmail.add(DebugLogProvider.getUri(p_context));
        }
        // The list may be empty when nothing has been logged yet. The report text is sent either
        // way.
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisForEmail);
		sendIntent.setType("multipart/mixed");

		p_context.startActivity(Intent.createChooser(sendIntent, "Email Log:"));

    }

        /**
         * Returns seven newline-ended lines of Build fields. The last joins release, SDK level and
         * codename with " | ".
         */
        public static String collectPhoneInfo() {

            return String.format(
                    "BRAND: %s\n"             +
                            "DEVICE: %s\n"            +
                            "BOARD: %s\n"
                            +   "DISPLAY: %s\n"
                            +   "MODEL: %s\n"
                            +   "PRODUCT: %s\n"
                            +   "VERSION: %s | %s | %s\n"
            ,
                    Build.BRAND,
                    Build.DEVICE,
                    Build.BOARD,
                    Build.DISPLAY,
                    Build.MODEL,
                    Build.PRODUCT,
                    Build.VERSION.RELEASE,
                    Build.VERSION.SDK_INT,
                    Build.VERSION.CODENAME
            );
        }


	// Helper methods for easier debug logging.
	public static void d(String p_domain, String p_string) {
        // Each helper does two independent things. It writes to the Android log when debugMode is
        // set, and to the file only when an instance exists and logString's own checks pass.
        if(debugMode) Log.d(APP_TAG, p_domain + ": " + p_string);
		if (instance != null) {
            instance.logString(p_domain, p_string, null);
        }
	}
    public static void d(String p_domain, String p_string, String p_filename) {
        if(debugMode) Log.d(APP_TAG, p_domain + ": " + p_string);
        if (instance != null) {
            instance.logString(p_domain, p_string, p_filename);
        }
    }

	public static void i(String p_domain, String p_string) {
        if(debugMode) Log.i(APP_TAG, p_domain + ": " + p_string);
		if (instance != null) {
            instance.logString(p_domain, p_string, null);
        }
	}
    public static void i(String p_domain, String p_string, String p_filename) {
        if(debugMode) Log.i(APP_TAG, p_domain + ": " + p_string);
        if (instance != null) {
            instance.logString(p_domain, p_string, p_filename);
        }
    }

	public static void e(String p_domain, String p_string) {
        if(debugMode) Log.e(APP_TAG, p_domain + ": " + p_string);
		if (instance != null) {
            instance.logString(p_domain, p_string, null);
        }
	}
    public static void e(String p_domain, String p_string, String p_filename) {
        if(debugMode) Log.e(APP_TAG, p_domain + ": " + p_string);
        if (instance != null) {
            instance.logString(p_domain, p_string, p_filename);
        }
    }


	private void removeFiles() {
        // The same lock as writeToMainFile, so a clear cannot close the writer in the middle of an
        // append.
        queueLock.lock();
		try {
			// Close open file
            if (mainFileWriter != null) mainFileWriter.close();
            getLogFile().delete(); // Remove log .txt file, also one left by an earlier run.
            // Let the next write reopen the file
            mainFileWriter = null;
		} catch (Exception e) {
            Log.i(APP_TAG, "DebugLog: Exception removing debug log file! : " + e);
		} finally {
            queueLock.unlock();
        }
	}

    /** The debug log file in the root of external storage. */
    static File getLogFile() {
        // Resolved fresh on each call, at the root of external storage, as "debug_log.txt".
        // Deletion therefore also removes a file left by an earlier process.
        return new File(Environment.getExternalStorageDirectory(), DIGIFIT_DEBUG_LOG_ARCHIVE + LOG_EXTENSION);
    }


    private void writeToMainFile(String log) throws Exception {

        // A null entry is reported to the Android log and skipped without throwing, so file
        // logging stays on.
        if (log == null) {
            Log.i(APP_TAG, "DebugLog: writeLogEntryToFile() : log is null!");
            return;
        }

        // Released in finally, so an IOException from opening or writing still frees the lock
        // before it reaches logString.
        queueLock.lock();
        try {
            // Create main file stream if it hasn't been initialized yet
            if (mainFile == null) {
                mainFile = getLogFile();
            }
            // Null on first use and after removeFiles. Append mode keeps entries from earlier runs
            // until clearLog deletes the file.
            if (mainFileWriter == null) {
                mainFileWriter = new FileWriter(mainFile, true); // True param activates append mode
            }

            mainFileWriter.write(log);
            // Flushing after every entry puts each line on disk at once, so a crash or a send
            // right after still sees it.
            mainFileWriter.flush();
        } finally {
            queueLock.unlock();
        }
    }
}
