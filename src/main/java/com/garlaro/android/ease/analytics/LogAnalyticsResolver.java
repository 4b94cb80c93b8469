/*
 * Buffers analytics events (screen builds, request executions, successful and failed responses) as
 * CsvLog rows in memory and writes them to CSV files through CSVFileUtils. A row is written at
 * once when the configured interval has passed since the last write; otherwise a single delayed
 * write is queued on a one-thread scheduler. init must run before any logging call, since it
 * creates the list, the scheduler and the log folders. Writing drops rows older than the first day
 * of the month two months back. zipFolderAndShare writes pending rows, packs the filtered log
 * files into an AES zip and attaches it to an e-mail send intent.
 */
package com.garlaro.android.ease.analytics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.net.ApiRequestExecutor;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.utils.CSVFileUtils;
import com.garlaro.cnl.android.utils.CryptoUtils;

import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESEncrypterBC;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pl.mobiparking.R;

/**
 * Class for storing .csv log files
 * <p/>
 */
public class LogAnalyticsResolver {

    private static LogAnalyticsResolver sInstance;
    /**
     * Time of the last write; each new row's time is measured against it to choose between writing
     * now and scheduling.
     */
    private long mLastUpdateTime;
    private ScheduledExecutorService mScheduler;
    /**
     * The delayed write in flight, if any; a new one is scheduled only when this is null or done,
     * so at most one is queued.
     */
    private ScheduledFuture<?> mCountDown;
    /**
     * Rows not yet written; created as a synchronized list by init and null before init runs.
     */
    private List<CsvLog> mCsvLogs;

    public static LogAnalyticsResolver getInstance() {
        if (sInstance == null) {
            sInstance = new LogAnalyticsResolver();
        }
        return sInstance;
    }

    /**
     * Setting the last update time to now means the first event after init is normally scheduled
     * rather than written at once.
     */
    public void init(final Context context) {
        mCsvLogs = Collections.synchronizedList(new ArrayList<CsvLog>());
        mLastUpdateTime = System.currentTimeMillis();
        mScheduler = Executors.newScheduledThreadPool(1);
        CSVFileUtils.checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_folder));
        CSVFileUtils.checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_zips_folder));
        CSVFileUtils.clearOldFiles(context);
    }

    public void logBuildScreenEvent(Context context, String screenId) {
        long logTime = System.currentTimeMillis();
        // screenId must not be null; any id containing the aztec_content text is replaced by the
        // single aztec_screen_id, so all such screens log the same id.
        if (screenId.contains(context.getString(R.string.aztec_content)))
            screenId = context.getString(R.string.aztec_screen_id);
        mCsvLogs.add(new CsvLog(logTime, context.getString(R.string.csv_log_build_screen_label),
                context.getString(R.string.csv_log_build_screen_screen_id_param, screenId)));
        saveToFileOrScheduleNextSave(context, logTime);
    }

    public void logRequestExecution(Context context, String requestName, String screenId) {
        long logTime = System.currentTimeMillis();
        // A null or empty screenId adds no extra column, because CsvLog skips empty additional
        // info.
        mCsvLogs.add(new CsvLog(logTime, context.getString(R.string.csv_log_request_execution_label, requestName),
                screenId));
        saveToFileOrScheduleNextSave(context, logTime);
    }

    public void logSuccessfulResponse(Context context, int requestId) {
        // An empty image name marks an ordinary API response rather than an image download.
        logSuccessfulResponse(context, requestId, "");
    }

    public void logSuccessfulResponse(Context context, int requestId, String imageName) {
        long logTime = System.currentTimeMillis();
        String requestName;
        // A non-empty imageName takes precedence: requestId is not looked up, and the row records
        // IMAGE_REQUEST plus the image label.
        if (TextUtils.isEmpty(imageName))
            requestName = ApiRequestExecutor.getRequestName(requestId);
        else
            requestName = "IMAGE_REQUEST";
        mCsvLogs.add(new CsvLog(logTime, context.getString(R.string.csv_log_successful_response_label, requestName),
                TextUtils.isEmpty(imageName) ? "" : context.getString(R.string.csv_log_image_response_label, imageName)));
        saveToFileOrScheduleNextSave(context, logTime);
    }

    public void logBasicFailureResponse(Context context, ErrorResponse vallidatedErrorResponse, int requestId) {
        logBasicFailureResponse(context, vallidatedErrorResponse, requestId, "");
    }

    public void logBasicFailureResponse(Context context, ErrorResponse vallidatedErrorResponse, int requestId, String imageName) {
        // Passes an empty screen id, so the row carries only the image label or no extra info.
        logFailureResponse(context, requestId, "", vallidatedErrorResponse, imageName);
    }

    public void logFailureResponse(Context context, int requestId, String screenId, ErrorResponse validatedErrorResponse, String imageName) {
        long logTime = System.currentTimeMillis();
        String requestName;
        if (TextUtils.isEmpty(imageName))
            requestName = ApiRequestExecutor.getRequestName(requestId);
        else
            requestName = "IMAGE_REQUEST";
        // Extra info is the image label when imageName is set, otherwise screenId, with null
        // turned into an empty string that CsvLog then drops.
        CsvLog csvLog = new CsvLog(logTime, context.getString(R.string.csv_log_failure_response_label, requestName), TextUtils.isEmpty(imageName) ? (screenId == null ? "" : screenId) : context.getString(R.string.csv_log_image_response_label, imageName));
        // The listed ErrorResponse constants are matched by reference and logged by fixed name;
        // any other value is serialised to JSON by the shared mapper.
        if (validatedErrorResponse == ErrorResponse.COMMUNICATION_ERROR)
            csvLog.addParam("errorResponse: COMMUNICATION_ERROR");
        else if (validatedErrorResponse == ErrorResponse.COMMUNICATION_TIMEOUT_ERROR)
            csvLog.addParam("errorResponse: COMMUNICATION_TIMEOUT_ERROR");
        else if (validatedErrorResponse == ErrorResponse.CONFIRM_PAY_COMMUNICATION_ERROR)
            csvLog.addParam("errorResponse: CONFIRM_PAY_COMMUNICATION_ERROR");
        else if (validatedErrorResponse == ErrorResponse.CREDENTIALS_ERROR)
            csvLog.addParam("errorResponse: CREDENTIALS_ERROR");
        else if (validatedErrorResponse == ErrorResponse.GEO_LOCATION_ERROR)
            csvLog.addParam("errorResponse: GEO_LOCATION_ERROR");
        else if (validatedErrorResponse == ErrorResponse.SERVER_ERROR)
            csvLog.addParam("errorResponse: SERVER_ERROR");
        else if (validatedErrorResponse == ErrorResponse.CONFIRM_PAY_FAILURE)
            csvLog.addParam("errorResponse: CONFIRM_PAY_FAILURE");
        else if(validatedErrorResponse == ErrorResponse.SYSTEM_ERRROR)
            csvLog.addParam("errorResponse: SYSTEM_ERROR");
        else {
            try {
                csvLog.addParam("errorResponse: " + JsonMapperProvider.getJsonMapper().writeValueAsString(validatedErrorResponse));
            } catch (IOException e) {
                // A serialisation failure still produces a row, with the exception message in
                // place of the response.
                csvLog.addParam("errorResponseParsingError: " + e.getMessage());
            }
        }
        mCsvLogs.add(csvLog);
        saveToFileOrScheduleNextSave(context, logTime);
    }

    private void saveToFileOrScheduleNextSave(Context context, long logTime) {
        // For example, with an interval of 60000 ms and a last write 45000 ms earlier, the row
        // waits and a write is scheduled 15000 ms later; at 60000 ms or more it is written at
        // once.
        if (logTime - mLastUpdateTime >= context.getResources().getInteger(R.integer.csv_saving_time_interval_ms)) {
            // Writes every buffered row, including this one, and makes this event's time the new
            // last-update time.
            writeToFileWrapper(context, logTime);
        } else {
            startCountDownSaving(context, context.getResources().getInteger(R.integer.csv_saving_time_interval_ms) - (logTime - mLastUpdateTime));
        }
    }

    private void startCountDownSaving(final Context context, final long countDown) {
        // While a write is still pending nothing new is scheduled, so the first waiting event sets
        // the delay and later rows go out with that write.
        if (mCountDown != null) {
            if (mCountDown.isDone()) {
                mCountDown = mScheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // The time of the actual write, not of the event, becomes the new
                        // last-update time.
                        writeToFileWrapper(context, System.currentTimeMillis());
                    }
                }, countDown, TimeUnit.MILLISECONDS);
            }
        } else
            mCountDown = mScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    writeToFileWrapper(context, System.currentTimeMillis());
                }
            }, countDown, TimeUnit.MILLISECONDS);
    }

    private void writeToFileWrapper(Context context, long timeOfLastUpdate) {
        // The cutoff is the first day of the month two months back, at the current time of day: an
        // event in month M is kept only if it is later than day one of month M-2.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -2);
        // A snapshot is taken and the shared list cleared, so events can keep being added while
        // the rows are written.
        List<CsvLog> csvLogsCopy = new ArrayList<>();
        csvLogsCopy.addAll(mCsvLogs);
        mCsvLogs.clear();
        for (Iterator<CsvLog> it = csvLogsCopy.iterator(); it.hasNext(); ) {
            CsvLog csvLog = it.next();
            if (csvLog.getLogTime() > calendar.getTimeInMillis()) {
                // The first character of the separator resource is the column delimiter, so that
                // resource must not be empty.
                char delimiter = context.getString(R.string.csv_log_cols_separator).toCharArray()[0];
                // The target file is chosen from the row's own log time, not from the current
                // time.
                CSVFileUtils.writeLogToFile(delimiter, CSVFileUtils.checkFileIsPresent(context, csvLog.getLogTime()), csvLog.toArrayString(context));
            }
            // Each processed row is removed from the snapshot; rows at or before the cutoff are
            // dropped without being written.
            it.remove();
        }
        mLastUpdateTime = timeOfLastUpdate;
    }

    /**
     * logic for zipping log files and sending them via an e-mail intent
     *
     * @param context used for dereferencing resources
     * @param mail    recipient address, also the source of the zip password when passwd is empty
     * @param passwd  optional source of the zip password
     */
    public void zipFolderAndShare(Context context, String mail, String passwd) {
        // Pending rows are written first so that the zip includes them.
        if (mCsvLogs.size() > 0) {
            writeToFileWrapper(context, System.currentTimeMillis());
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        // EXTRA_EMAIL takes an array of recipients, here just the one address.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
        File logsZipsDirectory = CSVFileUtils.checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_zips_folder));
        File dir = CSVFileUtils.checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_folder));
        if (dir.exists()) {
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList that can
            // be resized.
            List<File> csvLogFiles = new ArrayList<>(Arrays.asList(dir.listFiles()));
            CSVFileUtils.filterFiles(context, csvLogFiles);
            // zip and encrypt files
            AesZipFileEncrypter zipFileEncrypter = null;
            File zipFile = null;
            try {
                // Locale.US keeps the date in the zip file name independent of the device
                // language.
                zipFile = new File(logsZipsDirectory, context.getString(R.string.csv_log_zip_file_name, (new SimpleDateFormat(context.getString(R.string.csv_log_zip_file_name_date_format), Locale.US)).format(new Date())));
                zipFileEncrypter = new AesZipFileEncrypter(zipFile, new AESEncrypterBC());
                // The zip password is the MD5 of passwd when it is non-empty, otherwise the MD5 of
                // the recipient address.
                CSVFileUtils.addLogsFilesToZipFile(csvLogFiles, CryptoUtils.md5(!TextUtils.isEmpty(passwd) ? passwd : mail), zipFileEncrypter);
            } catch (IOException e) {
                // If zipping fails, the finally block still closes and shares any encrypter that
                // was created.
                e.printStackTrace();
            } finally {
                if (zipFileEncrypter != null) {
                    try {
                        zipFileEncrypter.close();
                        // Sharing happens only after close, so the attached zip is complete.
                        CSVFileUtils.shareFileByEmail(context, intent, zipFile);
                    } catch (IOException e) {
                        // closing or sharing failed, nothing is sent
                    }
                }
            }
        }
    }

    /**
     * One CSV row: the log time, the event name and any extra parameters joined into one column.
     */
    public static class CsvLog {

        private long mLogTime;
        private String mEventName;
        private List<String> mAdditionalParams;

        public CsvLog(long logTime, String eventName, String additionalInfo) {
            mLogTime = logTime;
            mEventName = eventName;
            mAdditionalParams = new ArrayList<>();
            // Null or empty info is skipped, so a row may have no parameters.
            if (!TextUtils.isEmpty(additionalInfo))
                mAdditionalParams.add(additionalInfo);
        }

        public void addParam(String param) {
            if (!TextUtils.isEmpty(param))
                mAdditionalParams.add(param);
        }

        /**
         * Parameters are joined with " | ": ["a", "b"] gives "a | b", a single item is returned
         * unchanged, and none gives an empty string.
         */
        public String constructAdditionalParamsString() {
            String params = "";
            if (mAdditionalParams.size() == 0)
                return params;
            else if (mAdditionalParams.size() == 1)
                params = mAdditionalParams.get(0);
            else
                for (int i = 0; i < mAdditionalParams.size(); i++) {
                    if (i != 0) params += " | ";
                    params += mAdditionalParams.get(i);
                }
            return params;
        }

        public long getLogTime() {
            return mLogTime;
        }

        /**
         * Formats in the device's default time zone using the row date format resource.
         */
        private String getCurrentDate(Context context, long logTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(logTime);
            return new SimpleDateFormat(context.getString(R.string.csv_log_row_date_format), Locale.US).format(calendar.getTime());
        }

        /**
         * Column order is date, event name, joined parameters, matching what writeToFileWrapper
         * writes per row.
         */
        public String[] toArrayString(Context context) {
            return new String[]{getCurrentDate(context, mLogTime), mEventName, constructAdditionalParamsString()};
        }
    }
}
