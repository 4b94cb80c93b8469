/*
 * Keeps daily CSV log files in the app's private files directory and prepares them for sharing.
 * Today's log file is found or created with a header row, rows are appended one call at a time,
 * name-filtered logs go into an AES zip, files dated before a cutoff are deleted, and a file is
 * attached to an email intent through a FileProvider. Folder names, name patterns, date formats
 * and the separator all come from string resources, so the cleanup's name parsing only works while
 * those match the patterns used when files are written.
 */
package com.garlaro.android.ease.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import de.idyl.winzipaes.AesZipFileEncrypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pl.mobiparking.R;

public class CSVFileUtils {

    /**
     * Creates only the last directory level with mkdir and ignores its result; the File is
     * returned whether or not the directory now exists.
     */
    public static File checkDirectoryExists(File filesDir, String directoryName) {
        File dir = new File(filesDir, directoryName);

        if (!dir.exists()){
            dir.mkdir();
        }

        return dir;
    }

    public static File checkFileIsPresent(Context context, long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        File dir = checkDirectoryExists(context.getFilesDir(), context.getString(R.string.csv_log_logs_folder));

        // The name is the file-name resource formatted with today's date from the device clock, so
        // every call on the same day resolves to the same file.
        File logFile = new File(dir,
                context.getString(
                        R.string.csv_log_file_name,
                        new SimpleDateFormat(context.getString(R.string.csv_log_file_name_date_format), Locale.US).format(new Date())));

        // A new file starts with a header row: the resource text split on '#' into columns,
        // written with the first character of the separator resource as delimiter.
        if (!logFile.exists()) {  // File not exists, create it
            writeLogToFile(context.getString(R.string.csv_log_cols_separator).toCharArray()[0],
                    logFile, context.getString(R.string.csv_log_new_file_row).split("#"));
        }

        return logFile;
    }

    public static void writeLogToFile(char cols_separator, File logsFile, String[] row) {
        CSVWriter writer = null;

        try {
            // Use true in FileWriter constructor to add information
            // Use false in FileWriter constructor to overwrite existing information
            writer = new CSVWriter(new FileWriter(logsFile, true), cols_separator);

            writer.writeNext(row);

        } catch (IOException e) {
            // Write failures are printed and swallowed, so callers get no signal that the row was
            // not stored.
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void addLogsFilesToZipFile(List<File> files, String password, AesZipFileEncrypter zipFileEncrypter)
            throws IOException {
        // Now include all .csv files
        for (File file : files) {
            // Every entry uses the same password; an IOException from any add stops the loop and
            // reaches the caller.
            zipFileEncrypter.add(file.getName(), new FileInputStream(file), password);
        }
    }

    public static void filterFiles(Context context, List<File> files) {
        // Filter files - leave only correct names
        String validNameFragment = context.getString(R.string.csv_log_file_format);

        // Removing through the iterator shrinks the caller's list in place while it is walked; a
        // name only needs to contain the fragment somewhere, not end with it.
        for (Iterator<File> iterator = files.iterator(); iterator.hasNext();) {
            File file = iterator.next();

            if (!file.getName().contains(validNameFragment)) {
                iterator.remove();
            }
        }
    }

    public static void clearOldFiles(Context context) {
        Calendar twoMonthsAgo = Calendar.getInstance();
        // The cutoff is the first day of the month two months back, keeping the current time of
        // day; a day in month 5 gives day 1 of month 3, so files dated in month 3 or later stay.
        twoMonthsAgo.set(Calendar.DATE, 1);  // Set current day as 01 day
        twoMonthsAgo.add(Calendar.MONTH, -2);  // Set current month as 2 months ago

        Calendar fileCalendar = Calendar.getInstance();

        // Get files from files directory
        File logsZipsFolder = new File(context.getFilesDir(),
                context.getString(R.string.csv_log_logs_zips_folder));

        File logsFolder = new File(context.getFilesDir(),
                context.getString(R.string.csv_log_logs_folder));

        if (logsZipsFolder.exists()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.csv_log_zip_file_name_date_format), Locale.US);

            for (File file : Arrays.asList(logsZipsFolder.listFiles())) {
                String fileDateName = file.getName();

                // The name addition and the extension are stripped so only the date text is left
                // to parse; String.replace removes every occurrence, not just the first.
                if (fileDateName.contains(context.getString(R.string.csv_log_zip_file_name_addition))) {
                    fileDateName = fileDateName.replace(context.getString(R.string.csv_log_zip_file_name_addition), "");
                }

                if (fileDateName.contains(context.getString(R.string.csv_log_zip_file_format))) {
                    fileDateName = fileDateName.replace(context.getString(R.string.csv_log_zip_file_format), "");
                }

                try {
                    Date date = dateFormat.parse(fileDateName);
                    fileCalendar.setTime(date);

                    if (fileCalendar.getTimeInMillis() < twoMonthsAgo.getTimeInMillis()) {
                        file.delete();
                    }

                } catch (ParseException e) {
                    // A file whose stripped name does not parse as a date is kept; the error is
                    // only printed.
                    e.printStackTrace();
                }
            }
        }

        if (logsFolder.exists()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.csv_log_file_name_date_format), Locale.US);

            // Same cutoff rule for plain log files, parsed with the daily file-name date format
            // instead of the zip one.
            for (File file : Arrays.asList(logsFolder.listFiles())) {
                String fileDateName = file.getName();

                if (fileDateName.contains(context.getString(R.string.csv_log_file_format))) {
                    fileDateName = fileDateName.replace(context.getString(R.string.csv_log_file_format), "");
                }

                try {
                    Date date = dateFormat.parse(fileDateName);
                    fileCalendar.setTime(date);

                    if (fileCalendar.getTimeInMillis() < twoMonthsAgo.getTimeInMillis()) {
                        file.delete();
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // --- EMAIL SECTION --- //

    public static void shareFileByEmail(Context context, Intent emailIntent, File file) {
        // getUriForFile needs a FileProvider declared with the package name as its authority,
        // otherwise it throws.
        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName(), file);

        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Read and write access is granted to each package that can handle the intent, so
        // whichever app receives it can open the attachment.
        for (ResolveInfo resolveInfo : resInfoList) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Nothing starts when no activity resolves, which avoids the ActivityNotFoundException
        // startActivity would throw.
        if (emailIntent.resolveActivity(pm) != null) {
            context.startActivity(emailIntent);
        }
    }

}
