/*
 * Blocking HTTP helpers that send a GET or a JSON POST and return the whole response body as one
 * string, or null on any failure. Timeouts are per instance, 3000 ms each until the setters change
 * them, and they apply to calls made after the change.
 */
package com.fensavio.transceiver.transceivertool.util;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    private int mConnectTimeout = 3000;
    private int mReadTimeout = 3000;
    public void setmConnectTimeout(int time) {
        mConnectTimeout = time;
    }

    public void setmReadTimeout(int time) {
        mReadTimeout = time;
    }

    /**
     * For a status of 400 or above, getInputStream throws, so error responses also return null.
     */
    public String get(String Url) {
        BufferedInputStream in = null;
        String out = null;
        try {
            URL smgUrl = new URL(Url);
            HttpURLConnection con = (HttpURLConnection) smgUrl.openConnection();
            con.setConnectTimeout(mConnectTimeout);
            con.setReadTimeout(mReadTimeout);
            in = new BufferedInputStream(con.getInputStream());
            out = readStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return out;
    }

    public String post(String Url, String data) {

        BufferedInputStream in = null;
        String out = null;
        try {
            URL tLoadUrl = new URL(Url);
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("url=%s", Url));
            HttpURLConnection con = (HttpURLConnection) tLoadUrl.openConnection();
            con.setConnectTimeout(mConnectTimeout);
            con.setReadTimeout(mReadTimeout);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setRequestProperty("accept", "application/json");
            con.setDoOutput(true);
            con.setDoInput(true);
            OutputStream outputStream = con.getOutputStream();
            // The body is encoded with the platform default charset, which is UTF-8 on Android and
            // matches the declared content type.
            byte[] json = data.getBytes();
            outputStream.write(json);
            outputStream.flush();
            // The request body must be fully written and closed before the response is read.
            outputStream.close();

            in = new BufferedInputStream(con.getInputStream());
            out = readStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return out;
    }

    /**
     * Joins the lines with their line breaks removed, so a multi-line body comes back as one run
     * of text. Decoding uses the default charset.
     */
    private String readStream(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        // Closes the caller's stream. The caller's own later close in finally then has nothing
        // left to do.
        inputStream.close();
        return sb.toString();
    }
}
