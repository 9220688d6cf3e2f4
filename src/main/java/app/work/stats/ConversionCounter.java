/*
 * Keeps per-day and all-time counts of four conversion kinds (a2a, a2v, v2v, v2a) in the default
 * SharedPreferences. The constructor loads them and, when every total is zero, rebuilds the totals
 * from a history text file and saves them. The increment methods change only the in-memory fields;
 * checkDayRollover is the public call that writes them back. When the stored day differs from
 * today, it first appends the day's counts to the history file and zeroes the daily counters.
 */
package app.work.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import storage.AppFiles;
import util.FileEncodingDetector;

public class ConversionCounter {

    /**
     * Daily counters, zeroed on each rollover; all four are set from preferences in the
     * constructor.
     */
    private Integer a2aCount;
    private Integer a2vCount;
    private Integer v2vCount;
    private Integer v2aCount;

    /**
     * All-time totals. Nothing in this class resets them, and they are stored as longs in
     * preferences.
     */
    private Long totalA2aCount, totalA2vCount;
    private Long totalV2vCount, totalV2aCount;

    /**
     * Day the daily counters belong to, as a string that checkDayRollover parses with the
     * yyyy-MM-dd pattern; it defaults to today when nothing is stored.
     */
    private String memoDay;

    private String today() {
        return AppFiles.currentDate();
    }

    /**
     * Adds fields 1 to 4 of each history line to the matching totals and ignores field 0, the day.
     * For example, a line "D 3 0 2 1" adds 3, 0, 2 and 1.
     */
    private void loadHistoryFile() {
        String pathToHistoryFile= AppFiles.getAppDir()+"data/convertHistory.txt";

        File historyFile = new File(pathToHistoryFile);
        if(historyFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(historyFile);

                FileEncodingDetector detector = new FileEncodingDetector(pathToHistoryFile);
                String encoding = detector.detect();
                BufferedReader br;
                // When the detector returns null, the file is read as UTF-8.
                if (encoding == null)
                    br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                else
                    br = new BufferedReader(new InputStreamReader(fis, encoding));


                String line=null;
                while((line = br.readLine()) !=null) {
                    if(!line.isEmpty()) {
                        String [] history = line.split(" ");
                        // Only lines with exactly five space-separated fields count; any other
                        // line is skipped without notice. A field that AppFiles.parseLong cannot
                        // read is given the 0L fallback passed in.
                        if(history!=null && history.length==5) {
                            totalA2aCount += AppFiles.parseLong(history[1], 0L);
                            totalA2vCount += AppFiles.parseLong(history[2], 0L);
                            totalV2vCount += AppFiles.parseLong(history[3], 0L);
                            totalV2aCount += AppFiles.parseLong(history[4], 0L);
                        }
                    }
                }
                fis.close();
                br.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private void loadCounters(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        a2aCount = sharedPref.getInt("a2aCounter", 0);
        a2vCount = sharedPref.getInt("a2vCounter", 0);
        v2vCount = sharedPref.getInt("v2vCounter", 0);
        v2aCount = sharedPref.getInt("v2aCounter", 0);
        memoDay = sharedPref.getString("memoCountDay", today());

        totalA2aCount = sharedPref.getLong("totalA2aCounter", 0);
        totalA2vCount = sharedPref.getLong("totalA2vCounter", 0);
        totalV2vCount = sharedPref.getLong("totalV2vCounter", 0);
        totalV2aCount = sharedPref.getLong("totalV2aCounter", 0);

        // The file is read only when all four totals are zero, so totals already in preferences
        // are not counted twice. Saving right away means the next start skips the file.
        if((totalA2aCount == 0)&&(totalA2vCount == 0)&&(totalV2vCount == 0)&&(totalV2aCount == 0)) {
            loadHistoryFile();
            saveCounters(context);
        }
    }

    private void saveCounters(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("memoCountDay", memoDay);

        editor.putInt("a2aCounter", a2aCount);
        editor.putInt("a2vCounter", a2vCount);
        editor.putInt("v2vCounter", v2vCount);
        editor.putInt("v2aCounter", v2aCount);

        editor.putLong("totalA2aCounter", totalA2aCount);
        editor.putLong("totalA2vCounter", totalA2vCount);
        editor.putLong("totalV2vCounter", totalV2vCount);
        editor.putLong("totalV2aCounter", totalV2aCount);

        // commit writes synchronously before returning.
        editor.commit();
    }

    private boolean appendHistory() {
        // SharedPreferencesのLongに保存できる最大値は 0x7fff ffff ffff ffff = 9223 3720 3685 4775 807
        String state = Environment.getExternalStorageState();
        boolean storageReadable = false;
        boolean storageWritable = false;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // 読み込みも書き込みも可能
            storageReadable = storageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // 読み込みのみ可能
            storageReadable = true;
            storageWritable = false;
        } else {
            // 読み込み知るもできない
            storageReadable = storageWritable = false;
        }

        // The history is written only when external storage is mounted read-write. Otherwise the
        // method returns false, and checkDayRollover zeroes the daily counts whatever this
        // returns.
        if(storageReadable && storageWritable) {
            try {
                File dataDir = new File(AppFiles.getAppDir()+"data");
                dataDir.mkdirs();
                File file = new File(dataDir, "convertHistory.txt");
                // Opened in append mode, so each rollover adds one line after the earlier ones.
                FileOutputStream output = new FileOutputStream(file, true);
                //下記は文字列書き込みに便利
                OutputStreamWriter writer = new OutputStreamWriter(output);
                // Same five-field layout that loadHistoryFile splits on spaces.
                String dataLine = memoDay + " " + a2aCount + " " + a2vCount+ " " + v2vCount  + " " + v2aCount + "\n";
                writer.write(dataLine);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
        return false;
    }
    public ConversionCounter(Context context) {
        loadCounters(context);
        // loadCounters uses the parameter directly; the field is kept for use after construction.
        this.context = context;
    }

    private Context context;

    /**
     * Changes only memory; the values reach preferences at the next checkDayRollover.
     */
    public void incrementA2a() {
        a2aCount+=1;
        totalA2aCount += 1;
    }
    public void incrementA2v() {
        a2vCount+=1;
        totalA2vCount += 1;
    }

    public void incrementV2a() {
        v2aCount+=1;
        totalV2aCount += 1;
    }

    public void incrementV2v() {
        v2vCount+=1;
        totalV2vCount += 1;
    }

    public Long getTotalA2a() {
        return totalA2aCount;
    }

    public Long getTotalA2v() {
        return totalA2vCount;
    }
    public Long getTotalV2a() {
        return totalV2aCount;
    }
    public Long getTotalV2v() {
        return totalV2vCount;
    }

    /**
     * Any nonzero day difference triggers a rollover, including a negative one. For example, if
     * memoDay is a day after today, diff is -86,400,000, which rounds to -1.
     */
    public void checkDayRollover(Context context) {

        // 日付をフォーマットするためのヘルパーを生成
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date nowDate = null;
        Date memoDate = null;
        String nowDay = today();
        try {
            nowDate = df.parse(nowDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            memoDate = df.parse(memoDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        long diff = nowDate.getTime() - memoDate.getTime();
        // Whole days, rounded so that a 23- or 25-hour day (daylight saving) still counts as one:
        // 86,400,000 ms apart gives 1, 172,800,000 gives 2.
        long diffDays = Math.round((double) diff / (24 * 60 * 60 * 1000));

        if(diffDays != 0) {
            // 記録出力
            appendHistory();
            // 更新
            a2aCount=0;
            a2vCount=0;
            v2vCount=0;
            v2aCount=0;
            memoDay = nowDay;
        }

        // Saves in both cases, so increments since the last call are persisted even without a
        // rollover.
        saveCounters(context);
    }

}
