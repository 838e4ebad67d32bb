/*
 * Loads a JSON configuration file: the whole file is read as bytes, decoded as UTF-8 and parsed
 * into a JSONObject. I/O and parse errors are printed and then rethrown to the caller.
 */
package com.pelsavio.iotsmartchecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigGetter {
    static JSONObject getConfig(String filePath) throws IOException, JSONException {
        JSONObject obj;
        try {
            obj = new JSONObject(loadJSONFromFile(filePath));
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return obj;
    }

    private static  String loadJSONFromFile(String filePath) throws IOException {
        String json = null;
        try {
            File file = new File(filePath);
            InputStream is = new FileInputStream(file);
            // The buffer is sized from available() and filled by a single read call before
            // decoding.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        return json;
    }
}
