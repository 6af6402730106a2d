/*
 * Fetches the Shoutcast v1 status page from the stream's host and parses it into TrackMetadata.
 * The page's HTML tags are stripped, and the text is split into up to seven comma-separated
 * fields: six integers and a song title. A non-200 response, fewer than six fields, a non-numeric
 * field or an I/O error all give the empty result. The connection is closed on every path.
 */
package net.WeltaFen.quranmp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the Shoutcast v1 status page /7.html of its server:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    public ShoutcastMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");  //  Else the server sends the stream
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                // Reading stops early when the task is cancelled, and the partial page is still
                // parsed.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            // The split limit of 7 keeps commas inside the song title. For example
            // "<body>5,1,9,50,7,128,A, B</body>" gives the title "A, B".
            String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            // All six numeric fields are required, while the title may be absent and then becomes
            // empty.
            if (fields.length < 6) {
                return TrackMetadata.empty();
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields.length > 6 ? fields[6].trim() : "";
            return metadata;
        } catch (IOException | NumberFormatException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
