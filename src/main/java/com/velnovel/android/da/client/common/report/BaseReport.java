/*
 * Base for JSON reports: generate calls the subclass's writeContent into a fresh temp file in the
 * app cache directory, and export copies that file to mdm/backup on external storage under
 * getFileName. Call generate successfully before export, because tempFile stays null until a
 * generation succeeds and is cleared again after a failed one. Each generate replaces the previous
 * temp file, and finalize deletes the last one when the object is collected.
 */
package com.velnovel.android.da.client.common.report;

import android.content.Context;
import android.os.Environment;
import android.util.JsonWriter;

import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public abstract class BaseReport implements Report
{
    protected Context context;
    /**
     * Output of the latest successful generate; null before any run and after a failed one.
     */
    private File tempFile;

    protected BaseReport(Context context) { this.context = context; }
    
    @Override
    protected void finalize() throws Throwable { deleteTempFile(); }

    protected abstract void writeContent(JsonWriter jsonWriter) throws IOException;
    protected abstract String getFileName();

    @Override
    public final boolean generate() { return serializeToTempFile(); }
    
    @Override
    public final void export() { AppUtil.copyFile2(tempFile, new File(Environment.getExternalStorageDirectory() + "/mdm/backup/" + getFileName())); }

    private boolean serializeToTempFile()
    {
        boolean result = true;
        FileOutputStream fileOutputStream = null;

        Logger.format("--> serializeToTemporaryFile()");

        try
        {
            // Removes the previous output first so that repeated generate calls don't pile up
            // files in the cache.
            deleteTempFile();

            tempFile = File.createTempFile("mdm_automation", "json", context.getCacheDir());

            fileOutputStream = new FileOutputStream(tempFile);
            // JsonWriter gets a UTF-8 writer so that non-ASCII text in any report is encoded
            // consistently.
            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
            jsonWriter.setIndent("  ");

            writeContent(jsonWriter);

            // Closing the JsonWriter flushes its buffered text to the file.
            jsonWriter.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (Exception e)
        {
            // Any exception lands here, including one thrown by a subclass's writeContent. The
            // partial file is closed and deleted, and false is returned so that ReportFactory
            // hands back null.
            Logger.error("AutomationReport", Logger.format("Error creating mdm_server.json file [%s]", e.getMessage()));
            if (fileOutputStream != null)
            {
                try { fileOutputStream.close(); } catch (IOException ignored) { }
            }
            deleteTempFile();
            result = false;
        }

        return result;
    }

    private void deleteTempFile() { if (tempFile != null) { tempFile.delete(); tempFile = null; } }
}
