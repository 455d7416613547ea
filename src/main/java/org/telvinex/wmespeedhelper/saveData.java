package org.telvinex.wmespeedhelper;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every saved entry, one JSON object a line, to a new file in the app's external files
 * folder, named by date and time.
 */
public class saveData {

    public saveData(Context context) {
    }

    public void save(Context context) {
        speedMemo speedMemo = new speedMemo(context);
        String name = "speeds_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".txt";
        File dir = context.getExternalFilesDir(null);
        try {
            if (dir == null)
                throw new IOException("no external files folder");
            FileWriter writer = new FileWriter(new File(dir, name));
            try {
                for (int j = 0; j < speedMemo.getSpeedJsonSize(); j++)
                    writer.write(speedMemo.getSpeedJSON(j) + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Toast.makeText(context, context.getText(R.string.cantWrite), Toast.LENGTH_LONG).show();
        }
    }
}
