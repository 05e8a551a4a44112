package com.normetia.plexfit.Background;

import com.normetia.plexfit.protocol.Frame;
import com.normetia.plexfit.protocol.Message;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request/reply exchange with the web service: the message text goes out as a plain frame in
 * an HTTP POST and the reply body is read back as a frame. Call off the main thread.
 */
public class WebServiceClient {

    /**
     * Returns the reply message, or null when the reply is not a valid frame.
     */
    public static Message exchange(String url, String text) throws IOException {
        byte[] request = new Frame(text, null).getFrame();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(request.length);

            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            InputStream in = connection.getInputStream();
            byte[] reply = IOUtils.toByteArray(in);
            in.close();

            Frame frame = new Frame(reply, null);
            if (!frame.valid) {
                return null;
            }
            return new Message(frame.getText());
        } finally {
            connection.disconnect();
        }
    }
}
